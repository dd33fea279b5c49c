/*
 * Single-method callback that delivers a TrackInfo once the tags are read.
 */
package com.garnotia.sholawat_ai_khodijah_lengkap_offline;

/**
 * Receives the tags of a track on the main thread.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
