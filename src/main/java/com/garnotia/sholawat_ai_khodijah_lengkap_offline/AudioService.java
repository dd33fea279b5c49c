/*
 * Creates its notification channel once, then plays one track at a time on a single reused
 * MediaPlayer. play resets the player and starts an asynchronous prepare. The player's callbacks
 * on this service start playback, enter or leave the foreground, and report to the listener given
 * to the latest play. The track's notification takes the playlist name from a static field that
 * the playlist managers set.
 */
package com.garnotia.sholawat_ai_khodijah_lengkap_offline;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * The app's playback service, bound through PlaybackClient. It owns the MediaPlayer and stays in
 * the foreground while a track plays, with a notification naming the track and the playlist.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private static final String CHANNEL_ID = "audio_playback";

    /**
     * The playlist the playlist managers last loaded or expanded; they run on worker threads.
     */
    private static volatile Playlist playlist;

    private MediaPlayer player;
    private AudioItem item;
    private PlaybackClient.PlaybackListener listener;

    static void onPlaylistLoaded(Playlist p) {
        playlist = p;
    }

    static void onPlaylistExpanded(Playlist p) {
        playlist = p;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Channels exist only from API 26, where a notification needs one. Creating an existing
        // channel again changes nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                getString(R.string.audio_playback_notification_channel),
                NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    /**
     * Plays the file at path for item, stopping whatever played before. The listener hears
     * PREPARING, then PLAYING and COMPLETED, or onError and ERROR.
     */
    void play(AudioItem item, String path, PlaybackClient.PlaybackListener listener) {
        this.item = item;
        this.listener = listener;
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        }
        // reset returns the player to its idle state, the only state in which setDataSource is
        // allowed, whether it was playing, finished or failed.
        player.reset();
        listener.onEvent(PlaybackEvent.PREPARING);
        try {
            player.setDataSource(path);
            // Returns at once, and onPrepared or onError follows as a callback.
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException e) {
            fail(e.getMessage(), PlaybackClient.ERROR_DATA_SOURCE);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        // Read once, so the notification names one playlist even if a manager replaces it
        // meanwhile.
        Playlist current = playlist;
        startForeground(R.id.audio_playback_notification,
            new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(item.title)
                .setContentText(current != null ? current.name : "")
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setOngoing(true)
                .build());
        listener.onEvent(PlaybackEvent.PLAYING);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        stopForeground(true);
        listener.onEvent(PlaybackEvent.COMPLETED);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail("MediaPlayer error " + what + " (" + extra + ")", PlaybackClient.ERROR_PLAYBACK);
        // Returning true marks the error as handled, so MediaPlayer doesn't also call
        // onCompletion.
        return true;
    }

    private void fail(String message, int code) {
        stopForeground(true);
        // The message comes before the ERROR event, so the listener can keep it before it reacts
        // to the event.
        listener.onError(message, code);
        listener.onEvent(PlaybackEvent.ERROR);
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
            player = null;
        }
        stopForeground(true);
        super.onDestroy();
    }
}
