package com.garnotia.sholawat_ai_khodijah_lengkap_offline;

import android.widget.Toast;

final class ToastNotFoundRunnable implements Runnable {
	final Audioplayer_1616851038_48d1c6aa14 player;
	
	ToastNotFoundRunnable(Audioplayer_1616851038_48d1c6aa14 activity)
	{
		player = activity;
	}
	
    @Override
    public final void run() {
    	player.removeDialog(3);
        // player serves as the Context for the toast, after dialog 3 is removed.
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
