/*
 * Keeps a grid's columns near the width one column would have across the whole display, by setting
 * the span count from the RecyclerView's real width once the view is attached. If the view has no
 * width yet, the count is recomputed on the next global layout through a listener that removes
 * itself after its first call. The view is held through a weak reference that detach clears, and
 * from then on the requested count is used as it is.
 */
package com.garnotia.sholawat_ai_khodijah_lengkap_offline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Adapts the span count to the RecyclerView's width. columnCount holds the span count asked for
 * (the constructor's or a setSpanCount call's) and is the base of every computation; an adapted
 * count is set through super.setSpanCount, so it never becomes the base.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    protected int columnCount;
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Returns defaultSpanCount when no view is attached or ScreenUtils says not to adapt.
     * defaultSpanCount must be positive, because it divides the display width.
     */
    protected final int computeSpanCount(int defaultSpanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return defaultSpanCount;
        }
        int result = defaultSpanCount;
        // A width of 0 means the view has not been laid out, so the default is returned now and
        // the listener recomputes later.
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                new SpanCountLayoutListener(recyclerView));
        } else {
            Context context = recyclerView.getContext();
            if (ScreenUtils.shouldAdaptColumns(context)) {
                int recyclerViewWidth = recyclerView.getWidth();
                int displayWidth = ScreenUtils.getDisplayWidth(context);
                // Example: display 1080 and default 2 give a reference of 540; a view 1800 wide
                // gives 900 (difference 360) for 2 and 600 (difference 60) for 3, and then 450
                // (difference 90) for 4, which grows, so the loop stops and 3 is chosen.
                int gridColumnWidth = displayWidth / defaultSpanCount;
                int minDifference = Integer.MAX_VALUE;
                int previousDifference = minDifference;
                int spanCount = defaultSpanCount;
                // Tries at most the default through the default plus 8, so the result is never
                // below the requested count.
                final int numberOfIncrements = 9;
                // pick the span count whose column width is closest to the reference width
                for (int i = 0; i < numberOfIncrements; i++) {
                    int j = defaultSpanCount + i;
                    int columnWidth = recyclerViewWidth / j;
                    int difference = Math.abs(columnWidth - gridColumnWidth);
                    if (difference < minDifference) {
                        minDifference = difference;
                        spanCount = j;
                    } else if (difference > previousDifference) {
                        break;
                    }
                    previousDifference = difference;
                }
                result = spanCount;
            }
        }
        return result;
    }

    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
		private RecyclerView recyclerView;

        public SpanCountLayoutListener(RecyclerView view) {
            recyclerView = view;
		}

        @Override
        public final void onGlobalLayout() {
           if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // The pre-Jelly Bean name and its replacement remove the same listener; removing
                // it first makes it a one-shot.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Goes through super.setSpanCount so columnCount keeps the requested value rather than
            // the adapted one.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(columnCount));
        }
	}

	@Override
	public void onAttachedToWindow(RecyclerView view) {
		super.onAttachedToWindow(view);
		// The reference must be set before computeSpanCount, which otherwise returns the requested
		// count unchanged.
		recyclerViewRef = new WeakReference<>(view);
		super.setSpanCount(computeSpanCount(columnCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(view, recycler);
		// Clearing the reference drops the view after detach and makes later computations return
		// the requested count.
		recyclerViewRef = new WeakReference<>(null);
	}

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // A span count asked for becomes the base for the next computeSpanCount call.
        columnCount = spanCount;
    }
}
