/*
 * Loads a playlist from a named file, expands the held playlist with string-array resources, or
 * saves it. Each LOAD, EXPAND or SAVE intent is handled one at a time on the IntentService worker
 * thread, and every outcome is reported as a local broadcast. Progress goes both into the volatile
 * status field and, by name, into a private SharedPreferences file; the static isLoading,
 * isExpanding and isSaving helpers read that file, so callers can check progress without a
 * binding. The loaded or expanded playlist lives in a static field shared by every instance, so
 * EXPAND and SAVE need an earlier successful LOAD or a setCurrentPlaylist call. CANCEL is acted on
 * in onStartCommand on the main thread, setting flags that the worker checks after loading or
 * expanding.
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

public class Audioplayer_1616851038_48d1c6aa14_PlaylistManager extends IntentService {
    /**
     * Name of the SharedPreferences file that saveStatus writes and readStatus reads, so the
     * status outlives any one service instance.
     */
    static final String MANAGER_PREFS =
        "com.garnotia.sholawat_ai_khodijah_lengkap_offline.Audioplayer_1616851038_48d1c6aa14.PlaylistManager";

    private static final String STATUS_KEY = "STATUS";

    private static final String MANAGER_ACTION_PREFIX =
        "com.garnotia.sholawat_ai_khodijah_lengkap_offline.Audioplayer_1616851038_48d1c6aa14.PlaylistManager.";

    /**
     * Extra keys use a shorter prefix than actions and broadcasts, so receivers must use these
     * constants rather than build keys from getActionPrefix.
     */
    protected static final String EXTRA_PREFIX =
        "com.garnotia.sholawat_ai_khodijah_lengkap_offline.PlaylistManager.";

    protected static final String EXTRA_FILES_RES_ID    = EXTRA_PREFIX + "extra.FILES_RES_ID";
    protected static final String EXTRA_TITLES_RES_ID   = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    protected static final String EXTRA_DESCRIPTIONS_RES_ID =
        EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    protected static final String EXTRA_TRACK_TYPES_RES_ID =
        EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    protected static final String EXTRA_FILENAME        = EXTRA_PREFIX + "extra.FILENAME";
    protected static final String EXTRA_PLAYLIST_ID     = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    /**
     * Only createLoadIntent sets this, and it sets 0, which turns off the age check in
     * loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    protected static final String EXTRA_SAVE_AFTER_EXPANDING =
        EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    protected static final String EXTRA_STATUS           = EXTRA_PREFIX + "extra.STATUS";

    /**
     * Private, so other classes can only build a load request through createLoadIntent.
     */
    private static final String ACTION_LOAD             = MANAGER_ACTION_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND                   = MANAGER_ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE                     = MANAGER_ACTION_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL                   = MANAGER_ACTION_PREFIX + "action.CANCEL";

    protected static final String BROADCAST_PREFIX =
        MANAGER_ACTION_PREFIX + "broadcast.";

    protected static final String BROADCAST_PLAYLIST_LOADED =
        BROADCAST_PREFIX + "PLAYLIST_LOADED";

    protected static final String BROADCAST_PLAYLIST_EXPANDED =
        BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    protected static final String BROADCAST_PLAYLIST_SAVED =
        BROADCAST_PREFIX + "PLAYLIST_SAVED";

    protected static final String BROADCAST_ERROR =
        BROADCAST_PREFIX + "ERROR";

    /**
     * Sent when a load ends with no playlist and without cancellation; its status extra names the
     * reason.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
        BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * The running loader and expander are kept in fields so onStartCommand and onDestroy can
     * cancel work in progress on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * In-memory copy of the last status set; broadcastError and the not-loaded broadcast report
     * its name.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;

    /**
     * Static, so it stays set after this service is destroyed and is what EXPAND and SAVE work on.
     */
    private static Playlist currentPlaylist;

    /**
     * One day. It applies only when a LOAD intent carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    /**
     * Assigned in onCreate, which runs before any onHandleIntent call, so every broadcast has a
     * manager.
     */
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1616851038_48d1c6aa14_PlaylistManager() {
        super("Audioplayer_1616851038_48d1c6aa14_PlaylistManager");
    }

    /**
     * EXPANDING counts as loading here and, in isSaving, as saving, because an expansion can end
     * with a save.
     */
    static boolean isLoading(ContextWrapper context) {
        LoadStatus loadStatus = Audioplayer_1616851038_48d1c6aa14_PlaylistManager.readStatus(context);
        return loadStatus == LoadStatus.LOADING || loadStatus == LoadStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return Audioplayer_1616851038_48d1c6aa14_PlaylistManager.readStatus(context)
                == LoadStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        LoadStatus loadStatus = Audioplayer_1616851038_48d1c6aa14_PlaylistManager.readStatus(context);
        return loadStatus == LoadStatus.SAVING || loadStatus == LoadStatus.EXPANDING;
    }

    public static String getActionPrefix() {
        return MANAGER_ACTION_PREFIX;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; valueOf round-trips the names that
     * saveStatus writes.
     */
    static LoadStatus readStatus(ContextWrapper contextWrapper) {
        LoadStatus loadStatus = LoadStatus.UNKNOWN;
        SharedPreferences prefs =
            contextWrapper.getSharedPreferences(MANAGER_PREFS, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            loadStatus = LoadStatus.valueOf(
                prefs.getString(STATUS_KEY, LoadStatus.UNKNOWN.name()));
        }
        return loadStatus;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * Passing a max age of 0 means a file loaded through this intent is never rejected as stale.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1616851038_48d1c6aa14_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * The status extra comes from the status field, so callers must call setStatus first;
     * savePlaylist, for example, sets ERROR_SAVING before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtra null value does no harm, so no tests needed
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Reports its outcome through the status (FRESH, STALE, NOT_FOUND or ERROR_LOADING) and
     * returns a playlist only on FRESH; if the loader was cancelled it returns null and leaves the
     * status as LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Stored in the field before open, so a CANCEL arriving while the file is read can mark
        // this loader cancelled.
        loader = new Playlist.PlaylistLoader();
        Playlist p = null;
        if (loader != null) {
            try {
                long currentTimestamp = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with a max age of one day (86,400,000 ms) and a file modified two
                    // days ago, the age is 172,800,000 ms, more than the max, so the status
                    // becomes STALE; a negative age, from a modification time in the future, is
                    // stale as well.
                    long ageInMillisecs = currentTimestamp - loader.lastModified;
                    if (maxAgeMillisecs > 0
                                && ((ageInMillisecs < 0) || (ageInMillisecs > maxAgeMillisecs)))
                    {
                        // File is too old
                        setStatus(LoadStatus.STALE);
                    } else {
                        p = loader.read(this);
                        setStatus(LoadStatus.FRESH);
                        // AudioService is told before onHandleIntent sets currentPlaylist and
                        // sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(p);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(LoadStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast
     * without touching any file; success gives SAVED and a saved broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean hasError = false;
        if (playlist == null || filename == null || "".equals(filename)) {
            hasError = true;
        } else {
            setStatus(LoadStatus.SAVING);
            // Replaces any loader from an earlier LOAD, so cancellation from now on reaches this
            // writer.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.write(this, filename);
                    setStatus(LoadStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (FileNotFoundException e) {
                    hasError = true;
                    e.printStackTrace();
                } catch (IOException e) {
                    hasError = true;
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }
        if (hasError) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the field and the stored copy in step; commit writes before returning, blocking the
     * worker thread until the status is stored.
     */
    private void setStatus(LoadStatus loadStatus) {
        status = loadStatus;
        saveStatus(STATUS_KEY, loadStatus);
    }

    private void saveStatus(String key, LoadStatus statusCode) {
        SharedPreferences prefs = getSharedPreferences(MANAGER_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, statusCode.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // Marking the loader CANCELLED lets loadPlaylist and onHandleIntent see the
                    // cancellation through isCancelled.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While SAVING, a running writer is left alone on destroy; otherwise an active read or
        // write is marked cancelled.
        if (status != LoadStatus.SAVING) {
            if (loader != null && (loader.isReading() || loader.isWriting()))
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Stored before any work, so isLoading is true from here until a final status
                // replaces LOADING.
                setStatus(LoadStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A LOAD intent without this extra gets the one-day default; intents from
                // createLoadIntent carry 0.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);
                Playlist playlist = null;
                // A null or empty filename ends the request at once with ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                } else {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Any of the three cancellation signals counts, and the status becomes
                // CANCELLED_LOADING even if a playlist was read; currentPlaylist is then left
                // unchanged.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled()))
                {
                    setStatus(LoadStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist == null) {
                    Intent localIntent = new Intent();
                    localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // putExtra null value does no harm, so no tests needed
                    localIntent.putExtra(EXTRA_STATUS, status.name());
                    localIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(localIntent);
                } else {
                    Intent localIntent = new Intent();
                    localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set before the broadcast so receivers calling getCurrentPlaylist see the new
                    // playlist.
                    currentPlaylist = playlist;
                    localIntent.putExtra(EXTRA_FILENAME, filename);
                    localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(localIntent);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(LoadStatus.EXPANDING);
                // Playlist loaded previously from file or resource
                Playlist playlist = Audioplayer_1616851038_48d1c6aa14_PlaylistManager.currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    Playlist expandedPlaylist = null;

                    // All four resource ids must be given; a missing extra leaves 0, which names
                    // no resource.
                    int arrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // An empty filename turns saving off; a null filename passes this check, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = ! "".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A CANCEL received before expansion begins ends the request without reading
                    // any resources.
                    if (cancelled) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        Resources res = getResources();
                        if (res != null) {
                            // Stored in the field before expand runs, so a CANCEL can reach it
                            // during expansion.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(arrayResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descs = res.getStringArray(descResId);
                                String[] trackTypeNames = res.getStringArray(trackTypesResId);
                                // Id and name go through the constructor; type, options, mode and
                                // state are copied so the expanded playlist keeps the source's
                                // settings.
                                expander.type = playlist.type;
                                expander.options = playlist.options;
                                expander.mode = playlist.mode;
                                expander.state = playlist.state;
                                expandedPlaylist = expander.expand(files, titles, descs,
                                        trackTypeNames).build();
                            }
                        }
                    }

                    // expanding may have been cancelled meanwhile
                    if (expander != null && expander.isCancelled()) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    // A null result from the builder gives ERROR_EXPANDING and an error broadcast
                    // with the original id.
                    if (expandedPlaylist == null) {
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        setStatus(LoadStatus.EXPANDED);
                        // AudioService is told first; currentPlaylist is then replaced, so a later
                        // SAVE writes the expanded playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audioplayer_1616851038_48d1c6aa14_PlaylistManager.currentPlaylist = expandedPlaylist;
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(localIntent);
                        }
                        // Saving comes after the EXPANDED broadcast, so the status moves on to
                        // SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                } else {
                    // No playlist was loaded, so the error broadcast carries neither filename nor
                    // playlist id.
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Playlist loaded previously from file or resource
                Playlist playlist = Audioplayer_1616851038_48d1c6aa14_PlaylistManager.currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Set here as well, so the status reads SAVING even when savePlaylist rejects its
                // arguments before setting it.
                setStatus(LoadStatus.SAVING);
                savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Sent only after a write completes without an exception and carries just the filename.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(localIntent);
    }
}
