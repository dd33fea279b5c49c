package com.garnotia.sholawat_ai_khodijah_lengkap_offline;

final class AudioItemTrackInfoCallback implements TrackInfoCallback {
	final Audioplayer_1616851038_48d1c6aa14 outer;
	final AudioItem item;
	
	AudioItemTrackInfoCallback(Audioplayer_1616851038_48d1c6aa14 paramAudioplayer_1616851038_48d1c6aa14, AudioItem pAudioItem)
	{
		super();
		outer = paramAudioplayer_1616851038_48d1c6aa14;
		item = pAudioItem;
	}
	
    @Override
    public final void onTrackInfo(TrackInfo info) {
    	// Missing info leaves artist, album and year blank, so a previous track's values never
    	// remain. applyTrackInfo runs before showDialog(2).
    	outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.trackTitle = item.title;
        if (info != null) {
        	outer.trackArtist = info.artist;
        	outer.trackAlbum = info.album;
        	outer.trackYear = info.year;
        }
        else
        {
        	outer.trackArtist = "";
        	outer.trackAlbum = "";
        	outer.trackYear = "";
        }
        outer.trackComment = "";
        outer.trackUrl = item.url;
        outer.applyTrackInfo();
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }
}
