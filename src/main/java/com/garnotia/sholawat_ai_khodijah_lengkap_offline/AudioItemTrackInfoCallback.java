/*
 * Shows an item's track info once the lookup returns. Title and URL come from the item, and
 * artist, album and year come from the result. A null result leaves those three empty before
 * dialog 2 replaces dialog 3.
 */
package com.garnotia.sholawat_ai_khodijah_lengkap_offline;

final class AudioItemTrackInfoCallback implements TrackInfoCallback {
	final Audioplayer_1616851038_48d1c6aa14 player;
	final AudioItem item;
	
	AudioItemTrackInfoCallback(Audioplayer_1616851038_48d1c6aa14 activity, AudioItem audioItem)
	{
		player = activity;
		item = audioItem;
	}
	
    @Override
    public final void onTrackInfo(TrackInfo info) {
    	player.removeDialog(3);
        player.resetTrackInfo();
        player.trackTitle = item.title;
        // With a null result, empty strings are used instead of reading its fields.
        if (info != null) {
        	player.trackArtist = info.artist;
        	player.trackAlbum = info.album;
        	player.trackYear = info.year;
        }
        else
        {
        	player.trackArtist = "";
        	player.trackAlbum = "";
        	player.trackYear = "";
        }
        player.trackComment = "";
        player.trackUrl = item.url;
        player.applyTrackInfo();
        player.showingTrackInfo = true;
        // Unlike the reset runnable, the dialog is prepared after the fields, applyTrackInfo and
        // the flag are set.
        player.prepareTrackInfoDialog();
        player.showDialog(2);
    }
}
