/*
 * Drives the player activity end to end. Host runs the cache and audio services, and AudioServer
 * provides the downloadable tracks. Helpers start the activity, press rows and read back its
 * views, calling host.settle() each time, so every assertion sees the state after all service work
 * has finished. The tests cover first-run playlist creation and reload, download then playback and
 * its failure, the track-info dialog and toast, and grid columns per orientation.
 */
package com.garnotia.sholawat_ai_khodijah_lengkap_offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private Host host;
    private AudioServer server;
    private ActivityController<Audioplayer_1616851038_48d1c6aa14> controller;
    /**
     * Filled in row order (a.wav, page.html, b.wav), so urls.get(row) is the URL of that row.
     */
    private final List<String> urls = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Both services are bound, so the activity's bindService calls connect to the instances
        // Host holds.
        host = new Host(AudioCacheService.class, AudioService.class);
        server = new AudioServer();
        // Every media source reports a duration of 1000 ms with no preparation delay, unless an
        // exception is added for it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void tearDown() {
        // Host has no teardown because its constructor clears the statics again at the next setUp.
        server.close();
    }

    private Audioplayer_1616851038_48d1c6aa14 start() {
        // setup() runs create, start and resume, and settle() then lets the playlist manager and
        // services finish.
        controller = Robolectric.buildActivity(Audioplayer_1616851038_48d1c6aa14.class).setup();
        host.settle();
        return controller.get();
    }

    /**
     * A later run: the saved playlist names tracks on the test's server, the second one a page.
     */
    private Audioplayer_1616851038_48d1c6aa14 startWithServedTracks() throws IOException {
        Playlist playlist = new Playlist();
        playlist.id = "served";
        playlist.name = "Served playlist";
        for (String name : new String[] {"a.wav", "page.html", "b.wav"}) {
            urls.add(server.url("/" + name));
            // Even the page entry is typed audio/x-wav, while the server still answers it as
            // text/html.
            playlist.tracks.add(new AudioItem("Track " + name, server.url("/" + name), "", "audio/x-wav"));
        }
        // Written before start() so the activity's load finds this file.
        new Playlist.PlaylistLoader(playlist).write(host.app, Audioplayer_1616851038_48d1c6aa14.PLAYLIST_FILENAME);
        return start();
    }

    private static String rows(Audioplayer_1616851038_48d1c6aa14 activity) {
        RecyclerView tracks = activity.findViewById(R.id.tracks);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < tracks.getChildCount(); i++) {
            // Each row is a single TextView, and texts are joined with ';', for example "Tone
            // A;Tone C;Tone E;".
            rows.append(((TextView) tracks.getChildAt(i)).getText()).append(';');
        }
        return rows.toString();
    }

    private void press(Audioplayer_1616851038_48d1c6aa14 activity, int row, boolean longPress) {
        RecyclerView tracks = activity.findViewById(R.id.tracks);
        if (longPress) {
            tracks.getChildAt(row).performLongClick();
        } else {
            tracks.getChildAt(row).performClick();
        }
        host.settle();
    }

    private static String status(Audioplayer_1616851038_48d1c6aa14 activity) {
        return ((TextView) activity.findViewById(R.id.status)).getText().toString();
    }

    /**
     * Dialog 2's text, once dialog 3 is gone (Robolectric's removeDialog drops it without
     * dismissing it, so its absence is what tells).
     */
    private static String trackInfoDialog(Audioplayer_1616851038_48d1c6aa14 activity) {
        assertNull(shadowOf(activity).getDialogById(3));
        return shadowOf((AlertDialog) shadowOf(activity).getDialogById(2)).getMessage().toString();
    }

    @Test
    public void firstRunExpandsTheArraysAndALaterRunLoadsTheSavedPlaylist() {
        assertEquals("Tone A;Tone C;Tone E;", rows(start()));
        assertTrue(host.app.getFileStreamPath(Audioplayer_1616851038_48d1c6aa14.PLAYLIST_FILENAME).exists());

        // Destroying the activity and clearing the current playlist makes the second start read
        // the saved file instead of reusing memory.
        controller.pause().stop().destroy();
        Audioplayer_1616851038_48d1c6aa14_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("Tone A;Tone C;Tone E;", rows(start()));
        assertEquals(LoadStatus.FRESH, Audioplayer_1616851038_48d1c6aa14_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void tappedTrackIsDownloadedThenPlays() throws Exception {
        Audioplayer_1616851038_48d1c6aa14 activity = startWithServedTracks();
        press(activity, 0, false);
        assertTrue(host.service(AudioCacheService.class).isCached(urls.get(0)));
        assertEquals("Playing Track a.wav", status(activity));
        Notification playing = shadowOf(host.service(AudioService.class)).getLastForegroundNotification();
        assertEquals("Track a.wav", playing.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Served playlist", playing.extras.getString(Notification.EXTRA_TEXT));

        // Registers an IOException for the file path derived from b.wav's URL, so the player fails
        // on that file and the status shows the message.
        ShadowMediaPlayer.addException(DataSource.toDataSource(AudioCacheMap.EMPTY.createFilePath(urls.get(2))),
            new IOException("not an audio file"));
        press(activity, 2, false);
        assertEquals("Cannot play Track b.wav: not an audio file", status(activity));
    }

    @Test
    public void longTapShowsTheTagsOfADownloadedTrack() throws Exception {
        Audioplayer_1616851038_48d1c6aa14 activity = startWithServedTracks();
        // Tapping every row makes the cache attempt each download before any long tap.
        for (int row = 0; row < 3; row++) {
            press(activity, row, false);
        }
        String path = AudioCacheMap.EMPTY.createFilePath(urls.get(0));
        // Tags are registered under the file path from the same derivation the cache uses, so the
        // long tap's metadata read finds them.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ai Khodijah");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sholawat");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        press(activity, 0, true);
        // Only the tags that exist are listed, after the title and before the URL.
        assertEquals("Title: Track a.wav\nArtist: Ai Khodijah\nAlbum: Sholawat\nYear: 2019\nURL: " + urls.get(0),
            trackInfoDialog(activity));

        // As on a device, a file that is missing or not audio can't be read.
        for (int row = 1; row < 3; row++) {
            // Both remaining paths now throw when metadata is read.
            ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(
                AudioCacheMap.EMPTY.createFilePath(urls.get(row))), new IllegalArgumentException("unreadable"));
        }
        press(activity, 2, true);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        // No dialog 3 is left behind after the failed read.
        assertNull(shadowOf(activity).getDialogById(3));

        // The page's download failed: the track is known to the cache but has no file.
        press(activity, 1, true);
        assertEquals("Title: Track page.html\nURL: " + urls.get(1), trackInfoDialog(activity));
    }

    @Test
    public void landscapeGridHasMoreColumns() {
        int portrait = ((GridLayoutManager) ((RecyclerView) start().findViewById(R.id.tracks)).getLayoutManager()).getSpanCount();
        controller.pause().stop().destroy();
        // Adds the landscape qualifier to the current configuration, so the next start builds its
        // layout for landscape.
        RuntimeEnvironment.setQualifiers("+land");
        RecyclerView tracks = start().findViewById(R.id.tracks);
        int landscape = ((GridLayoutManager) tracks.getLayoutManager()).getSpanCount();
        assertTrue(portrait + " < " + landscape, portrait < landscape);

        // Attached again, the grid keeps its columns
        ViewGroup parent = (ViewGroup) tracks.getParent();
        // Detaching and reattaching must not recompute the span count back to the portrait value.
        parent.removeView(tracks);
        parent.addView(tracks);
        assertEquals(landscape, ((GridLayoutManager) tracks.getLayoutManager()).getSpanCount());
    }
}
