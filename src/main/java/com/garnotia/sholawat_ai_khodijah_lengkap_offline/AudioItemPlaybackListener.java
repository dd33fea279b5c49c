/*
 * Binds one audio item to the player, so each playback event reaches the player's handler together
 * with that item. Error reports never reach that handler; they can only set the player's stored
 * errorMessage.
 */
package com.garnotia.sholawat_ai_khodijah_lengkap_offline;

final class AudioItemPlaybackListener implements PlaybackClient.PlaybackListener {
	final Audioplayer_1616851038_48d1c6aa14 player;
	final AudioItem item;
	
	AudioItemPlaybackListener(Audioplayer_1616851038_48d1c6aa14 activity, AudioItem audioItem)
	{
		player = activity;
		item = audioItem;
	}
	
    @Override
    public final void onEvent(PlaybackEvent event) {
    	// The item captured at construction goes with every event, so a single player handler can
    	// tell which item each listener belongs to.
    	player.handlePlaybackEvent(item, event);
    }

    @Override
    public final void onError(String message, int errorCode) {
        // Only ERROR_PLAYBACK and ERROR_DATA_SOURCE keep the message; other codes are ignored.
        if (errorCode == PlaybackClient.ERROR_PLAYBACK || errorCode == PlaybackClient.ERROR_DATA_SOURCE)
        {
            player.errorMessage = message;
        }
    }
}
