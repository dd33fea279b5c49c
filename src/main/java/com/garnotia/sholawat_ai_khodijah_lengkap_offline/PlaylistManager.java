/*
 * Loads a playlist file, expands a playlist from string-array resources and saves playlists on the
 * IntentService worker thread, one queued intent at a time, and reports outcomes through app-local
 * broadcasts. A successful LOAD or EXPAND replaces the static currentPlaylist, and EXPAND and SAVE
 * work from whatever playlist it holds at that moment, so a load has to succeed first. Each step
 * records a LoadStatus both in a field and in shared preferences, where the static helpers read it
 * back from any context. CANCEL takes effect at once in onStartCommand on the main thread, which
 * flags the running loader or expander through volatile fields.
 */
package com.garnotia.sholawat_ai_khodijah_lengkap_offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager extends IntentService {

    /**
     * Every action and broadcast name starts with this prefix, while the extras and the
     * preferences file use their own fixed names.
     */
    private static final String ACTION_PREFIX = "com.example.sholawat_ai_khodijah_lengkap_offline.Audioplayer_1616850088_120338f040.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.example.sholawat_ai_khodijah_lengkap_offline.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.sholawat_ai_khodijah_lengkap_offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.example.sholawat_ai_khodijah_lengkap_offline.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.example.sholawat_ai_khodijah_lengkap_offline.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.example.sholawat_ai_khodijah_lengkap_offline.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.example.sholawat_ai_khodijah_lengkap_offline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.sholawat_ai_khodijah_lengkap_offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.sholawat_ai_khodijah_lengkap_offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.sholawat_ai_khodijah_lengkap_offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PREFERENCES_NAME = "com.example.sholawat_ai_khodijah_lengkap_offline.Audioplayer_1616850088_120338f040.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static, so it outlives a service instance and is shared with getCurrentPlaylist and
     * setCurrentPlaylist; only a successful load or expansion replaces it here.
     */
    private static Playlist currentPlaylist = null;
    /**
     * The volatile fields below are written by onStartCommand on the main thread and read by
     * onHandleIntent on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistStore = null;
    private volatile Playlist.PlaylistExpander playlistExpander = null;
    private volatile boolean cancelled = false;
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    /**
     * Set in onCreate; every broadcast helper depends on it.
     */
    private LocalBroadcastManager broadcastManager = null;

    public PlaylistManager() {
        // The string passed to super names the IntentService worker thread.
        super("Audioplayer_1616850088_120338f040_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts sent through this manager reach only receivers inside the same app process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent p_intent, int p_flags, int p_startId) {

        // IntentService delivers intents to onHandleIntent one at a time, so a CANCEL would wait
        // behind a running load; checking it here lets it interrupt the current work instead.
        if ( p_intent != null ) {
            String action = p_intent.getAction();
            if ( ACTION_CANCEL.equals(action) ) {
                cancelled = true;
                if ( playlistStore != null ) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED ;
                }
                if ( playlistExpander != null ) {
                    playlistExpander.cancel();
                }
                // super.onStartCommand still queues the CANCEL intent, and onHandleIntent later
                // ignores it.
                stopSelf();
            }
        }

        return super.onStartCommand(p_intent, p_flags, p_startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(LoadStatus.LOADING);
                // Default when the extra is absent:
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is one day. createLoadIntent always passes 0 instead, which turns off
                // the age check.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty filename fails at once with ERROR_LOADING, and its error
                // broadcast omits the filename if it is null.
                if ( filename != null && !"".equals(filename) ) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after the load returns, so a cancel that arrives
                    // during the read turns the result into CANCELLED_LOADING, even if a playlist
                    // was read.
                    if ( !cancelled && (playlistStore == null || ! playlistStore.isCancelled()) && (playlistExpander == null || ! playlistExpander.isCancelled()) ) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced only on this path, never when the
                            // load fails or is cancelled.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME,filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status sent here is the one loadPlaylist left, for example STALE
                            // when the file was older than maxAge.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(filename,null);
                    }
                } else {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename,null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(LoadStatus.EXPANDING);
                // The static is read once, so the id used in broadcasts and the expander inputs
                // all come from the same template even if setCurrentPlaylist runs meanwhile.
                Playlist playlistTemplate = currentPlaylist;
                if ( playlistTemplate != null ) {
                    final String templatePlaylistId = playlistTemplate.id;
                    // A missing resource-id extra gives 0, which getStringArray rejects with
                    // Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so with the save flag set savePlaylist
                    // runs and reports ERROR_SAVING with an error broadcast.
                    final boolean saveAfterExpansion = !"".equals(playlistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist newPlaylist = null;
                    // A cancel that arrived before this intent started stops the expansion before
                    // any resources are read.
                    if ( cancelled ) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistTemplate.id);
                        return;
                    } else {
                        Resources res = getResources();
                        if (res != null) {
                            // Kept in the field so onStartCommand and onDestroy can cancel it
                            // while expand runs.
                            playlistExpander = new Playlist.PlaylistExpander(playlistTemplate.id, playlistTemplate.name);
                            if (playlistExpander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                playlistExpander.type = playlistTemplate.type;
                                playlistExpander.options = playlistTemplate.options;
                                playlistExpander.mode = playlistTemplate.mode;
                                // Type, options, mode and state are copied from the template onto
                                // the expander before expand runs.
                                playlistExpander.state = playlistTemplate.state;

                                newPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // The cancel check comes first, so a cancelled expansion reports
                    // CANCELLED_EXPANDING even when expand returned a playlist.
                    if ( playlistExpander != null && playlistExpander.isCancelled() ) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null,templatePlaylistId);
                    } else if (newPlaylist != null) {
                        setStatus(LoadStatus.EXPANDED);
                        // AudioService is told about the new playlist before the broadcast goes
                        // out and before currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if ( newPlaylist != null ) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so status then moves on from
                        // EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                        if ( saveAfterExpansion ) {
                            savePlaylist(newPlaylist,playlistFilename);
                        }
                    } else {
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError( null,templatePlaylistId);
                    }
                } else {
                    // Without a loaded template, the error broadcast carries neither a filename
                    // nor a playlist id.
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError( null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(LoadStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If no playlist is current, or the filename is null or empty, savePlaylist ends
                // in ERROR_SAVING with an error broadcast.
                savePlaylist(currentPlaylist,filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns the playlist only if the file was read, not cancelled or failed, and fresh enough;
     * otherwise it returns null. A cancelled load leaves status at LOADING, and the others set
     * STALE, NOT_FOUND or ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String p_filename, final long p_maxAge) {
        Playlist result = null;
        // Each call replaces the field, so onStartCommand and onDestroy can cancel the loader that
        // is currently running.
        playlistStore = new Playlist.PlaylistLoader();
        if ( playlistStore != null ) {
            try {
                // The clock is read before open, so time spent opening the file is not counted in
                // the age.
                long currentTimestamp = System.currentTimeMillis();
                playlistStore.open(this, p_filename);
                if ( ! playlistStore.isCancelled() && ! playlistStore.hasFailed() ) {
                    long age = currentTimestamp - playlistStore.lastModified;
                    // A max age of 0 or less turns the check off; otherwise the age must lie in
                    // 0..maxAge, so a file modified in the future counts as stale. With maxAge
                    // 86,400,000 (one day) and a file two hours old, the age is 7,200,000 and the
                    // file is read.
                    if ( p_maxAge <= 0 || (age >= 0 && age <= p_maxAge) ) {
                        result = playlistStore.read(this);
                        setStatus(LoadStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(LoadStatus.STALE);
                    }
                } else if ( playlistStore.hasFailed() ) {
                    setStatus(LoadStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    private void savePlaylist( Playlist p_playlist, final String p_filename ) {
        boolean saved = false;
        if ( p_playlist != null && p_filename != null && ! "".equals(p_filename) ) {
            setStatus(LoadStatus.SAVING);
            // The save loader replaces playlistStore, so a later cancel or onDestroy targets the
            // write.
            playlistStore = new Playlist.PlaylistLoader(p_playlist);
            if ( playlistStore == null ) {
                return;
            }
            try {
                playlistStore.write(this, p_filename);
                setStatus(LoadStatus.SAVED);
                broadcastPlaylistSaved(p_filename);
                saved = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Any null or empty input, or an IOException from write, ends here with ERROR_SAVING and
        // an error broadcast that carries the filename if there is one.
        if ( ! saved ) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(p_filename,null);
        }
    }

    private void broadcastPlaylistSaved( String p_filename ) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, p_filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError( String p_filename, String p_playlistId ) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name is read from the field when the broadcast is sent, so callers set the
        // status first.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if ( p_filename != null ) {
            broadcastIntent.putExtra(EXTRA_FILENAME, p_filename);
        }
        if ( p_playlistId != null ) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p_playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void setStatus( LoadStatus p_status ) {
        status = p_status;
        // Each status change is also committed to preferences synchronously, so readStatus in
        // another component sees it as soon as this returns.
        putStatus(PREF_STATUS, status);
    }

    @Override
    public void onDestroy() {
        // A store is not marked cancelled while status is SAVING, so an ongoing save is left to
        // run while the service is destroyed.
        if ( status != LoadStatus.SAVING && playlistStore != null && (playlistStore.isReading() || playlistStore.isWriting())) {
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // A pending or running expander is cancelled so that expand can see the flag after the
        // service is gone.
        if ( playlistExpander != null && ( playlistExpander.isRunning() || playlistExpander.isPending()) ) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist p_playlist) {
        currentPlaylist = p_playlist;
    }

    static LoadStatus readStatus( ContextWrapper p_ctxt ) {
        LoadStatus result = LoadStatus.UNKNOWN;
        SharedPreferences prefs = p_ctxt.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if ( prefs != null && prefs.contains(PREF_STATUS) ) {
            // valueOf throws IllegalArgumentException if the stored string is not the name of a
            // LoadStatus constant.
            result = LoadStatus.valueOf(prefs.getString(PREF_STATUS, LoadStatus.UNKNOWN.name()));
        }
        return result;
    }

    private void putStatus( String p_key, LoadStatus p_value ) {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if ( prefs != null ) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if ( prefsEditor != null ) {
                prefsEditor.putString(p_key, p_value.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * These checks read the persisted status rather than the field, so they work from any context
     * without a service instance.
     */
    static boolean isLoadingOrExpanding( ContextWrapper p_ctxt ) {
        LoadStatus status = readStatus(p_ctxt);
        return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
    }

    static boolean isExpanding( ContextWrapper p_ctxt ) {
        LoadStatus status = readStatus(p_ctxt);
        return status == LoadStatus.EXPANDING ;
    }

    static boolean isSavingOrExpanding( ContextWrapper p_ctxt ) {
        LoadStatus status = readStatus(p_ctxt);
        return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
    }

    /**
     * Creates an intent that can be used right away to start loading the given playlist file name
     * @param p_context the context to use, typically "this" from calling activity
     * @param p_filename name of file to load
     * @return Intent to send to startService()
     */
    static Intent createLoadIntent(Context p_context, final String p_filename) {

        // The explicit component sends the intent to this service; the URI is null because the
        // file is passed as an extra.
        Intent loadIntent = new Intent(ACTION_LOAD, null, p_context, PlaylistManager.class);

        loadIntent.putExtra(EXTRA_FILENAME, p_filename);
        // Passing 0 turns off the freshness check in loadPlaylist, so any readable file is loaded
        // whatever its age.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS,0L);

        return loadIntent;
    }

    public static String getActionPrefix() {
        // Exposes the prefix that every action and broadcast name here begins with.
        return ACTION_PREFIX;
    }

}
