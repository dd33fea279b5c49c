package com.garnotia.sholawat_ai_khodijah_lengkap_offline;

/**
 * Shows the same display as the track-info callback given null info, except that the dialog is prepared
 * before the fields are filled.
 */
final class AudioPlayerActivityShowTrackDialogRunnable implements Runnable {
    final Audioplayer_1616851038_48d1c6aa14 player;
    final AudioItem item;

    AudioPlayerActivityShowTrackDialogRunnable(Audioplayer_1616851038_48d1c6aa14 activity, AudioItem audioitem) {
        player = activity;
        item = audioitem;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        player.resetTrackInfo();
        player.prepareTrackInfoDialog();
        player.trackTitle = item.title;
        player.trackArtist = "";
        player.trackYear = "";
        player.trackAlbum = "";
        player.trackComment = "";
        player.trackUrl = item.url;
        player.applyTrackInfo();
        player.showingTrackInfo = true;
        player.showDialog(2);
    }
}
