/*
 * Shows track info for one item using only its title and URL: the other track fields are blanked,
 * dialog 3 is removed and dialog 2 is shown.
 */
package com.garnotia.sholawat_ai_khodijah_lengkap_offline;

final class AudioItemResetRunnable implements Runnable {
	final Audioplayer_1616851038_48d1c6aa14 player;
	final AudioItem item;
	
	AudioItemResetRunnable(Audioplayer_1616851038_48d1c6aa14 activity, AudioItem audioItem)
	{
		player = activity;
		item = audioItem;
	}
	
    @Override
    public final void run() {
    	player.removeDialog(3);
        player.resetTrackInfo();
        player.prepareTrackInfoDialog();
        player.trackTitle = item.title;
        player.trackArtist = "";
        player.trackAlbum = "";
        player.trackYear = "";
        player.trackComment = "";
        player.trackUrl = item.url;
        // Runs only after all six track fields are assigned, so it sees this item's title and URL
        // with the rest empty.
        player.applyTrackInfo();
        player.showingTrackInfo = true;
        player.showDialog(2);
    }
}
