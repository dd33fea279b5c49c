/*
 * Holds a playlist's six string fields and ordered tracks, plus two helpers that produce one.
 * PlaylistLoader moves a playlist to and from an app-private properties file: open must succeed
 * before read, and write stores the playlist given to its constructor. PlaylistExpander builds a
 * new playlist from parallel arrays and fills in the template fields at build. Both helpers keep a
 * volatile state that another thread can set to cancelled; their loops poll it per track, and a
 * synchronized final step turns a cancelled run into a null result instead of DONE.
 */
package com.garnotia.sholawat_ai_khodijah_lengkap_offline;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * A playlist: its own fields and its tracks.
 */
final class Playlist {
    String id;
    String name;
    String type;
    String options;
    String mode;
    String state;
    final List<AudioItem> tracks = new ArrayList<>();

    /**
     * Reads a playlist from an app file, or writes one to it, as a properties file: the six fields
     * under their names, "tracks" with the track count, and each track's fields as
     * "track.N.title", "track.N.url", "track.N.description" and "track.N.type".
     */
    static final class PlaylistLoader {
        enum LoaderState {
            IDLE,
            READING,
            WRITING,
            DONE,
            FAILED,
            CANCELLED
        }

        /**
         * Volatile so a CANCELLED written from another thread is seen by a running read loop
         * without locking.
         */
        volatile LoaderState state = LoaderState.IDLE;
        /**
         * The file's last-modified time, set by open.
         */
        long lastModified;
        private final Playlist playlist;
        private String filename;

        PlaylistLoader() {
            this(null);
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Finds the app file and takes its age; read then reads it.
         */
        void open(Context context, String filename) throws FileNotFoundException {
            // getFileStreamPath resolves the name inside the app's private files directory, the
            // same place openFileInput and openFileOutput use.
            File file = context.getFileStreamPath(filename);
            if (!file.exists()) {
                state = LoaderState.FAILED;
                throw new FileNotFoundException(file.getPath());
            }
            // filename is stored only when the file exists, so read must follow a successful open;
            // otherwise read uses the earlier name or null.
            this.filename = filename;
            lastModified = file.lastModified();
            state = LoaderState.READING;
        }

        /**
         * Returns null when the load was cancelled before it ended.
         */
        Playlist read(Context context) throws IOException {
            Properties properties = new Properties();
            try (InputStream in = context.openFileInput(filename)) {
                properties.load(in);
                Playlist p = new Playlist();
                p.id = properties.getProperty("id");
                p.name = properties.getProperty("name");
                p.type = properties.getProperty("type");
                p.options = properties.getProperty("options");
                p.mode = properties.getProperty("mode");
                p.state = properties.getProperty("state");
                // A missing count means no tracks; a non-numeric one throws NumberFormatException,
                // an IllegalArgumentException, which the catch below turns into an IOException
                // with state FAILED.
                int count = Integer.parseInt(properties.getProperty("tracks", "0"));
                for (int i = 0; i < count && !isCancelled(); i++) {
                    String prefix = "track." + i + ".";
                    // A track key absent from the file gives null for that field, matching how put
                    // leaves nulls out on write.
                    p.tracks.add(new AudioItem(properties.getProperty(prefix + "title"),
                        properties.getProperty(prefix + "url"),
                        properties.getProperty(prefix + "description"),
                        properties.getProperty(prefix + "type")));
                }
                // If state turned CANCELLED during the loop, the partly filled playlist is dropped
                // and null returned; otherwise state ends DONE.
                return finish() ? p : null;
            } catch (IOException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
                // Properties.load also throws IllegalArgumentException on a malformed Unicode
                // escape; either kind leaves state FAILED and reaches the caller as an
                // IOException, wrapping the original when needed.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        void write(Context context, String filename) throws IOException {
            // Requires a loader built with a playlist; the no-argument constructor leaves playlist
            // null, and this method then throws NullPointerException before any file is opened.
            state = LoaderState.WRITING;
            Properties properties = new Properties();
            put(properties, "id", playlist.id);
            put(properties, "name", playlist.name);
            put(properties, "type", playlist.type);
            put(properties, "options", playlist.options);
            put(properties, "mode", playlist.mode);
            put(properties, "state", playlist.state);
            // The count is stored even when it is 0, and track indexes run from 0 to count-1,
            // which is exactly what read iterates.
            properties.setProperty("tracks", String.valueOf(playlist.tracks.size()));
            for (int i = 0; i < playlist.tracks.size(); i++) {
                AudioItem track = playlist.tracks.get(i);
                String prefix = "track." + i + ".";
                put(properties, prefix + "title", track.title);
                put(properties, prefix + "url", track.url);
                put(properties, prefix + "description", track.description);
                put(properties, prefix + "type", track.type);
            }
            // MODE_PRIVATE replaces any existing file of the same name rather than appending.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                properties.store(out, null);
                // finish's result is ignored here: if the loader was cancelled while writing, the
                // file is still fully stored but state stays CANCELLED.
                finish();
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        /**
         * Ends a read or write unless it was cancelled meanwhile; true when it ended.
         */
        private synchronized boolean finish() {
            // The cancel check and the DONE write run together under the loader's lock.
            if (isCancelled()) {
                return false;
            }
            state = LoaderState.DONE;
            return true;
        }

        private static void put(Properties properties, String key, String value) {
            // Properties rejects null values with NullPointerException, so null fields are left
            // out, and read gets them back as null.
            if (value != null) {
                properties.setProperty(key, value);
            }
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        boolean isReading() {
            return state == LoaderState.READING;
        }

        boolean isWriting() {
            return state == LoaderState.WRITING;
        }
    }

    /**
     * Builds a playlist from a template's fields and the tracks given by four parallel arrays.
     */
    static final class PlaylistExpander {
        private enum ExpanderState {
            PENDING,
            RUNNING,
            DONE,
            CANCELLED
        }

        String type;
        String options;
        String mode;
        String state;
        /**
         * One instance per expander, filled by expand and handed out by build; calling expand
         * twice appends the second set of tracks.
         */
        private final Playlist playlist = new Playlist();
        private volatile ExpanderState expanderState = ExpanderState.PENDING;

        PlaylistExpander(String id, String name) {
            playlist.id = id;
            playlist.name = name;
        }

        /**
         * Adds one track per index of files, with the title, description and type at that index.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            expanderState = ExpanderState.RUNNING;
            // titles, descriptions and trackTypes must each be at least as long as files, or
            // ArrayIndexOutOfBoundsException ends the call; a cancel stops adding at the next
            // index.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                playlist.tracks.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
            }
            // Returns this so build can be chained right after.
            return this;
        }

        /**
         * Returns null when the expansion was cancelled.
         */
        synchronized Playlist build() {
            // A cancel during expand leaves a partial track list that is never handed out.
            if (isCancelled()) {
                return null;
            }
            expanderState = ExpanderState.DONE;
            // Template fields are read here, not in the constructor, so callers may set them at
            // any time before build.
            playlist.type = type;
            playlist.options = options;
            playlist.mode = mode;
            playlist.state = state;
            return playlist;
        }

        synchronized void cancel() {
            // Once built, the state stays DONE, so a late cancel cannot mark a playlist that was
            // already returned as cancelled.
            if (expanderState != ExpanderState.DONE) {
                expanderState = ExpanderState.CANCELLED;
            }
        }

        boolean isCancelled() {
            return expanderState == ExpanderState.CANCELLED;
        }

        boolean isRunning() {
            return expanderState == ExpanderState.RUNNING;
        }

        boolean isPending() {
            return expanderState == ExpanderState.PENDING;
        }
    }
}
