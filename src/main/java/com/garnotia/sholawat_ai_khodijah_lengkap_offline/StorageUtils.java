/*
 * Tells whether external storage can be written by comparing its state to MEDIA_MOUNTED;
 * read-only, removed or shared media all give false.
 */
package com.garnotia.sholawat_ai_khodijah_lengkap_offline;

import android.os.Environment;

final class StorageUtils {
    private StorageUtils() {
    }

    /**
     * True while external storage, which holds the download cache, is mounted for writing.
     */
    static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
