/*
 * Binds AudioService when constructed and keeps at most one pending play request. play stores a
 * Runnable and runs it at once when the service is bound; otherwise onServiceConnected runs it
 * when the binder arrives. The service object comes from a LocalBinder, so client and service must
 * share one process.
 */
package com.garnotia.sholawat_ai_khodijah_lengkap_offline;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds AudioService and hands it the tracks to play; a play asked for before the service is
 * connected runs once it is.
 */
final class PlaybackClient implements ServiceConnection {
    /**
     * Receives one track's playback steps on the main thread.
     */
    interface PlaybackListener {
        void onEvent(PlaybackEvent event);

        void onError(String message, int code);
    }

    /**
     * The file could not be opened as audio.
     */
    static final int ERROR_DATA_SOURCE = -1;
    /**
     * The player failed while preparing or playing.
     */
    static final int ERROR_PLAYBACK = -3;

    private final Context context;
    private AudioService service;
    private Runnable pendingPlay;

    PlaybackClient(Context context) {
        this.context = context;
        // BIND_AUTO_CREATE starts the service if needed; the connection arrives later on the main
        // thread, which is why play may have to wait.
        context.bindService(new Intent(context, AudioService.class), this, Context.BIND_AUTO_CREATE);
    }

    void play(final AudioItem item, final String path, final PlaybackListener listener) {
        // Each call replaces any request not yet run, so of several plays asked for before
        // connecting, only the last is played.
        pendingPlay = new Runnable() {
            @Override
            public void run() {
                service.play(item, path, listener);
            }
        };
        if (service != null) {
            runPendingPlay();
        }
    }

    void release() {
        context.unbindService(this);
        // Cleared by hand because unbindService does not call onServiceDisconnected; this client
        // never binds again, so a later play only stays pending.
        service = null;
    }

    private void runPendingPlay() {
        Runnable play = pendingPlay;
        // Cleared before running so the request runs exactly once and a later reconnect does not
        // replay it.
        pendingPlay = null;
        play.run();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // The cast holds only if the service's onBind returns a LocalBinder<AudioService>; a
        // binder from another process would throw ClassCastException here.
        service = ((LocalBinder<AudioService>) binder).getService();
        if (pendingPlay != null) {
            runPendingPlay();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        service = null;
    }
}
