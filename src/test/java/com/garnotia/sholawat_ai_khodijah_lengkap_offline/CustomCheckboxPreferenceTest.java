/*
 * Checks that binding the preference to a row with a single-line title view, found by
 * android.R.id.title, leaves that title able to span more than one line.
 */
package com.garnotia.sholawat_ai_khodijah_lengkap_offline;

import static org.junit.Assert.assertTrue;

import android.support.v7.preference.PreferenceViewHolder;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {
    @Test
    public void boundTitleWrapsOverSeveralLines() {
        LinearLayout row = new LinearLayout(RuntimeEnvironment.getApplication());
        TextView title = new TextView(row.getContext());
        title.setId(android.R.id.title);
        // Starts as single-line so that the assertion can only pass if the binding changed it.
        title.setSingleLine(true);
        row.addView(title);

        new CustomCheckboxPreference(row.getContext()).onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));

        assertTrue(title.getMaxLines() > 1);
    }
}
