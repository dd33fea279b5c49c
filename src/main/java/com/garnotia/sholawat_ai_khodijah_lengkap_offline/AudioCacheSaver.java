/*
 * Each save request runs on the IntentService worker. It enters the foreground, writes the map
 * that AudioCacheService holds under the file name, leaves the foreground and broadcasts the
 * result locally. savingNotification is shared with AudioCacheUpdater, which uses the same
 * notification id.
 */
package com.garnotia.sholawat_ai_khodijah_lengkap_offline;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that app file. Started with
 * startForegroundService, so it shows a notification while it writes. Broadcasts SAVED or ERROR
 * with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST_PREFIX =
        "com.example.sholawat_ai_khodijah_lengkap_offline.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification the saver and the updater show while they write a cache file, on the
     * channel that AudioCacheService creates.
     */
    static Notification savingNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
            .setContentTitle(context.getString(R.string.status_saving_cache))
            .setSmallIcon(android.R.drawable.ic_menu_save)
            .setOngoing(true)
            .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Comes first because a service started with startForegroundService must call
        // startForeground promptly, or the system stops it.
        startForeground(R.id.audio_cache_notification, savingNotification(this));
        String fileName = intent.getStringExtra(AudioCacheLoader.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getMap(fileName);
        String result = "ERROR";
        // With no registered map there is nothing to write, so the result stays ERROR.
        if (map != null) {
            try {
                map.write(this, fileName);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Also removes the notification, and runs on both outcomes before the broadcast.
        stopForeground(true);
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheLoader.EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
