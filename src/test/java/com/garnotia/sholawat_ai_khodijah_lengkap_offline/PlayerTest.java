package com.garnotia.sholawat_ai_khodijah_lengkap_offline;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    @Test
    public void startListsTracks() throws Exception {
        Host host = new Host(AudioCacheService.class, AudioService.class);
        ActivityController<Audioplayer_1616851038_48d1c6aa14> controller =
            Robolectric.buildActivity(Audioplayer_1616851038_48d1c6aa14.class).setup();
        host.settle();
        Audioplayer_1616851038_48d1c6aa14 activity = controller.get();
        RecyclerView tracks = activity.findViewById(R.id.tracks);
        assertEquals(3, tracks.getChildCount());
        assertEquals("Tone A", ((TextView) tracks.getChildAt(0)).getText().toString());
        System.out.println(((TextView) activity.findViewById(R.id.status)).getText());
    }
}
