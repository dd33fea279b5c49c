/*
 * Registers one local receiver for playlist and cache broadcasts, starts the playlist load, binds
 * the cache service and makes a playback client. A tap records the track and asks the cache for
 * it, and the cache's broadcast for that URL then starts playback; handlePlaybackEvent turns
 * playback events into status text. A long tap reads the downloaded file's tags on an AsyncTask
 * for dialog 2. applyTrackInfo builds that dialog's text from the six track fields, and the text
 * survives a restart through the saved state. When no playlist file exists, the playlist is
 * expanded from resource arrays and saved.
 */
package com.garnotia.sholawat_ai_khodijah_lengkap_offline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * The player screen: lists the playlist's tracks, downloads a tapped track through the download
 * cache and then plays it, and shows a long-tapped track's tags.
 */
public class Audioplayer_1616851038_48d1c6aa14 extends Activity {
    static final String PLAYLIST_ID = "sholawat";
    /**
     * With this id, the playlist file is "sholawat.playlist" and the cache file is
     * "sholawat.cache".
     */
    static final String PLAYLIST_FILENAME = PLAYLIST_ID + ".playlist";
    static final String CACHE_FILENAME = PLAYLIST_ID + ".cache";

    private static final String CACHE_BROADCAST_PREFIX =
        "com.example.sholawat_ai_khodijah_lengkap_offline.AudioCache.broadcast.";
    private static final String CACHE_EXTRA_PREFIX = "com.example.sholawat_ai_khodijah_lengkap_offline.extra.";
    private static final String STATE_TRACK_INFO = "trackInfo";

    /**
     * The six fields dialog 2 shows; applyTrackInfo turns them into its text.
     */
    String trackTitle = "";
    String trackArtist = "";
    String trackAlbum = "";
    String trackYear = "";
    String trackComment = "";
    String trackUrl = "";
    /**
     * Set once dialog 2 was given a track; its text then outlives a restart of the activity.
     */
    boolean showingTrackInfo;
    /**
     * Why the last playback failed, shown on PlaybackEvent.ERROR.
     */
    String errorMessage;
    /**
     * The text dialog 2 shows. onCreateDialog reads it only when the dialog is built.
     */
    private String trackInfoText = "";

    private TextView statusView;
    private final TrackAdapter adapter = new TrackAdapter();
    /**
     * Null until the cache service is bound and again after it disconnects, so every use checks
     * for null.
     */
    private AudioCacheController cache;
    private PlaybackClient playbackClient;
    /**
     * The track last tapped: it plays once the cache has its file.
     */
    private AudioItem requestedItem;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast needs the service's binder to be a LocalBinder of AudioCacheService. The
            // current cache is set before any tap can reach cache, since both run on the main
            // thread.
            cache = ((LocalBinder<AudioCacheService>) binder).getService();
            cache.setCurrentCache(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cache = null;
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String url = intent.getStringExtra(CACHE_EXTRA_PREFIX + "FROM_URI");
            // Playlist broadcasts are checked first, then a cache ERROR for any URL. Other cache
            // results count only for the requested track, so a download that finishes for a track
            // tapped earlier plays nothing.
            if (playlistBroadcast("PLAYLIST_NOT_LOADED").equals(action)) {
                expandPlaylist();
            } else if (Audioplayer_1616851038_48d1c6aa14_PlaylistManager.BROADCAST_PLAYLIST_LOADED.equals(action)
                    || Audioplayer_1616851038_48d1c6aa14_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                // Takes the tracks of the manager's current playlist whole, and
                // notifyDataSetChanged redraws every row.
                adapter.tracks = Audioplayer_1616851038_48d1c6aa14_PlaylistManager.getCurrentPlaylist().tracks;
                adapter.notifyDataSetChanged();
                setStatus(getString(R.string.status_tracks, adapter.tracks.size()));
            } else if ((CACHE_BROADCAST_PREFIX + "ERROR").equals(action)) {
                showCacheError(intent);
            } else if (requestedItem != null && requestedItem.url.equals(url)) {
                if ((CACHE_BROADCAST_PREFIX + "DOWNLOADING").equals(action)) {
                    setStatus(getString(R.string.status_downloading_track, requestedItem.title));
                } else {
                    // Given the filter, this is ALREADY_IN_CACHE or DOWNLOADED. Either way the
                    // file at TO_PATH plays, after the old error message is cleared.
                    errorMessage = null;
                    playbackClient.play(requestedItem,
                        intent.getStringExtra(CACHE_EXTRA_PREFIX + "TO_PATH"),
                        new AudioItemPlaybackListener(Audioplayer_1616851038_48d1c6aa14.this, requestedItem));
                }
            }
        }
    };

    private static String playlistBroadcast(String name) {
        // For example, a manager prefix P and "PLAYLIST_NOT_LOADED" give P +
        // "broadcast.PLAYLIST_NOT_LOADED".
        return Audioplayer_1616851038_48d1c6aa14_PlaylistManager.getActionPrefix() + "broadcast." + name;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        statusView = findViewById(R.id.status);
        RecyclerView tracksView = findViewById(R.id.tracks);
        tracksView.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        tracksView.setAdapter(adapter);
        // A saved text means dialog 2 was showing. The platform recreates that managed dialog, and
        // onCreateDialog needs the text back before then.
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_TRACK_INFO)) {
            trackInfoText = savedInstanceState.getString(STATE_TRACK_INFO);
            showingTrackInfo = true;
        }
        // The receiver is registered before the load starts and before the service is bound, so no
        // early result is missed.
        IntentFilter filter = new IntentFilter();
        filter.addAction(playlistBroadcast("PLAYLIST_NOT_LOADED"));
        filter.addAction(Audioplayer_1616851038_48d1c6aa14_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1616851038_48d1c6aa14_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        for (String result : new String[] {"ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED", "ERROR"}) {
            filter.addAction(CACHE_BROADCAST_PREFIX + result);
        }
        // The services add CATEGORY_DEFAULT to their broadcasts, and a filter matches only when it
        // lists every category of the intent.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        setStatus(getString(R.string.status_loading));
        startService(Audioplayer_1616851038_48d1c6aa14_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        playbackClient = new PlaybackClient(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only while dialog 2 has a track, and onCreate takes the key's presence as that
        // flag.
        if (showingTrackInfo) {
            outState.putString(STATE_TRACK_INFO, trackInfoText);
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters first, so no cache or playlist broadcast reaches the activity while it is
        // torn down.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        unbindService(cacheConnection);
        playbackClient.release();
        super.onDestroy();
    }

    /**
     * No playlist file yet: expands the template from the playlist arrays and saves it.
     */
    private void expandPlaylist() {
        Playlist template = new Playlist();
        template.id = PLAYLIST_ID;
        template.name = getString(R.string.playlist_name);
        // The template holds only an id and a name when it becomes the current playlist, before
        // the expand request is sent.
        Audioplayer_1616851038_48d1c6aa14_PlaylistManager.setCurrentPlaylist(template);
        Intent expand = new Intent(Audioplayer_1616851038_48d1c6aa14_PlaylistManager.ACTION_EXPAND, null, this,
            Audioplayer_1616851038_48d1c6aa14_PlaylistManager.class);
        expand.putExtra(Audioplayer_1616851038_48d1c6aa14_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files);
        expand.putExtra(Audioplayer_1616851038_48d1c6aa14_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles);
        expand.putExtra(Audioplayer_1616851038_48d1c6aa14_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
            R.array.playlist_descriptions);
        expand.putExtra(Audioplayer_1616851038_48d1c6aa14_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
            R.array.playlist_track_types);
        expand.putExtra(Audioplayer_1616851038_48d1c6aa14_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
        // Saving writes PLAYLIST_FILENAME, the file that onCreate's load request reads on later
        // starts.
        expand.putExtra(Audioplayer_1616851038_48d1c6aa14_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(expand);
    }

    private void setStatus(String status) {
        statusView.setText(status);
    }

    /**
     * An ERROR without a message comes from a cache file that could not be loaded, as on a first
     * start before one was saved; the player goes on, so only errors with a message are shown.
     */
    private void showCacheError(Intent intent) {
        String message = intent.getStringExtra(CACHE_EXTRA_PREFIX + "ERROR_MESSAGE");
        if (message == null) {
            // Falls back to the FILE extra, and a null or empty result leaves the status
            // unchanged.
            message = intent.getStringExtra(CACHE_EXTRA_PREFIX + "FILE");
        }
        if (message != null && message.length() > 0) {
            setStatus(getString(R.string.status_cache_error, message));
        }
    }

    private void onTrackTapped(AudioItem item) {
        // Kept even while cache is null, so a tap before binding records the track but starts no
        // download.
        requestedItem = item;
        if (cache != null) {
            cache.download(item.url);
        }
    }

    /**
     * Shows dialog 3 while the tags of the track's downloaded file are read off the main thread,
     * then dialog 2. A track with no downloaded file shows its title and URL only.
     */
    private void onTrackLongTapped(final AudioItem item) {
        showDialog(3);
        if (cache != null && cache.isDownloaded(item.url)) {
            new TrackInfoTask(item).execute(cache.getFilePath(item.url));
        } else {
            new AudioItemResetRunnable(this, item).run();
        }
    }

    void handlePlaybackEvent(AudioItem item, PlaybackEvent event) {
        switch (event) {
            case PREPARING:
                setStatus(getString(R.string.status_preparing, item.title));
                break;
            case PLAYING:
                setStatus(getString(R.string.status_playing, item.title));
                break;
            case COMPLETED:
                setStatus(getString(R.string.status_completed, item.title));
                break;
            default:
                // Catches ERROR and any other event not named above.
                setStatus(getString(R.string.status_error, item.title, errorMessage));
                break;
        }
    }

    void resetTrackInfo() {
        // Clears the text as well as the fields, so dialog 2 shows nothing stale until
        // applyTrackInfo runs again.
        trackTitle = "";
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackComment = "";
        trackUrl = "";
        trackInfoText = "";
    }

    /**
     * Makes dialog 2's text from the six fields, one labelled line for each that is not empty.
     */
    void applyTrackInfo() {
        int[] labels = {R.string.track_title, R.string.track_artist, R.string.track_album,
            R.string.track_year, R.string.track_comment, R.string.track_url};
        String[] values = {trackTitle, trackArtist, trackAlbum, trackYear, trackComment, trackUrl};
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < labels.length; i++) {
            // Null or empty values are skipped, and a newline goes before every line but the
            // first. For example, a title "A" and a year "1999" alone give two lines: the title
            // label then ": A", and the year label then ": 1999".
            if (values[i] != null && values[i].length() > 0) {
                text.append(text.length() > 0 ? "\n" : "").append(getString(labels[i])).append(": ").append(values[i]);
            }
        }
        trackInfoText = text.toString();
    }

    /**
     * Drops the dialog 2 of an earlier track, so that showDialog(2) makes it anew.
     */
    void prepareTrackInfoDialog() {
        // Managed dialogs are kept by id after the first showDialog, so without this the old text
        // would show again.
        removeDialog(2);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.reading_track_info));
            progress.setIndeterminate(true);
            return progress;
        }
        if (id == 2) {
            // The message is fixed when the dialog is built, which is why a new track's text needs
            // prepareTrackInfoDialog first.
            return new AlertDialog.Builder(this)
                .setMessage(trackInfoText)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        }
        // Other ids go to Activity's default, which builds no dialog.
        return super.onCreateDialog(id);
    }

    /**
     * Reads a file's tags; null when the file can't be read.
     */
    private final class TrackInfoTask extends AsyncTask<String, Void, TrackInfo> {
        private final AudioItem item;

        TrackInfoTask(AudioItem item) {
            this.item = item;
        }

        @Override
        protected TrackInfo doInBackground(String... paths) {
            // Runs on the AsyncTask's worker thread, with the path that was given to execute.
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            TrackInfo info = null;
            try {
                retriever.setDataSource(paths[0]);
                info = new TrackInfo(tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR));
            } catch (IllegalArgumentException e) {
                // setDataSource throws this for a path it can't use, and info then stays null.
                e.printStackTrace();
            }
            // Released whether reading worked or not.
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return info;
        }

        private String tag(MediaMetadataRetriever retriever, int key) {
            String value = retriever.extractMetadata(key);
            // Missing tags become empty strings, never null.
            return value != null ? value : "";
        }

        @Override
        protected void onPostExecute(TrackInfo info) {
            // Runs back on the main thread, where a null result means the file couldn't be read.
            if (info != null) {
                new AudioItemTrackInfoCallback(Audioplayer_1616851038_48d1c6aa14.this, item).onTrackInfo(info);
            } else {
                new ToastNotFoundRunnable(Audioplayer_1616851038_48d1c6aa14.this).run();
            }
        }
    }

    private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Empty until the playlist broadcast replaces it, so the list first shows no rows.
         */
        List<AudioItem> tracks = Collections.emptyList();

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // ViewHolder is abstract, hence the empty subclass. The root of simple_list_item_1 is
            // a TextView, which the cast in onBindViewHolder relies on.
            return new RecyclerView.ViewHolder(getLayoutInflater().inflate(
                android.R.layout.simple_list_item_1, parent, false)) { };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final AudioItem item = tracks.get(position);
            ((TextView) holder.itemView).setText(item.title);
            // Listeners are set on every bind, so a recycled row always acts on the item now at
            // its position.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onTrackTapped(item);
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    onTrackLongTapped(item);
                    // Returning true consumes the long tap, so no click follows it.
                    return true;
                }
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }
}
