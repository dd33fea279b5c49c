/*
 * Runs each load request on the IntentService's worker thread, one at a time. The map is read from
 * the app file and registered with AudioCacheService, and the outcome goes out as a local
 * broadcast whose action is the prefix plus the result.
 */
package com.garnotia.sholawat_ai_khodijah_lengkap_offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map from the app file FILENAME and registers it with AudioCacheService under
 * that name. Broadcasts LOADED, FILE_NOT_FOUND or ERROR, each with FILENAME and MERGE_AND_DELETE
 * as they came.
 */
public class AudioCacheLoader extends IntentService {
    static final String EXTRA_FILENAME = "com.example.sholawat_ai_khodijah_lengkap_offline.extra.FILENAME";
    static final String EXTRA_MERGE_AND_DELETE =
        "com.example.sholawat_ai_khodijah_lengkap_offline.extra.MERGE_AND_DELETE";
    private static final String BROADCAST_PREFIX =
        "com.example.sholawat_ai_khodijah_lengkap_offline.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // Stays LOADED unless reading throws. FileNotFoundException is caught before IOException
        // because it is a subclass, so a missing file is told apart from a broken one.
        String result = "LOADED";
        try {
            AudioCacheService.registerMap(fileName, AudioCacheMap.read(this, fileName));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        // Passed back as it came, or false when absent, so the receiver knows what the request
        // asked for.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
