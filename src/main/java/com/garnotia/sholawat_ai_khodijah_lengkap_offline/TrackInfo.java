/*
 * Immutable holder of three tag strings, handed whole to TrackInfoCallback; its fields are set
 * once in the constructor.
 */
package com.garnotia.sholawat_ai_khodijah_lengkap_offline;

/**
 * Tags read from a downloaded audio file; a missing tag is "".
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
