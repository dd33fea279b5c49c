/*
 * Runs load, expand and save requests for playlists one at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. A load reads a file into a Playlist. An
 * expand builds a new Playlist from the current one plus four string-array resources, and a save
 * writes the current playlist to a file. Loaded and expanded playlists become the static current
 * playlist, which expand and save then read. Every step records a LoadStatus in a field and in
 * shared preferences, so the static isLoading, isExpanding and isSaving checks work from other
 * components. Cancel requests are caught in onStartCommand on the main thread and flag the loader,
 * the expander and a cancelled field that the worker checks.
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

/**
 * An {@link android.app.IntentService} that loads, expands and saves playlists on a worker
 * thread and reports the results through local broadcasts.
 */
public class Audioplayer_1616850513_6f9e76c140_PlaylistManager extends IntentService {

    /**
     * Common start of every action and broadcast name below; getActionPrefix hands it to other
     * classes.
     */
    private static final String ACTION_PREFIX = "com.garnotia.sholawat_ai_khodijah_lengkap_offline.Audioplayer_1616850513_6f9e76c140.PlaylistManager.";

    /**
     * Private preferences file holding one entry: the last status under PREFS_STATUS, stored as
     * the enum constant's name.
     */
    private static final String PREFS_FILE_NAME =
            "com.garnotia.sholawat_ai_khodijah_lengkap_offline.Audioplayer_1616850513_6f9e76c140.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    /**
     * Request actions read by onHandleIntent; only ACTION_CANCEL is acted on in onStartCommand
     * instead.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Outcome broadcasts go through LocalBroadcastManager, so only receivers registered in this
     * process get them.
     */
    public static final String ACTION_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";
    public static final String ACTION_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    public static final String STATE_DATA_EXTRA_PREFIX =
            "com.garnotia.sholawat_ai_khodijah_lengkap_offline.PlaylistManager.";

    private static final String EXTRA_FILENAME = STATE_DATA_EXTRA_PREFIX + "extra.FILENAME";
    /**
     * A value of zero or less accepts a file of any age; when the extra is absent, a load allows
     * one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = STATE_DATA_EXTRA_PREFIX +
            "extra.MAX_AGE_MILLISECS";
    /**
     * Ids of the string arrays an expand reads; each defaults to 0 when its extra is missing.
     */
    private static final String EXTRA_FILES_RES_ID = STATE_DATA_EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = STATE_DATA_EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = STATE_DATA_EXTRA_PREFIX +
            "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = STATE_DATA_EXTRA_PREFIX +
            "extra.TRACK_TYPES_RES_ID";
    /**
     * Read only when the expand intent's filename is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = STATE_DATA_EXTRA_PREFIX +
            "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = STATE_DATA_EXTRA_PREFIX +
            "extra.STATUS";

    public static final String EXTRA_PLAYLIST_ID = STATE_DATA_EXTRA_PREFIX +
            "extra.PLAYLIST_ID";

    /**
     * Static, so it outlives each service instance; set after a successful load or expand, and
     * read by expand, save and getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and reach these while
     * the worker thread uses them.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by a cancel request; nothing in this class clears it, so it stays set for the rest of
     * this instance's life.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Mirrors the last setStatus call; error and not-loaded broadcasts copy its name into
     * EXTRA_STATUS.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;

    public Audioplayer_1616850513_6f9e76c140_PlaylistManager() {
        super("Audioplayer_1616850513_6f9e76c140_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service load the playlist from the given file,
     * whatever its age.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The explicit component targets this service, and the action selects the load branch of
        // onHandleIntent.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1616850513_6f9e76c140_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing or unreadable, or when the loader is cancelled
     * or fails. Status becomes FRESH, STALE, NOT_FOUND or ERROR_LOADING; it stays unchanged when
     * the loader is cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Stored in the field before open, so a cancel from onStartCommand or onDestroy can mark
        // this loader while it reads.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null)
        {
	        try {
	            // Taken before open, so the time spent opening does not count toward the file's
	            // age.
	            long currentTimestamp = System.currentTimeMillis();
	            playlistLoader.open(this, filename);
	            // A cancelled loader skips both branches and leaves the status as it was;
	            // onHandleIntent then sees the cancellation and reports it.
	            if (!playlistLoader.isCancelled() &&
	            		!playlistLoader.hasFailed()) {
		            if (maxAgeMillisecs <= 0) {
		                playlist = playlistLoader.read(this);
		                setStatus(LoadStatus.FRESH);
		            } else {
		                // Example: with a limit of 86,400,000 ms and a file modified 90,000,000 ms
		                // ago, elapsed exceeds the limit, giving STALE. A modification time in the
		                // future makes elapsed negative, which is also STALE.
		                long elapsed = currentTimestamp - playlistLoader.lastModified;
		                if (elapsed < 0 || elapsed > maxAgeMillisecs) {
		                    setStatus(LoadStatus.STALE);
		                    // Returns before reading, so a stale file is never read and
		                    // AudioService is not told of it.
		                    return playlist;
		                } else {
		                    playlist = playlistLoader.read(this);
		                    setStatus(LoadStatus.FRESH);
		                }
		            }
		            
		            // Reached only on the two FRESH paths, after the file was read.
		            AudioService.onPlaylistLoaded(playlist);
	            } else if (playlistLoader.hasFailed()) {
	                setStatus(LoadStatus.ERROR_LOADING);
	            }
	        } catch (FileNotFoundException e) {
	            setStatus(LoadStatus.NOT_FOUND);
	        } catch (IOException e) {
	            e.printStackTrace();
	            setStatus(LoadStatus.ERROR_LOADING);
	        }
        }

        return playlist;
    }

    /**
     * Reads the status that setStatus persisted, so it needs no running service; UNKNOWN when
     * nothing was stored. valueOf throws IllegalArgumentException if the stored text names no
     * LoadStatus constant.
     */
    static LoadStatus getStatus(ContextWrapper context) {
        LoadStatus s = LoadStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        if (sp != null && sp.contains(PREFS_STATUS)) {
            s = LoadStatus.valueOf(sp.getString(PREFS_STATUS, LoadStatus.UNKNOWN.name()));
        }

        return s;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Updates the field first, then the preferences, so broadcasts from this instance and the
     * static checks both see the new value.
     */
    private void setStatus(LoadStatus status) {
        this.status = status;
        saveStatus(PREFS_STATUS, status);
    }

    private void saveStatus(String prefsName, LoadStatus status) {
        SharedPreferences sp = getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(prefsName, status.name());
                // commit writes synchronously, so a getStatus call made right after returns the
                // new status.
                editor.commit();
            }
        }
    }

    /**
     * A null playlist, or a null or empty filename, fails at once with ERROR_SAVING; otherwise the
     * status moves from SAVING to SAVED or ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(LoadStatus.SAVING);

        // Replaces the field's loader with one wrapping the playlist to write; onDestroy leaves it
        // unflagged while the status is SAVING.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader != null)
        {
	        try {
	        	playlistLoader.write(this, filename);
	            setStatus(LoadStatus.SAVED);
	            broadcastPlaylistSaved(filename);
	        } catch (IOException e) {
	            e.printStackTrace();
	            setStatus(LoadStatus.ERROR_SAVING);
	            broadcastError(filename, null);
	        }
        }
    }

    /**
     * Carries only the filename; receivers get no status extra with this broadcast.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Takes the status from the field, so every caller sets it first, and each error path here
     * does. The filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        // Constructs an Intent object with action ACTION_ERROR.
        Intent broadcastIntent = new Intent();

        // Adds CATEGORY_DEFAULT to the Intent
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Adds the status code to the Intent's extended data.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        // Broadcasts the Intent.
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Null until a load or expand succeeds, unless another class set it through
     * setCurrentPlaylist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == LoadStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        LoadStatus status = getStatus(context);

        // EXPANDING counts as loading here and as saving in isSaving, since an expand can end with
        // a save. All three checks read preferences, so a status left by an earlier run stays
        // until the next setStatus.
        return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        LoadStatus status = getStatus(context);

        return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must exist before onHandleIntent, since every branch there broadcasts through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left alone so a write in progress is not cut off; otherwise
        // a loader that is reading or writing is marked CANCELLED.
        if (status != LoadStatus.SAVING) {
            if (playlistLoader != null && 
            		(playlistLoader.isReading() ||
            		 playlistLoader.isWriting())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // An expander that is running or pending is cancelled regardless of status.
        if (playlistExpander != null && 
        		(playlistExpander.isRunning() ||
        	     playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

	@Override
    protected void onHandleIntent(Intent intent) {
        // A null intent does nothing and broadcasts nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before the filename is checked, so isLoading is true for the whole read.
                setStatus(LoadStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent; createLoadIntent
                // always sets 0.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Any of three flags counts: the service-wide cancelled field, the loader, or
                    // an expander left by an earlier expand in this instance. A match overrides
                    // the status loadPlaylist set, even if a playlist was read.
                    if (cancelled
                            || (playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A null playlist gets NOT_LOADED with the status explaining why, such as
                        // STALE, NOT_FOUND or ERROR_LOADING.
                        if (playlist != null) {
	                        // Constructs an Intent object with action
	                        // ACTION_PLAYLIST_LOADED.
	                        Intent broadcastIntent = new Intent();

	                        // Adds CATEGORY_DEFAULT to the Intent
	                        broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
	                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

	                        // The static playlist is replaced before the broadcast is sent, so a
	                        // receiver calling getCurrentPlaylist gets the new one.
	                        Audioplayer_1616850513_6f9e76c140_PlaylistManager.setCurrentPlaylist(playlist);

	                        // Adds the filename and the playlist id to the Intent's extended data.
	                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

	                        // Broadcasts the Intent.
	                        localBroadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            // Constructs an Intent object with action
                            // ACTION_PLAYLIST_NOT_LOADED.
                            Intent broadcastIntent = new Intent();

                            // Adds CATEGORY_DEFAULT to the Intent
                            broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Adds the status code and the filename to the Intent's extended data.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                            // Broadcasts the Intent.
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                	// Reached when the filename extra is missing or empty.
                	setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Set even when there is no current playlist; that case then becomes
                // ERROR_EXPANDING below.
                setStatus(LoadStatus.EXPANDING);
                // Read once into a local, so the source stays fixed even if setCurrentPlaylist is
                // called during the expand.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
	                String playlistId = sourcePlaylist.id;
	                // A missing extra gives 0, which is not a valid resource id, so getStringArray
	                // would throw Resources.NotFoundException.
	                int filesArrayResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	                int titlesArrayResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	                int descriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	                int trackTypesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	
	                String filename = intent.getStringExtra(EXTRA_FILENAME);
	
	                // A null filename passes this test because "".equals(null) is false; if saving
	                // is then requested, savePlaylist rejects the null name with ERROR_SAVING.
	                boolean savePlaylist = false;
	                if (!"".equals(filename)) {
	                    savePlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	                }
	
	                Playlist playlist = null;
	                // A cancel that arrived earlier stops the expand before any resources are
	                // read.
	                if (cancelled) {
	                    setStatus(LoadStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, sourcePlaylist.id);
	                    return;
	                } else {
	                    Resources resources = getResources();
	                    if (resources != null) {
	                        // Stored in the field before the arrays are read, so a cancel from
	                        // onStartCommand or onDestroy can reach it during expand.
	                        playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id,
	                                sourcePlaylist.name);
	                        if (playlistExpander != null)
	                        {
		                        String[] fileNames = resources.getStringArray(
		                                filesArrayResourceId);
		                        String[] trackTitles = resources.getStringArray(
		                                titlesArrayResourceId);
		                        String[] trackDescriptions = resources.getStringArray(
		                                descriptionsArrayResId);
		                        String[] trackTypes = resources.getStringArray(
		                                trackTypesArrayResId);
	
		                        // The expander constructor takes only id and name, so the other
		                        // metadata is copied here.
		                        playlistExpander.type = sourcePlaylist.type;
		                        playlistExpander.options = sourcePlaylist.options;
		                        playlistExpander.mode = sourcePlaylist.mode;
		                        playlistExpander.state = sourcePlaylist.state;
	
		                        playlist = playlistExpander.expand(fileNames, trackTitles,
		                                trackDescriptions, trackTypes).build();
	                        }
	                    }
	                }
	
	                // Checked after expand returns, so a cancel during the expand discards its
	                // result instead of publishing it.
	                if (playlistExpander != null && playlistExpander.isCancelled()) {
	                    setStatus(LoadStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, playlistId);
	                    return;
	                }
	
	                if (playlist != null) {
	                    // Order here: status EXPANDED, AudioService notified, current playlist
	                    // replaced, broadcast sent, then the optional save.
	                    setStatus(LoadStatus.EXPANDED);
	                    AudioService.onPlaylistExpanded(playlist);
	
	                    // Constructs an Intent object with action
	                    // ACTION_PLAYLIST_EXPANDED.
	                    Intent broadcastIntent = new Intent();
	
	                    // Adds CATEGORY_DEFAULT to the Intent
	                    broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
	                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	
	                    Audioplayer_1616850513_6f9e76c140_PlaylistManager.setCurrentPlaylist(playlist);
	
	                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	
	                    // Broadcasts the Intent.
	                    localBroadcastManager.sendBroadcast(broadcastIntent);
	
	                    // The save follows the broadcast, so receivers hear of the expansion
	                    // before the file is written; the status then moves past EXPANDED to
	                    // SAVING, then SAVED or ERROR_SAVING.
	                    if (savePlaylist) {
	                        savePlaylist(playlist, filename);
	                    }
	                } else {
	                    setStatus(LoadStatus.ERROR_EXPANDING);
	                    broadcastError(null, playlistId);
	                }
            	}
            	else
            	{
            		// With no current playlist to expand, the error broadcast carries neither a
            		// filename nor an id.
            		setStatus(LoadStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and again inside savePlaylist; a null current playlist or a
                // missing filename ends in ERROR_SAVING.
                setStatus(LoadStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
			final String action = intent.getAction();

            // Cancel is handled here because onHandleIntent runs requests one at a time, so a
            // cancel handled there would wait behind the work it should stop. The worker sees
            // these flags through the volatile fields.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                
                if (playlistLoader != null)
                {
                	// The loader is flagged through its state field, and the expander through
                	// cancel().
                	playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                
                if (playlistExpander != null)
                	playlistExpander.cancel();

                // stopSelf leads to onDestroy, which again cancels any loader or expander still
                // active.
                stopSelf();
            }
        }
        // The intent is still handed to IntentService, which queues it for onHandleIntent; there
        // the cancel branch does nothing.
        return super.onStartCommand(intent, flags, startId);

    }
}
