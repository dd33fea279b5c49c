package com.garnotia.sholawat_ai_khodijah_lengkap_offline;

import android.widget.Toast;

final class ToastNotFoundRunnable implements Runnable {
	final Audioplayer_1616851038_48d1c6aa14 outer;
	
	ToastNotFoundRunnable(Audioplayer_1616851038_48d1c6aa14 paramAudioplayer_1616851038_48d1c6aa14)
	{
		super();
		outer = paramAudioplayer_1616851038_48d1c6aa14;
	}
	
    @Override
    public final void run() {
    	outer.removeDialog(3);
        // outer serves as the Context for the toast, after dialog 3 is removed.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
