/*
 * Fills the player's track fields for one audio item from fetched track info, then opens dialog 2
 * with them.
 */
package com.garnotia.sholawat_ai_khodijah_lengkap_offline;

/**
 * Implementation of TrackInfoCallback for a single audio item
 */
final class AudioPlayerActivityTrackInfoCallbackImpl implements TrackInfoCallback {
    final Audioplayer_1616851038_48d1c6aa14 player;
    final AudioItem item;

    AudioPlayerActivityTrackInfoCallbackImpl(Audioplayer_1616851038_48d1c6aa14 activity, AudioItem audioitem) {
        player = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed and the fields reset before any new value is written.
        player.removeDialog(3);
        player.resetTrackInfo();
        player.trackTitle = item.title;
        // Null track info still opens the dialog, with artist, year and album blanked.
        if (trackInfo != null) {
            player.trackArtist = trackInfo.artist;
            player.trackYear = trackInfo.year;
            player.trackAlbum = trackInfo.album;
        } else {
            player.trackArtist = "";
            player.trackYear = "";
            player.trackAlbum = "";
        }
        player.trackComment = "";
        player.trackUrl = item.url;
        player.applyTrackInfo();
        player.showingTrackInfo = true;
        // Here the dialog is prepared after the fields are applied, whereas
        // AudioPlayerActivityShowTrackDialogRunnable prepares it first.
        player.prepareTrackInfoDialog();
        player.showDialog(2);
    }
}
