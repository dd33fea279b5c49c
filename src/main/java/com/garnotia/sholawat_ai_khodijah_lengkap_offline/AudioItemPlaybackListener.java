package com.garnotia.sholawat_ai_khodijah_lengkap_offline;

/**
 * Routes playback events for one AudioItem back to the activity, tagged with that item.
 */
final class AudioItemPlaybackListener implements PlaybackClient.PlaybackListener {
	final Audioplayer_1616851038_48d1c6aa14 outer;
	final AudioItem item;
	
	AudioItemPlaybackListener(Audioplayer_1616851038_48d1c6aa14 paramAudioplayer_1616851038_48d1c6aa14, AudioItem pAudioItem)
	{
		super();
		outer = paramAudioplayer_1616851038_48d1c6aa14;
		item = pAudioItem;
	}
	
    @Override
    public final void onEvent(PlaybackEvent event) {
    	outer.handlePlaybackEvent(item, event);
    }

    @Override
    public final void onError(String message, int exception) {
        // Only codes -3 and -1 record the message; every other code is ignored.
        if (exception == -3 || exception == -1)
        {
            outer.errorMessage = message;
        }
    }
}
