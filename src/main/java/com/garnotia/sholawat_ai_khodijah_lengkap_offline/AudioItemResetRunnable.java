package com.garnotia.sholawat_ai_khodijah_lengkap_offline;

final class AudioItemResetRunnable implements Runnable {
	final Audioplayer_1616851038_48d1c6aa14 outer;
	final AudioItem item;
	
	AudioItemResetRunnable(Audioplayer_1616851038_48d1c6aa14 paramAudioplayer_1616851038_48d1c6aa14, AudioItem pAudioItem)
	{
		super();
		outer = paramAudioplayer_1616851038_48d1c6aa14;
		item = pAudioItem;
	}
	
    @Override
    public final void run() {
    	// Same fill as the track-info callback, minus the info, but prepareTrackInfoDialog runs
    	// here before the fields are set.
    	outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.prepareTrackInfoDialog();
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackComment = "";
        outer.trackUrl = item.url;
        outer.applyTrackInfo();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
