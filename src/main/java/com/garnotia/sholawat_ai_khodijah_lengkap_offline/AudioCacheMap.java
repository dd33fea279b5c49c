/*
 * Keeps one cache's items in a LinkedHashMap bounded by the capacity given at construction.
 * Setters go through obtain, which adds a missing item, while getters never add one. mergeFrom
 * copies another map in, and read and write turn a map into a tab-separated app file and back.
 * Eviction runs inside put, so the eldest file is deleted on whichever thread adds an item, while
 * that thread holds the map's lock.
 */
package com.garnotia.sholawat_ai_khodijah_lengkap_offline;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The download cache's items, keyed by their URL, in the order they were added. It holds at most
 * capacity items: adding one more drops the eldest and deletes its file. The service, the loader,
 * the saver and the updater share one map across threads, so every method is synchronized.
 */
final class AudioCacheMap {
    interface DeleteListener {
        void onDeleteResult(String key, String filePath, boolean deleted);
    }

    /**
     * Stands for "no map"; it holds nothing.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Read at each eviction rather than captured, so a listener set after construction is still
     * told.
     */
    public DeleteListener deleteListener;
    public AudioCacheController.StatusListener statusListener;

    private final Map<String, CacheItem> items;

    AudioCacheMap(final int capacity, DeleteListener listener) {
        deleteListener = listener;
        items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after every put, and the order is insertion order. With capacity 3, a
                // fourth new key makes the size 4 and drops the key added first, while putting an
                // existing key again keeps its place.
                if (size() <= capacity) {
                    return false;
                }
                String path = eldest.getValue().filePath;
                File file = new File(path);
                // An entry with an empty path or a missing file is dropped with no delete and no
                // report. A failed delete still drops the entry and reports false.
                if (path.length() > 0 && file.exists()) {
                    boolean deleted = file.delete();
                    if (deleteListener != null) {
                        deleteListener.onDeleteResult(eldest.getKey(), path, deleted);
                    }
                }
                return true;
            }
        };
    }

    synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /**
     * True once the item's file was downloaded.
     */
    synchronized boolean isCached(String key) {
        return getItem(key).downloaded;
    }

    /**
     * The item for key, or an empty one that is not in the map.
     */
    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Changes made to the returned empty item never reach the map, so callers must change
        // items through the setters, which go through obtain.
        return item != null ? item : CacheItem.empty();
    }

    synchronized CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    /**
     * Adds the item when the map lacks it. The status listener hears of every change.
     */
    void setStatus(String key, CacheItem.Status status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(key);
            // Compared and set under the lock, but the listener is called after the lock is
            // released, so it can call back into the map.
            changed = item.status != status;
            item.status = status;
        }
        AudioCacheController.StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    synchronized void setDownloaded(String key, boolean downloaded) {
        obtain(key).downloaded = downloaded;
    }

    synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    synchronized String getFilePath(String key) {
        return getItem(key).filePath;
    }

    synchronized void setFilePath(String key, String filePath) {
        obtain(key).filePath = filePath;
    }

    /**
     * A path in getDirectory() named after the URL's last segment, behind the URL's hash so that
     * two URLs with the same file name get two files. Example: "http://host/a/tone.wav?x=1" gives
     * ".../2f1c0b7e-tone.wav".
     */
    String createFilePath(String url) {
        // Cuts everything from the first ? or #, keeps what follows the last slash, and turns
        // every other character into an underscore. For example, a URL ending in "/a/my
        // song.mp3?v=2" gives "my_song.mp3".
        String name = url.replaceFirst("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return getDirectory() + "/" + Integer.toHexString(url.hashCode()) + "-" + name;
    }

    /**
     * The app's own folder on external storage, which the app may write without a permission.
     */
    String getDirectory() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/"
            + AudioCacheMap.class.getPackage().getName() + "/files/audio";
    }

    /**
     * The key under which the map holds the URL's item, or "" when it holds none.
     */
    synchronized String getItemKey(String httpUri) {
        return items.containsKey(httpUri) ? httpUri : "";
    }

    /**
     * Adds the items of other; where both maps hold a key, the item of other wins.
     */
    void mergeFrom(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            // Copies other's entries under other's lock and then takes this map's lock, so the two
            // locks are never held at once. The CacheItem objects are shared by both maps, not
            // copied.
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                // A new key goes to the end and may evict this map's eldest item and delete its
                // file. An existing key keeps its place but takes other's item.
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Reads the app file written by write. Throws FileNotFoundException when there is none.
     */
    static AudioCacheMap read(Context context, String fileName) throws IOException {
        // This map has no delete listener. Lines beyond the default capacity evict the earliest
        // items as they are read and delete their files, with nobody told.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.openFileInput(fileName), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // A limit of 5 keeps any tabs in the key inside the last field, while the path
                // before it must hold none. For example: DOWNLOADED, true, 100, a path, then the
                // URL.
                String[] fields = line.split("\t", 5);
                if (fields.length < 5) {
                    throw new IOException("Bad cache line in " + fileName + ": " + line);
                }
                CacheItem item = map.obtain(fields[4]);
                item.status = CacheItem.Status.valueOf(fields[0]);
                item.downloaded = Boolean.parseBoolean(fields[1]);
                item.progress = Integer.parseInt(fields[2]);
                item.filePath = fields[3];
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("Bad cache file " + fileName, e);
        }
        return map;
    }

    /**
     * Writes one line per item, in order: status, downloaded, progress, file path and key,
     * separated by tabs.
     */
    synchronized void write(Context context, String fileName) throws IOException {
        // MODE_PRIVATE replaces the file. The map's lock is held for the whole write, so setters
        // on other threads wait until it ends.
        try (Writer writer = new OutputStreamWriter(
                context.openFileOutput(fileName, Context.MODE_PRIVATE), StandardCharsets.UTF_8)) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                writer.write(item.status.name() + "\t" + item.downloaded + "\t" + item.progress
                    + "\t" + item.filePath + "\t" + entry.getKey() + "\n");
            }
        }
    }
}
