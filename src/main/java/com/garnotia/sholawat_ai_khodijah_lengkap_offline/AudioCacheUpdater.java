/*
 * Handles one SET_DOWNLOADED request at a time on its worker thread, in the foreground with the
 * saver's notification. It finds or makes the map, marks the key's item, writes the file, and
 * echoes the request in a result broadcast.
 */
package com.garnotia.sholawat_ai_khodijah_lengkap_offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download in a cache file that is not the current one: SET_DOWNLOADED marks KEY
 * downloaded at PATH in the map of AUDIO_CACHE_FILENAME (the registered one, else the one in its
 * file, else a new one) and writes that map back. Broadcasts SAVED or ERROR with the request's
 * extras.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED =
        "com.example.sholawat_ai_khodijah_lengkap_offline.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_PREFIX =
        "com.example.sholawat_ai_khodijah_lengkap_offline.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.savingNotification(this));
        String fileName = intent.getStringExtra(
            "com.example.sholawat_ai_khodijah_lengkap_offline.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.sholawat_ai_khodijah_lengkap_offline.extra.KEY");
        String result = "SAVED";
        try {
            // A registered map is changed in place, so its status listener hears DOWNLOADED. A map
            // that is read or made here is never registered.
            AudioCacheMap map = AudioCacheService.getMap(fileName);
            if (map == null) {
                try {
                    map = AudioCacheMap.read(this, fileName);
                } catch (FileNotFoundException e) {
                    // Only a missing file starts a new map. A file that can't be parsed ends in
                    // ERROR with nothing written.
                    map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
                }
            }
            map.setFilePath(key, intent.getStringExtra("com.example.sholawat_ai_khodijah_lengkap_offline.extra.PATH"));
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            // Overwrites the file with the whole map. A FileNotFoundException here reaches the
            // outer catch, since the inner one wraps only read.
            map.write(this, fileName);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        stopForeground(true);
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request, so the receiver gets the file name, KEY and PATH
        // back.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
