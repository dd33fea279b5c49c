/*
 * Relays playback callbacks for one audio item to the player activity: events go to
 * handlePlaybackEvent together with the item, and some error messages are stored in the activity's
 * errorMessage field.
 */
package com.garnotia.sholawat_ai_khodijah_lengkap_offline;

/**
 * Implementation of PlaybackClient.PlaybackListener for a single audio item
 */
final class AudioPlayerActivityPlaybackListenerImpl implements PlaybackClient.PlaybackListener {
    final Audioplayer_1616851038_48d1c6aa14 player;
    final AudioItem item;

    AudioPlayerActivityPlaybackListenerImpl(Audioplayer_1616851038_48d1c6aa14 activity, AudioItem audioitem) {
        player  = activity;

        item = audioitem;
    }

    @Override
    public final void onEvent(PlaybackEvent event) {
        player.handlePlaybackEvent(item, event);
    }

    @Override
    public final void onError(String message, int errorCode) {
        // Messages with any other error code are ignored, so errorMessage keeps its previous
        // value.
        if ( errorCode == PlaybackClient.ERROR_PLAYBACK || errorCode == PlaybackClient.ERROR_DATA_SOURCE ) {
            player.errorMessage = message;
        }
    }

}
