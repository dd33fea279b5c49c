package com.garnotia.sholawat_ai_khodijah_lengkap_offline;

/**
 * Implementation of TrackInfoCallback for a single audio item
 */
final class AudioPlayerActivityTrackInfoCallbackImpl implements TrackInfoCallback {
    final AudioPlayerActivity player;
    final AudioItem item;

    AudioPlayerActivityTrackInfoCallbackImpl(AudioPlayerActivity activity, AudioItem audioitem) {
        player = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Old info is cleared before the new fields are set, so nothing from an earlier item
        // remains.
        player.removeDialog(3);
        player.clearTrackInfo();
        player.infoName = item.name;
        // Null track info still opens the dialog, with artist, title and album blanked.
        if (trackInfo != null) {
            player.infoArtist = trackInfo.artist;
            player.infoTitle = trackInfo.title;
            player.infoAlbum = trackInfo.album;
        } else {
            player.infoArtist = "";
            player.infoTitle = "";
            player.infoAlbum = "";
        }
        player.infoComment = "";
        player.infoUrl = item.url;
        player.updateDisplay();
        player.trackInfoShown = true;
        player.resetPlayback();
        player.showDialog(2);
    }
}
