/*
 * Holds one download-cache entry's changeable state; a new item has an empty path, is not
 * downloaded, is READY and has progress 0.
 */
package com.garnotia.sholawat_ai_khodijah_lengkap_offline;

/**
 * One entry of the download cache: where its file is, whether it was downloaded, and how far.
 */
final class CacheItem {
    enum Status {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    String filePath = "";
    boolean downloaded;
    Status status = Status.READY;
    int progress;

    static CacheItem empty() {
        return new CacheItem();
    }
}
