package com.garnotia.sholawat_ai_khodijah_lengkap_offline;

/**
 * Implementation of PlaybackTask.PlaybackListener for a single audio item
 */
final class AudioPlayerActivityPlaybackListenerImpl implements PlaybackTask.PlaybackListener {
    final AudioPlayerActivity player;
    final AudioItem item;

    AudioPlayerActivityPlaybackListenerImpl(AudioPlayerActivity activity, AudioItem audioitem) {
        player  = activity;

        item = audioitem;
    }

    @Override
    public final void onPlaybackEvent(PlaybackEvent event) {
        // Tags each event with the item this listener was created for, so the activity knows its
        // source.
        player.onPlaybackEvent(item, event);
    }

    @Override
    public final void onPlaybackError(String message, int errorCode) {
        // Only these two codes keep the message for the activity; other errors are dropped here.
        if ( errorCode == -3 || errorCode == -1 ) {
            player.playbackErrorMessage = message;
        }
    }

}
