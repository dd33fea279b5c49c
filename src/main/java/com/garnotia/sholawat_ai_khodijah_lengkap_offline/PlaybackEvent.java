/*
 * Playback steps reported to PlaybackListener.onEvent, from preparing through playing to
 * completion or error.
 */
package com.garnotia.sholawat_ai_khodijah_lengkap_offline;

/**
 * The steps of playing one track. ERROR follows PlaybackClient.PlaybackListener.onError.
 */
enum PlaybackEvent {
    PREPARING,
    PLAYING,
    COMPLETED,
    ERROR
}
