/*
 * Tests three playlist manager services through intents and local broadcasts. Each manager uses
 * its own prefix for actions and one for extras. setUp registers a receiver per manager that
 * records each LOADED, NOT_LOADED, EXPANDED, SAVED or ERROR broadcast as a short string in seen.
 * start() sends an intent, settles Host so that the service runs to completion, and returns the
 * last recorded entry. The tests cover load outcomes, expanding from resource arrays and then
 * saving, saving, the stored status step, and the two other managers' variants.
 */
package com.garnotia.sholawat_ai_khodijah_lengkap_offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * APP and OLD are package prefixes; MAIN is an action prefix, and EXTRA is the extras prefix
     * used by both managers under APP.
     */
    private static final String APP = "com.garnotia.sholawat_ai_khodijah_lengkap_offline.";
    private static final String OLD = "com.example.sholawat_ai_khodijah_lengkap_offline.";
    private static final String MAIN = APP + "Audioplayer_1616851038_48d1c6aa14.PlaylistManager.";
    private static final String EXTRA = APP + "PlaylistManager.";
    private static final long DAY = DateUtils.DAY_IN_MILLIS;
    /**
     * The managers' broadcasts, as "RESULT" plus the status, else the playlist id, else the file.
     */
    private final List<String> seen = new ArrayList<>();
    private Host host;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // No bound services here; the managers are only ever started.
        host = new Host();
        app = host.app;
        // Each pair is {action prefix, extras prefix}, and the third manager uses OLD for both.
        String[][] managers = {{MAIN, EXTRA}, {APP + "Audioplayer_1616850513_6f9e76c140.PlaylistManager.", EXTRA},
            {OLD + "Audioplayer_1616850088_120338f040.PlaylistManager.", OLD + "PlaylistManager."}};
        for (String[] manager : managers) {
            IntentFilter filter = new IntentFilter();
            for (String result : "LOADED NOT_LOADED EXPANDED SAVED".split(" ")) {
                filter.addAction(manager[0] + "broadcast.PLAYLIST_" + result);
            }
            filter.addAction(manager[0] + "broadcast.ERROR");
            // A filter that lists categories still matches intents without any, and broadcasts
            // carrying CATEGORY_DEFAULT match only if the filter lists it.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The first extra that is present wins; with none of them present, the detail
                    // is the string "null".
                    String detail = intent.getStringExtra(manager[1] + "extra.STATUS");
                    detail = detail != null ? detail : intent.getStringExtra(manager[1] + "extra.PLAYLIST_ID");
                    detail = detail != null ? detail : intent.getStringExtra(manager[1] + "extra.FILENAME");
                    // Skipping the prefix and the 10 characters of "broadcast." leaves
                    // "PLAYLIST_LOADED", which becomes "LOADED"; with id p1 the entry is "LOADED
                    // p1".
                    seen.add(intent.getAction().substring(manager[0].length() + 10).replace("PLAYLIST_", "") + " " + detail);
                }
            }, filter);
        }
    }

    /**
     * Every field has a distinct value so that assertExpanded can tell which values came from the
     * template.
     */
    private static Playlist playlist(String id) {
        Playlist p = new Playlist();
        p.id = id;
        p.name = "Name of " + id;
        p.type = "audio";
        p.options = "shuffle";
        p.mode = "loop";
        p.state = "new";
        // Expanding replaces this track, since assertExpanded expects exactly the three tracks
        // from the arrays.
        p.tracks.add(new AudioItem("Template track", "http://127.0.0.1/t.wav", "only in the template", "audio/x-wav"));
        return p;
    }

    private String start(Intent intent) {
        app.startService(intent);
        host.settle();
        // Throws IndexOutOfBoundsException if no broadcast has been seen yet.
        return seen.get(seen.size() - 1);
    }

    private Intent request(Class<?> manager, String action, String extras, String filename) {
        // Explicit component with no data URI; the file name goes under the given extras prefix.
        return new Intent(action, null, app, manager).putExtra(extras + "FILENAME", filename);
    }

    private Intent expand(Class<?> manager, String action, String extras, String filename) {
        // With SAVE_AFTER_EXPANDING set, an expand is followed by a save, which is why two
        // broadcasts are expected.
        return request(manager, action, extras, filename)
            .putExtra(extras + "FILES_RES_ID", R.array.playlist_files)
            .putExtra(extras + "TITLES_RES_ID", R.array.playlist_titles)
            .putExtra(extras + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
            .putExtra(extras + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
            .putExtra(extras + "SAVE_AFTER_EXPANDING", true);
    }

    /**
     * The expanded playlist: tracks from the arrays, the rest from the template.
     */
    private static void assertExpanded(Playlist p) {
        assertEquals(Arrays.asList("tmpl", "Name of tmpl", "audio", "shuffle", "loop", "new"),
            Arrays.asList(p.id, p.name, p.type, p.options, p.mode, p.state));
        assertEquals(3, p.tracks.size());
        AudioItem track = p.tracks.get(1);
        assertEquals(Arrays.asList("Tone C", "http://127.0.0.1:8765/tone-c.wav", "Placeholder tone, 523 Hz", "audio/x-wav"),
            Arrays.asList(track.title, track.url, track.description, track.type));
    }

    @Test
    public void loadReportsFreshMissingStaleAndCancelled() throws Exception {
        // Written into the app's files directory, where getFileStreamPath later finds it.
        new Playlist.PlaylistLoader(playlist("p1")).write(app, "p1.playlist");
        assertEquals("LOADED p1", start(Audioplayer_1616851038_48d1c6aa14_PlaylistManager.createLoadIntent(app, "p1.playlist")));
        assertEquals("Template track", Audioplayer_1616851038_48d1c6aa14_PlaylistManager.getCurrentPlaylist().tracks.get(0).title);
        assertEquals(LoadStatus.FRESH, Audioplayer_1616851038_48d1c6aa14_PlaylistManager.readStatus(app));

        // A missing file reports its status rather than a playlist id.
        assertEquals("NOT_LOADED NOT_FOUND", start(Audioplayer_1616851038_48d1c6aa14_PlaylistManager.createLoadIntent(app, "none")));

        // With the file two days old and a one-day maximum age, the same load now reports STALE;
        // the first load had no age limit.
        app.getFileStreamPath("p1.playlist").setLastModified(System.currentTimeMillis() - 2 * DAY);
        assertEquals("NOT_LOADED STALE", start(Audioplayer_1616851038_48d1c6aa14_PlaylistManager
            .createLoadIntent(app, "p1.playlist").putExtra(EXTRA + "extra.MAX_AGE_MILLISECS", DAY)));

        // Started without settling, so settle delivers the cancel first, and the load after it
        // reports CANCELLED_LOADING.
        app.startService(new Intent(Audioplayer_1616851038_48d1c6aa14_PlaylistManager.ACTION_CANCEL, null, app,
            Audioplayer_1616851038_48d1c6aa14_PlaylistManager.class));
        assertEquals("ERROR CANCELLED_LOADING",
            start(Audioplayer_1616851038_48d1c6aa14_PlaylistManager.createLoadIntent(app, "p1.playlist")));
    }

    @Test
    public void expandBuildsTheTracksFromTheArraysAndSaves() {
        Audioplayer_1616851038_48d1c6aa14_PlaylistManager.setCurrentPlaylist(playlist("tmpl"));
        start(expand(Audioplayer_1616851038_48d1c6aa14_PlaylistManager.class,
            Audioplayer_1616851038_48d1c6aa14_PlaylistManager.ACTION_EXPAND, EXTRA + "extra.", "e.playlist"));
        // seen holds exactly these two entries, proving the expand sent nothing else.
        assertEquals(Arrays.asList("EXPANDED tmpl", "SAVED e.playlist"), seen);
        Playlist expanded = Audioplayer_1616851038_48d1c6aa14_PlaylistManager.getCurrentPlaylist();
        assertExpanded(expanded);

        start(Audioplayer_1616851038_48d1c6aa14_PlaylistManager.createLoadIntent(app, "e.playlist"));
        // The load builds a new object from the file, so equal contents show that the save
        // round-trips.
        assertNotSame(expanded, Audioplayer_1616851038_48d1c6aa14_PlaylistManager.getCurrentPlaylist());
        assertExpanded(Audioplayer_1616851038_48d1c6aa14_PlaylistManager.getCurrentPlaylist());

        // With no current playlist as the template, expanding fails.
        Audioplayer_1616851038_48d1c6aa14_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("ERROR ERROR_EXPANDING", start(expand(Audioplayer_1616851038_48d1c6aa14_PlaylistManager.class,
            Audioplayer_1616851038_48d1c6aa14_PlaylistManager.ACTION_EXPAND, EXTRA + "extra.", "e.playlist")));
    }

    @Test
    public void saveWritesTheCurrentPlaylist() {
        Audioplayer_1616851038_48d1c6aa14_PlaylistManager.setCurrentPlaylist(playlist("s"));
        assertEquals("SAVED s.playlist", start(request(Audioplayer_1616851038_48d1c6aa14_PlaylistManager.class,
            Audioplayer_1616851038_48d1c6aa14_PlaylistManager.ACTION_SAVE, EXTRA + "extra.", "s.playlist")));
        assertEquals("LOADED s", start(Audioplayer_1616851038_48d1c6aa14_PlaylistManager.createLoadIntent(app, "s.playlist")));

        // With nothing current, there is nothing to save.
        Audioplayer_1616851038_48d1c6aa14_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("ERROR ERROR_SAVING", start(request(Audioplayer_1616851038_48d1c6aa14_PlaylistManager.class,
            Audioplayer_1616851038_48d1c6aa14_PlaylistManager.ACTION_SAVE, EXTRA + "extra.", "s.playlist")));
    }

    @Test
    public void statusChecksReportTheLastStoredStep() {
        // Writes the stored step directly, bypassing the service.
        app.getSharedPreferences(Audioplayer_1616851038_48d1c6aa14_PlaylistManager.MANAGER_PREFS, Context.MODE_PRIVATE)
            .edit().putString("STATUS", "EXPANDING").commit();
        // All three checks report true while the stored step is EXPANDING.
        assertTrue(Audioplayer_1616851038_48d1c6aa14_PlaylistManager.isLoading(app));
        assertTrue(Audioplayer_1616851038_48d1c6aa14_PlaylistManager.isExpanding(app));
        assertTrue(Audioplayer_1616851038_48d1c6aa14_PlaylistManager.isSaving(app));

        Audioplayer_1616851038_48d1c6aa14_PlaylistManager.setCurrentPlaylist(playlist("s"));
        start(request(Audioplayer_1616851038_48d1c6aa14_PlaylistManager.class,
            Audioplayer_1616851038_48d1c6aa14_PlaylistManager.ACTION_SAVE, EXTRA + "extra.", "s.playlist"));
        // A finished save stores SAVED, which none of the three checks counts as in progress.
        assertEquals(LoadStatus.SAVED, Audioplayer_1616851038_48d1c6aa14_PlaylistManager.readStatus(app));
        assertFalse(Audioplayer_1616851038_48d1c6aa14_PlaylistManager.isLoading(app)
            || Audioplayer_1616851038_48d1c6aa14_PlaylistManager.isExpanding(app)
            || Audioplayer_1616851038_48d1c6aa14_PlaylistManager.isSaving(app));
    }

    @Test
    public void playlistManagerExpandsSavesAndLoadsUnderItsOwnNames() {
        // This manager uses OLD prefixes for both its actions and its extras.
        PlaylistManager.setCurrentPlaylist(playlist("tmpl"));
        String actions = OLD + "Audioplayer_1616850088_120338f040.PlaylistManager.action.";
        start(expand(PlaylistManager.class, actions + "EXPAND", OLD + "PlaylistManager.extra.", "old.playlist"));
        assertEquals(Arrays.asList("EXPANDED tmpl", "SAVED old.playlist"), seen);
        assertEquals("LOADED tmpl", start(PlaylistManager.createLoadIntent(app, "old.playlist")));
        assertExpanded(PlaylistManager.getCurrentPlaylist());
        assertEquals(LoadStatus.FRESH, PlaylistManager.readStatus(app));
        // After a completed load, this manager reports neither loading nor expanding.
        assertFalse(PlaylistManager.isLoadingOrExpanding(app));
    }

    @Test
    public void secondManagerExpandsSavesAndLoadsWithItsOwnAgeCheck() {
        Audioplayer_1616850513_6f9e76c140_PlaylistManager.setCurrentPlaylist(playlist("tmpl"));
        String actions = APP + "Audioplayer_1616850513_6f9e76c140.PlaylistManager.action.";
        start(expand(Audioplayer_1616850513_6f9e76c140_PlaylistManager.class, actions + "EXPAND", EXTRA + "extra.", "2.playlist"));
        assertEquals(Arrays.asList("EXPANDED tmpl", "SAVED 2.playlist"), seen);
        assertEquals("LOADED tmpl", start(Audioplayer_1616850513_6f9e76c140_PlaylistManager.createLoadIntent(app, "2.playlist")));
        assertExpanded(Audioplayer_1616850513_6f9e76c140_PlaylistManager.getCurrentPlaylist());

        app.getFileStreamPath("2.playlist").setLastModified(System.currentTimeMillis() - 2 * DAY);
        assertEquals("NOT_LOADED STALE", start(Audioplayer_1616850513_6f9e76c140_PlaylistManager
            .createLoadIntent(app, "2.playlist").putExtra(EXTRA + "extra.MAX_AGE_MILLISECS", DAY)));
        // This manager reads its stored outcome through getStatus, here STALE.
        assertEquals(LoadStatus.STALE, Audioplayer_1616850513_6f9e76c140_PlaylistManager.getStatus(app));
    }
}
