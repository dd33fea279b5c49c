/*
 * Holds one track's four final strings, set once by the constructor and never changed, so one
 * instance can be passed freely between the screen and the services.
 */
package com.garnotia.sholawat_ai_khodijah_lengkap_offline;

/**
 * One track of a playlist: its title, the URL it is downloaded from, and the description and type
 * that the playlist arrays give it.
 */
final class AudioItem {
    final String title;
    final String url;
    final String description;
    final String type;

    AudioItem(String title, String url, String description, String type) {
        this.title = title;
        this.url = url;
        this.description = description;
        this.type = type;
    }
}
