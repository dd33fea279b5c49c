package com.garnotia.sholawat_ai_khodijah_lengkap_offline;

/**
 * Shows the same display as the track-info callback given null info, except that playback is reset
 * before the fields are filled.
 */
final class AudioPlayerActivityShowTrackDialogRunnable implements Runnable {
    final AudioPlayerActivity player;
    final AudioItem item;

    AudioPlayerActivityShowTrackDialogRunnable(AudioPlayerActivity activity, AudioItem audioitem) {
        player = activity;
        item = audioitem;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        player.clearTrackInfo();
        player.resetPlayback();
        player.infoName = item.name;
        player.infoArtist = "";
        player.infoTitle = "";
        player.infoAlbum = "";
        player.infoComment = "";
        player.infoUrl = item.url;
        player.updateDisplay();
        player.trackInfoShown = true;
        player.showDialog(2);
    }
}
