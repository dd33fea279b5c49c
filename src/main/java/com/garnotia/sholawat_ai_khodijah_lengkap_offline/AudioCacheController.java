/*
 * Names the current cache file, starts downloads by URL, and asks whether a URL's file is
 * downloaded and at which path.
 */
package com.garnotia.sholawat_ai_khodijah_lengkap_offline;

/**
 * What the player asks of the download cache; AudioCacheService implements it.
 */
interface AudioCacheController {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    void setCurrentCache(String fileName);

    boolean download(String fromHttp);

    boolean isDownloaded(String fromUri);

    String getFilePath(String fromUri);
}
