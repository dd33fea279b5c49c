/*
 * Closes dialog 3 and shows the unable_to_get_track_info message as a long toast; it holds no
 * item, so the message is the same for every track.
 */
package com.garnotia.sholawat_ai_khodijah_lengkap_offline;

import android.widget.Toast;

final class AudioPlayerActivityTrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1616851038_48d1c6aa14 player;

    AudioPlayerActivityTrackInfoErrorRunnable(Audioplayer_1616851038_48d1c6aa14 activity) {
        player = activity;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
