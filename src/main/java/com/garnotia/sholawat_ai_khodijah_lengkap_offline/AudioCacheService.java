/*
 * Keeps one in-memory AudioCacheMap as the current cache of downloaded audio items and coordinates
 * separate worker services (AudioCacheLoader, AudioCacheSaver, FileDownloader, AudioCacheUpdater)
 * by starting them with intents and reacting to the local broadcasts they send back. Callers reach
 * the public methods through the binder or send actions to onStartCommand to download, cancel or
 * delete items and to load or save cache files. Download results arrive in FileDownloaderReceiver,
 * which updates the item's status, re-broadcasts the outcome to the app and drops the foreground
 * notification once activeDownloadCount falls back to zero. A map is put in the static name-keyed
 * registry before the saver or loader is started for that name, and mergeLoadedCache reads a
 * loaded map back through getMap. loadingFileName and pendingSaveFileName stop a second load or
 * save of the same name while one is running, and lastChangeTime against lastSavedTime decides
 * whether saveIfChanged writes anything.
 */
package com.garnotia.sholawat_ai_khodijah_lengkap_offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Besides the started-service actions in onStartCommand, onBind returns a LocalBinder around this
 * instance, so bound callers use the public methods directly; all mutable state lives in the
 * fields below and is changed from those methods and from the four receivers' onReceive callbacks.
 */
public class AudioCacheService extends Service implements AudioCacheController {

    /**
     * Capacity given to each AudioCacheMap this service constructs itself: in the field
     * initializer, in switchToCache and in onCreate.
     */
    static int defaultCapacity() {
        return 1024;
    }

    /**
     * Handles AudioCacheLoader results in two modes, chosen by the MERGE_AND_DELETE extra: a
     * normal load started by loadCache, where the file becomes the current cache, or a background
     * load started by mergeAndDelete, whose items are folded into the current cache before the
     * file is removed.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.sholawat_ai_khodijah_lengkap_offline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String file = intent.getStringExtra("com.example.sholawat_ai_khodijah_lengkap_offline.extra.FILENAME");
                if (file != null && file.length() > 0) {
                    // The extra is absent for loads started by loadCache, so keepCache is true in
                    // that case and false only for mergeAndDelete loads.
                    boolean keepCache = !intent.getBooleanExtra("com.example.sholawat_ai_khodijah_lengkap_offline.extra.MERGE_AND_DELETE", false);
                    if (keepCache) {
                        // A LOADED result for a name that is no longer current, because the caller
                        // switched caches while it was loading, changes nothing and sends no
                        // broadcast.
                        if (file.equals(currentFileName)) {
                            // Make it the current cache, merging in the items of the previous map
                            switchToCache(file, true);
                            // The queued name has just been satisfied by this load, so it must not
                            // be loaded a second time after the next save completes.
                            if (file.equals(queuedFileName)) {
                                queuedFileName = "";
                            }
                            // Stamping a change time makes hasUnsavedChanges true, so the merged
                            // contents get written by the next saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(file);
                            loadingFileName = "";
                        }
                    } else {
                        // Background load to merge into current map and then delete cache file
                        if (mergeLoadedCache(file)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(file);
                        }
                    }
                }
            } else if ("com.example.sholawat_ai_khodijah_lengkap_offline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.example.sholawat_ai_khodijah_lengkap_offline.extra.FILENAME");
                // Only a cancel for the load this service is tracking is reported; a stale cancel
                // for an earlier name is dropped.
                if (file != null && file.equals(loadingFileName)) {
                    broadcastCancelled(file);
                    loadingFileName = "";
                }
            } else if ("com.example.sholawat_ai_khodijah_lengkap_offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String file = intent.getStringExtra("com.example.sholawat_ai_khodijah_lengkap_offline.extra.FILENAME");
                // Both modes share the FILE_NOT_FOUND action; the MERGE_AND_DELETE extra decides
                // whether the app is told or the name is silently flagged.
                boolean keepCache = !intent.getBooleanExtra("com.example.sholawat_ai_khodijah_lengkap_offline.extra.MERGE_AND_DELETE", false);
                if (keepCache) {
                    if (file != null && file.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                } else {
                    // A file missing during a merge is flagged in preferences, so mergeAndDelete
                    // will not start a load for it again.
                    markNotFound(AudioCacheService.this, file);
                }
            } else if ("com.example.sholawat_ai_khodijah_lengkap_offline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.example.sholawat_ai_khodijah_lengkap_offline.extra.FILENAME");
                boolean keepCache = !intent.getBooleanExtra("com.example.sholawat_ai_khodijah_lengkap_offline.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads leave no trace here: the file keeps no notfound flag, so
                // a later mergeAndDelete call for it still starts a load.
                if (keepCache) {
                    if (file != null && file.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results; each of the three outcomes clears pendingSaveFileName and
     * then starts any load waiting in queuedFileName, but only SAVED moves lastSavedTime forward.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.sholawat_ai_khodijah_lengkap_offline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String file = intent.getStringExtra("com.example.sholawat_ai_khodijah_lengkap_offline.extra.FILENAME");
                if (file != null) {
                    // Results for a name other than the save in flight are ignored, so they cannot
                    // clear the pending marker of a newer save.
                    if (file.equals(pendingSaveFileName)) {
                        // Example: a change stamped at time 1000 and a save finishing at 1500 give
                        // 1000 > 1500 false, so hasUnsavedChanges stays false until statusCallback
                        // or a load stamps a later change.
                        lastSavedTime = System.currentTimeMillis();
                        broadcastSaved(file);
                        pendingSaveFileName = "";
                        // The load is started only now, after the save of the previous cache
                        // finished, so loading and saving do not run together.
                        if (queuedFileName != null && queuedFileName.length() > 0) {
                            loadCache(queuedFileName);
                            queuedFileName = "";
                        }
                    }
                }
            } else if ("com.example.sholawat_ai_khodijah_lengkap_offline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.example.sholawat_ai_khodijah_lengkap_offline.extra.FILENAME");
                if (file != null) {
                    if (file.equals(pendingSaveFileName)) {
                        broadcastCancelled(file);
                        pendingSaveFileName = "";
                        if (queuedFileName != null && queuedFileName.length() > 0) {
                            loadCache(queuedFileName);
                            queuedFileName = "";
                        }
                    }
                }
            } else if ("com.example.sholawat_ai_khodijah_lengkap_offline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.example.sholawat_ai_khodijah_lengkap_offline.extra.FILENAME");
                if (file != null) {
                    if (file.equals(pendingSaveFileName)) {
                        broadcastError();
                        pendingSaveFileName = "";
                        if (queuedFileName != null && queuedFileName.length() > 0) {
                            loadCache(queuedFileName);
                            queuedFileName = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results; requestUpdater asks the updater to record a finished
     * download in a cache file that is not current, and this receiver releases the foreground hold
     * for such downloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.sholawat_ai_khodijah_lengkap_offline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.sholawat_ai_khodijah_lengkap_offline.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.example.sholawat_ai_khodijah_lengkap_offline.extra.PATH");
                    // The AUTOPLAY extras reach the updater because requestUpdater copies every
                    // extra of the downloader's DOWNLOADED intent into its request.
                    if (intent.getBooleanExtra("com.example.sholawat_ai_khodijah_lengkap_offline.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.sholawat_ai_khodijah_lengkap_offline.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                // A cancelled PendingIntent throws here; the exception is
                                // swallowed so the download is still counted down and broadcast.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Ignored: the autoplay target is gone
                            }
                        }
                    }
                    // Each pending key is counted down exactly once: when FileDownloaderReceiver
                    // already removed the key in its DOWNLOADED branch, isPending is false here
                    // and only the broadcast goes out; when it did not (the current map lacked the
                    // key), the count is released here.
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                // The set is dropped when it empties; isPending and
                                // addPendingDownload both accept a null set.
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        activeDownloadCount--;
                        // When the last active download ends, the count is clamped at zero,
                        // changes are saved and the foreground notification is removed together
                        // with its icon.
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.example.sholawat_ai_khodijah_lengkap_offline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.sholawat_ai_khodijah_lengkap_offline.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    // A cancel for a tracked key releases its foreground hold without any
                    // broadcast to the app.
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.example.sholawat_ai_khodijah_lengkap_offline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.sholawat_ai_khodijah_lengkap_offline.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    // An updater error releases the hold the same way as a cancel and also sends
                    // nothing to the app.
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader results; the AUDIO_CACHE_FILENAME extra is the cache name that
     * enqueueDownload or cancelDownload put on the request, so it tells whether the item belongs
     * to the current cache or to one the service has since switched away from.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFile = intent.getStringExtra("com.example.sholawat_ai_khodijah_lengkap_offline.extra.AUDIO_CACHE_FILENAME");
            // Example: a download started while cache "a" was current, followed by
            // setCurrentCache("b"), comes back with "a", so isCurrentFile is false and the item is
            // handled here only if map "b" also holds its key.
            boolean isCurrentFile = cacheFile != null && cacheFile.equals(currentFileName);
            if ("com.example.sholawat_ai_khodijah_lengkap_offline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.sholawat_ai_khodijah_lengkap_offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Items of another cache file are handled only if the current map has them too
                    if (isCurrentFile || currentMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.example.sholawat_ai_khodijah_lengkap_offline.extra.TO_PATH");
                        currentMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        // The key was already added by enqueueDownload; ArraySet ignores the
                        // duplicate, and the add also covers downloads started through other
                        // paths.
                        addPendingDownload(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            } else if ("com.example.sholawat_ai_khodijah_lengkap_offline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.sholawat_ai_khodijah_lengkap_offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || currentMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.example.sholawat_ai_khodijah_lengkap_offline.extra.TO_PATH");
                        // Marked downloaded before the status change, so listeners woken by
                        // DOWNLOADED already see the item as cached.
                        currentMap.setDownloaded(fromUri, true);
                        currentMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra("com.example.sholawat_ai_khodijah_lengkap_offline.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.sholawat_ai_khodijah_lengkap_offline.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Ignored: the autoplay target is gone
                                }
                            }
                        }
                        // Computed before the key is removed below, because the removal would make
                        // isPending false and the foreground hold would never be released.
                        boolean shouldDecrement = isCurrentFile || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (shouldDecrement) {
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // An item of another cache file is recorded in that file by the updater
                    if (!isCurrentFile) {
                        // requestUpdater does nothing when the cache name, key or path is null or
                        // empty, for instance when the result carried no AUDIO_CACHE_FILENAME
                        // extra.
                        String targetPath = intent.getStringExtra("com.example.sholawat_ai_khodijah_lengkap_offline.extra.TO_PATH");
                        requestUpdater(cacheFile, fromUri, targetPath, intent);
                    }
                }
            } else if ("com.example.sholawat_ai_khodijah_lengkap_offline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.sholawat_ai_khodijah_lengkap_offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || currentMap.hasItem(fromUri)) {
                        // Missing byte counts default to zero, which shows an empty bar.
                        long downloaded = intent.getLongExtra("com.example.sholawat_ai_khodijah_lengkap_offline.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.example.sholawat_ai_khodijah_lengkap_offline.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.example.sholawat_ai_khodijah_lengkap_offline.extra.TO_PATH");
                        String filename = "";
                        if (toPath != null) {
                            filename = fileNameOf(toPath);
                        }
                        // The shared builder is changed in place, so the last file name and
                        // progress stay on it until enqueueDownload resets the text.
                        Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int)total, (int)downloaded, false)
                                .build();
                        // Posting under the id passed to startForeground replaces the foreground
                        // notification instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.example.sholawat_ai_khodijah_lengkap_offline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.sholawat_ai_khodijah_lengkap_offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // The status is set only when the current map knows the key; the count release
                    // below is decided separately.
                    if (isCurrentFile || currentMap.hasItem(fromUri)) {
                        currentMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    }
                    // A cancel for another cache file's item releases the count only if this
                    // service tracked it as pending, whether or not the current map holds its key.
                    if (isCurrentFile || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.example.sholawat_ai_khodijah_lengkap_offline.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.sholawat_ai_khodijah_lengkap_offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || currentMap.hasItem(fromUri)) {
                        currentMap.setStatus(fromUri, CacheItem.Status.ERROR);
                        String msg = intent.getStringExtra("com.example.sholawat_ai_khodijah_lengkap_offline.extra.ERROR_MESSAGE");
                        if (msg != null && msg.length() > 0) {
                            // The downloader's message is sent in the FILE extra of the ERROR
                            // broadcast, not in ERROR_MESSAGE.
                            broadcastErrorForFile(msg);
                        } else {
                            broadcastError();
                        }
                    }
                    // A download this service started for another cache file is released here,
                    // whether or not the current map holds its key.
                    if (isCurrentFile || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Assigned in onCreate; every broadcast method uses it, so none of them may run before
     * onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Keys whose downloads this service started or saw begin and that have not finished, cancelled
     * or failed yet; null instead of empty.
     */
    private Set<String> pendingDownloads;
    /**
     * One increment per showForeground call, one decrement per finished pending key; reaching zero
     * saves changes and leaves the foreground state.
     */
    private int activeDownloadCount;
    /**
     * Empty means the current map has never been tied to a file; setCurrentCache then carries its
     * items into the first named cache.
     */
    private String currentFileName = "";
    /**
     * Name of a load waiting for the current save to finish; cleared as soon as that name is
     * loaded.
     */
    private String queuedFileName = "";
    /**
     * Name of the save in flight, or empty when none; onCreate sets it to empty.
     */
    private String pendingSaveFileName;
    /**
     * Name of the load in flight, or empty when none; loadCache uses it to skip a second request
     * for the same name.
     */
    private String loadingFileName;

    /**
     * Static, so it outlives any single service instance; created lazily as a ConcurrentHashMap on
     * the first registration.
     */
    private static Map<String, AudioCacheMap> cachesByName;

    /**
     * Wall-clock millis of the last change and the last completed save; hasUnsavedChanges compares
     * the two.
     */
    private long lastChangeTime;
    private long lastSavedTime;

    /**
     * Passing a null map removes the name; an empty or null name is ignored and does not create
     * the registry.
     */
    public static void registerMap(String cacheName, AudioCacheMap map) {
        if (cacheName == null || cacheName.length() <= 0) return;
        if (cachesByName == null) {
            cachesByName = new ConcurrentHashMap<>();
        }
        if (cachesByName != null) {
            if (map != null) {
                cachesByName.put(cacheName, map);
            } else {
                cachesByName.remove(cacheName);
            }
        }
    }

    /**
     * Returns null for an empty name, an unregistered name or before anything has been registered.
     */
    public static AudioCacheMap getMap(String cacheName) {
        if (cacheName == null || cacheName.length() <= 0) return null;
        if (cachesByName != null) {
            return cachesByName.get(cacheName);
        }
        return null;
    }

    /**
     * Attached to every map that becomes current; turns the map's delete outcome into a DELETED
     * broadcast or an ERROR broadcast carrying a message with the path.
     */
    private AudioCacheMap.DeleteListener cacheMapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteResult(String key, String filePath, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, filePath);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    /**
     * The initializer runs before onCreate, so this map has no status listener until onCreate
     * attaches statusCallback.
     */
    private AudioCacheMap currentMap = new AudioCacheMap(defaultCapacity(), cacheMapListener);

    /**
     * Optional outside listener; when set it hears each status change after the STATUS_CHANGE
     * broadcast.
     */
    private AudioCacheController.StatusListener statusListener;
    /**
     * Installed as statusListener on each map that becomes current; stamping lastChangeTime here
     * is what makes the next saveIfChanged write the change.
     */
    private AudioCacheController.StatusListener statusCallback = new AudioCacheController.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChanged(key, status);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Stores a per-name flag in a private preferences file named after this class; mergeAndDelete
     * reads it to skip names whose file is gone or was already merged.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) return;
        SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + filename, true);
                editor.apply();
            }
        }
    }

    /**
     * Example: "/data/app/files/song.mp3" gives "song.mp3"; a backslash is used only when the path
     * has no '/', and a path with neither separator is returned whole.
     */
    private static String fileNameOf(String filePath) {
        if (filePath == null) {
            return "";
        }
        int slashPos = filePath.lastIndexOf('/');
        if (slashPos < 0) {
            slashPos = filePath.lastIndexOf('\\');
        }
        if (slashPos >= 0) {
            filePath = filePath.substring(slashPos + 1);
        }
        return filePath;
    }

    /**
     * Built once and reused for every download notification; the channel id "audio_cache" matches
     * the channel created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private boolean hasUnsavedChanges() {
        return (lastChangeTime > lastSavedTime);
    }

    /**
     * Saves unconditionally, unlike saveIfChanged; an empty name is dropped by startSave.
     */
    private void saveCache(String fileName) {
        startSave(fileName, currentMap);
    }

    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSave(currentFileName, currentMap);
        }
    }

    /**
     * Does nothing for an empty name or null map, or while a save of the same name is still
     * pending; otherwise the map is registered under the name first, so the saver can find it.
     */
    private void startSave(String fileName, AudioCacheMap map) {
        if (fileName == null || fileName.length() <= 0 || map == null) return;
        if (!fileName.equals(pendingSaveFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerMap(fileName, map);
            intent.putExtra("com.example.sholawat_ai_khodijah_lengkap_offline.extra.FILENAME", fileName);
            pendingSaveFileName = fileName;
            // On Android O and later a service started this way must call startForeground soon
            // after it starts, or the system stops the app.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Requests for the name already loading are skipped; a different name replaces
     * loadingFileName, so results for the older name are then ignored by the loader receiver.
     */
    final void loadCache(String fileName) {
        if (fileName == null || fileName.length() <= 0) return;
        // File load -> if already loading, do nothing
        if (!fileName.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.example.sholawat_ai_khodijah_lengkap_offline.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(intent);
            if (fileName.equals(queuedFileName)) {
                queuedFileName = "";
            }
        }
    }

    /**
     * The name must not be null. The load is started in merge mode, and its result goes to the
     * else branch of AudioCacheLoaderReceiver, which calls mergeLoadedCache.
     */
    public final void mergeAndDelete(String fileName) {
        if (fileName.length() > 0) {
            boolean notFound = false;
            SharedPreferences prefs = getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + fileName, false);
            }
            // The current map is never merged into itself or deleted
            if (!notFound && !fileName.equals(currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.example.sholawat_ai_khodijah_lengkap_offline.extra.FILENAME", fileName);
                intent.putExtra("com.example.sholawat_ai_khodijah_lengkap_offline.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Example: with cache "a" current, setCurrentCache("b") registers and saves "a", then switches
     * to "b" without merging; with no current name, the unsaved items move into "b"; asking for
     * the current name does nothing.
     */
    public final void setCurrentCache(String fileName) {
        if (fileName.length() > 0) {
            if (currentMap != null) {
                if (fileName.equals(currentFileName)) {
                    return;
                }
                if (currentFileName == null || currentFileName.length() <= 0) {
                    // The current cache has no file name: carry its items over into the new one
                    switchToCache(fileName, true);
                    return;
                }
                // Register the current map and save it to its file in the background
                registerMap(currentFileName, currentMap);
                saveCache(currentFileName);
            }
            switchToCache(fileName, false);
        }
    }

    /**
     * The loaded map takes over as the current map after taking in the items of the previous
     * current map; it is then registered under the current name, its own file is deleted and its
     * name flagged.
     */
    private boolean mergeLoadedCache(String fileName) {
        if (fileName == null || fileName.length() <= 0 || fileName.equals(currentFileName)) return false;
        AudioCacheMap loadedMap = getMap(fileName);
        if (loadedMap != null) {
            // Replace the current map
            loadedMap.deleteListener = cacheMapListener;
            loadedMap.statusListener = statusCallback;
            // Only merge from the current map if it's not the loaded map
            if (loadedMap != currentMap && currentMap != null) {
                // Merging the current items into the loaded map keeps entries added since the last
                // save.
                loadedMap.mergeFrom(currentMap);
            }
            currentMap = loadedMap;
            // Registered under the current name so a later save of that name writes the merged
            // map.
            registerMap(currentFileName, currentMap);
            // Delete the file we just loaded
            File toDelete = getFileStreamPath(fileName);
            String path = toDelete.getAbsolutePath();
            if (toDelete.exists()) {
                new DeleteFileTask(new DeleteFileTask.Callback() {
                    @Override
                    public void onResult(boolean success) {
                        // The result is not reported
                    }
                }).execute(path);
            }
            // Flagged whether or not the delete succeeds, so the same file is never merged twice.
            markNotFound(this, fileName);
            // We're done with this map here; make it garbage collectable
            registerMap(fileName, null);
            return true;
        }
        return false;
    }

    /**
     * When no map is registered under the name, a fresh map becomes current right away and a load
     * is started; with shouldMerge it takes in the items of the previous map first. The loader's
     * LOADED result for this name then comes back with shouldMerge set.
     */
    private void switchToCache(String fileName, boolean shouldMerge) {
        AudioCacheMap newMap = getMap(fileName);
        if (newMap == null) {
            AudioCacheMap previousMap = currentMap;
            // Create a new map
            currentMap = new AudioCacheMap(defaultCapacity(), cacheMapListener);
            // Set the status callback for the new map
            currentMap.statusListener = statusCallback;
            if (shouldMerge && previousMap != null) {
                currentMap.mergeFrom(previousMap);
            }
            // Register the map before loading it
            registerMap(fileName, currentMap);
            // Load the cache from file
            loadCache(fileName);
        } else {
            // Set event handlers
            newMap.deleteListener = cacheMapListener;
            newMap.statusListener = statusCallback;
            // The identity check keeps a map from being merged into itself when the registered map
            // is already current.
            if (shouldMerge && currentMap != null && newMap != currentMap) {
                newMap.mergeFrom(currentMap);
            }
            currentMap = newMap;
        }
        // Set last in both branches; the loader receiver compares LOADED results against this
        // name.
        currentFileName = fileName;
    }

    /**
     * Creates the set on first use; adding a key that is already present has no effect.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Runs only when the cache name, key and path are all non-empty.
     */
    private void requestUpdater(String cacheFileName, String key, String path, Intent source) {
        if (cacheFileName != null && !cacheFileName.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
            Intent intent = new Intent("com.example.sholawat_ai_khodijah_lengkap_offline.AudioCacheUpdater.action.SET_DOWNLOADED",
                    null, getApplicationContext(), AudioCacheUpdater.class);
            if (source != null) {
                // Copying the downloader's extras first passes AUTOPLAY and AUTOPLAY_INTENT along;
                // the three puts below then override the same-named extras.
                intent.putExtras(source.getExtras());
            }
            intent.putExtra("com.example.sholawat_ai_khodijah_lengkap_offline.extra.AUDIO_CACHE_FILENAME", cacheFileName);
            intent.putExtra("com.example.sholawat_ai_khodijah_lengkap_offline.extra.KEY", key);
            intent.putExtra("com.example.sholawat_ai_khodijah_lengkap_offline.extra.PATH", path);
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Every broadcast goes through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers
     * registered in this process with a matching filter get it.
     */
    private void broadcastAlreadyInCache(String key, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.example.sholawat_ai_khodijah_lengkap_offline.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.sholawat_ai_khodijah_lengkap_offline.extra.FROM_URI", key);
        intent.putExtra("com.example.sholawat_ai_khodijah_lengkap_offline.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String key, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.example.sholawat_ai_khodijah_lengkap_offline.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.sholawat_ai_khodijah_lengkap_offline.extra.FROM_URI", key);
        intent.putExtra("com.example.sholawat_ai_khodijah_lengkap_offline.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String key, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.example.sholawat_ai_khodijah_lengkap_offline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.sholawat_ai_khodijah_lengkap_offline.extra.FROM_URI", key);
        intent.putExtra("com.example.sholawat_ai_khodijah_lengkap_offline.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.example.sholawat_ai_khodijah_lengkap_offline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.sholawat_ai_khodijah_lengkap_offline.extra.FROM_URI", key);
        intent.putExtra("com.example.sholawat_ai_khodijah_lengkap_offline.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The status goes out as its enum name and the key under the FILE extra, not FROM_URI.
     */
    private void broadcastStatusChanged(String key, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.example.sholawat_ai_khodijah_lengkap_offline.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.sholawat_ai_khodijah_lengkap_offline.extra.STATUS", status.name());
        intent.putExtra("com.example.sholawat_ai_khodijah_lengkap_offline.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.sholawat_ai_khodijah_lengkap_offline.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.sholawat_ai_khodijah_lengkap_offline.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.sholawat_ai_khodijah_lengkap_offline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.sholawat_ai_khodijah_lengkap_offline.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.sholawat_ai_khodijah_lengkap_offline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.sholawat_ai_khodijah_lengkap_offline.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * A general error carries an empty FILE extra, which tells it apart from
     * broadcastErrorMessage, where FILE holds the item key.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.example.sholawat_ai_khodijah_lengkap_offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.sholawat_ai_khodijah_lengkap_offline.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastErrorForFile(String file) {
        Intent intent = new Intent();
        intent.setAction("com.example.sholawat_ai_khodijah_lengkap_offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.sholawat_ai_khodijah_lengkap_offline.extra.FILE", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for failed deletes; ERROR_MESSAGE holds the readable message and FILE the item key.
     */
    final void broadcastErrorMessage(String key, String msg) {
        Intent intent = new Intent();
        intent.setAction("com.example.sholawat_ai_khodijah_lengkap_offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.sholawat_ai_khodijah_lengkap_offline.extra.ERROR_MESSAGE", msg);
        intent.putExtra("com.example.sholawat_ai_khodijah_lengkap_offline.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Each started download adds one to the count; calling startForeground again with the same id
     * only updates the notification.
     */
    private void showForeground(Notification notification) {
        activeDownloadCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    public AudioCacheService() {}

    /**
     * False for a null key or when nothing is pending.
     */
    final boolean isPending(String fromUri) {
        return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
    }

    // Interaction with audio cache map

    public final boolean download(String fromHttp) {
        return enqueueDownload(fromHttp, false, false, null);
    }

    /**
     * This returns true when the key is already pending (with no second foreground increment),
     * when its cached file still exists, or when a download was started. It returns false without
     * a map, for an empty key, or when storage is unavailable. showForeground runs only when a
     * download is started.
     */
    public final boolean enqueueDownload(String fromUri, boolean forceDownload, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(fromUri)) return true;
        if (currentMap != null) {
            if (fromUri != null && fromUri.length() > 0) {
                if (!forceDownload) {
                    if (currentMap.isCached(fromUri)) {
                        String filePath = currentMap.getFilePath(fromUri);
                        // The map can report an item as cached after its file was removed from
                        // disk, so existence is checked before returning early.
                        if (new File(filePath).exists()) {
                            currentMap.setStatus(fromUri, CacheItem.Status.READY);
                            broadcastAlreadyInCache(fromUri, filePath);
                            return true;
                        }
                    }
                }
                // When storage is unavailable nothing changes and the call returns false.
                if (StorageUtils.isStorageAvailable()) {
                    currentMap.setStatus(fromUri, CacheItem.Status.QUEUED);
                    // The result of mkdirs is not checked; the directory has to exist before the
                    // downloader writes into it.
                    new File(currentMap.getDirectory()).mkdirs();
                    String toPath = currentMap.createFilePath(fromUri);
                    // The target path is stored before the download starts, so getFilePath answers
                    // while it runs.
                    currentMap.setFilePath(fromUri, toPath);
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.example.sholawat_ai_khodijah_lengkap_offline.extra.FROM_URI", fromUri);
                    intent.putExtra("com.example.sholawat_ai_khodijah_lengkap_offline.extra.TO_PATH", currentMap.getFilePath(fromUri));
                    intent.putExtra("com.example.sholawat_ai_khodijah_lengkap_offline.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.example.sholawat_ai_khodijah_lengkap_offline.extra.AUTOPLAY", autoplay);
                    // Name of the cache file the item belongs to
                    intent.putExtra("com.example.sholawat_ai_khodijah_lengkap_offline.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    intent.putExtra("com.example.sholawat_ai_khodijah_lengkap_offline.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        intent.putExtra("com.example.sholawat_ai_khodijah_lengkap_offline.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    // OVERWRITE is always false on the downloader request, even when forceDownload
                    // is true.
                    intent.putExtra("com.example.sholawat_ai_khodijah_lengkap_offline.extra.OVERWRITE", false);
                    ArrayList<String> badMimeTypes = new ArrayList<>();
                    // Responses of type text/html are listed as unacceptable, so the downloader
                    // can refuse a page served in place of audio.
                    badMimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.example.sholawat_ai_khodijah_lengkap_offline.extra.UNACCEPTABLE_MIME_TYPES", badMimeTypes);
                    // Stay in the foreground while a download is requested
                    showForeground(getNotificationBuilder().setContentText("").build());
                    startService(intent);
                    // Added after startService; the DOWNLOADING result adds the same key again
                    // with no effect.
                    addPendingDownload(fromUri);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only items in QUEUED or DOWNLOADING state get a cancel request; the outcome comes back as a
     * CANCELLED broadcast to FileDownloaderReceiver.
     */
    public final void cancelDownload(String fromUri) {
        if (currentMap != null && fromUri != null && fromUri.length() > 0) {
            // Only queued or running downloads can be cancelled
            CacheItem.Status status = currentMap.getStatus(fromUri);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent("com.example.sholawat_ai_khodijah_lengkap_offline.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.example.sholawat_ai_khodijah_lengkap_offline.extra.FROM_URI", fromUri);
                intent.putExtra("com.example.sholawat_ai_khodijah_lengkap_offline.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.example.sholawat_ai_khodijah_lengkap_offline.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Returns true for any cached item, even when the path is empty or the delete is still running
     * in the background; false without a map, key, storage or cached entry.
     */
    public final boolean deleteItem(final String fromUri) {
        if (currentMap != null) {
            if (fromUri != null && fromUri.length() > 0) {
                if (StorageUtils.isStorageAvailable()) {
                    if (currentMap.isCached(fromUri)) {
                        final String path = currentMap.getFilePath(fromUri);
                        if (path != null && path.length() > 0) {
                            File toDelete = new File(path);
                            if (toDelete.exists()) {
                                // Delete the file in the background
                                new DeleteFileTask(new DeleteFileTask.Callback() {
                                    @Override
                                    public void onResult(boolean success) {
                                        if (success) {
                                            // The entry stays in the map and is marked not
                                            // downloaded, with status READY, so it can be
                                            // downloaded again.
                                            currentMap.setDownloaded(fromUri, false);
                                            currentMap.setStatus(fromUri, CacheItem.Status.READY);
                                            broadcastDeleted(fromUri, path);
                                        } else {
                                            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                        }
                                    }
                                }).execute(path);
                            } else {
                                // The file is already gone, so the entry is reset at once with no
                                // DELETED broadcast.
                                currentMap.setDownloaded(fromUri, false);
                                currentMap.setStatus(fromUri, CacheItem.Status.READY);
                            }
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * After onDestroy sets currentMap to null this returns CacheItem.empty() instead of failing.
     */
    public final CacheItem getItem(String fromUri) {
        if (currentMap != null) {
            return currentMap.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    /**
     * True once the item's file was downloaded (isCached); an item whose download is queued,
     * failed or was cancelled has no file yet.
     */
    public final boolean isDownloaded(String fromUri) {
        return currentMap != null && currentMap.isCached(fromUri);
    }

    /**
     * Same check as isDownloaded; both are false once onDestroy has cleared the map.
     */
    public final boolean isCached(String fromUri) {
        return currentMap != null && currentMap.isCached(fromUri);
    }

    /**
     * The getters here return an empty string when there is no current map.
     */
    public final String getFilePath(String fromUri) {
        return (currentMap != null) ? currentMap.getFilePath(fromUri) : "";
    }

    public final String getItemKey(String httpUri) {
        return (currentMap != null) ? currentMap.getItemKey(httpUri) : "";
    }

    public final String getCacheDirectory() {
        return (currentMap != null) ? currentMap.getDirectory() : "";
    }

    /**
     * The setters do nothing without a current map, for example after onDestroy.
     */
    public final void setItemProgress(String fromHttp, int progress) {
        if (currentMap != null) {
            currentMap.setProgress(fromHttp, progress);
        }
    }

    public final void setItemStatusAndProgress(String fromHttp, int progress, CacheItem.Status status) {
        if (currentMap != null) {
            currentMap.setProgressAndStatus(fromHttp, progress, status);
        }
    }

    public final void setItemStatus(String fromHttp, CacheItem.Status status) {
        if (currentMap != null) {
            currentMap.setStatus(fromHttp, status);
        }
    }

    public final void setItemDownloaded(String fromHttp, boolean downloaded) {
        if (currentMap != null) {
            currentMap.setDownloaded(fromHttp, downloaded);
        }
    }

    // Overrides events

    @Override
    public IBinder onBind(Intent intent) {
        // A new LocalBinder is made for each bind.
        return new LocalBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again.
        return true;
    }

    @Override
    public void onCreate() {
        // Always call the superclass
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // On Android O and later the channel must exist before any notification is posted on it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance and the disabled lights, vibration and badge keep the progress
            // notification quiet.
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // We always have a cache map
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
            // Also replaces the AudioCacheMap.EMPTY sentinel, so the service always starts with a
            // writable map.
            currentMap = new AudioCacheMap(defaultCapacity(), cacheMapListener);
        }
        // Attached here because the field initializer could not reference statusCallback safely
        // before construction finished.
        currentMap.statusListener = statusCallback;
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.sholawat_ai_khodijah_lengkap_offline.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.sholawat_ai_khodijah_lengkap_offline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.sholawat_ai_khodijah_lengkap_offline.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.sholawat_ai_khodijah_lengkap_offline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.sholawat_ai_khodijah_lengkap_offline.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.sholawat_ai_khodijah_lengkap_offline.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.sholawat_ai_khodijah_lengkap_offline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.sholawat_ai_khodijah_lengkap_offline.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Starts with no save in flight.
                pendingSaveFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.sholawat_ai_khodijah_lengkap_offline.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.sholawat_ai_khodijah_lengkap_offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.sholawat_ai_khodijah_lengkap_offline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.sholawat_ai_khodijah_lengkap_offline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Starts with no load in flight.
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.sholawat_ai_khodijah_lengkap_offline.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.sholawat_ai_khodijah_lengkap_offline.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.sholawat_ai_khodijah_lengkap_offline.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onLowMemory() {
        // Always call the superclass method first
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent and its action must not be null; a restart with a null intent does not happen
        // because this returns START_NOT_STICKY.
        String action = intent.getAction();
        if (action.equals("com.example.sholawat_ai_khodijah_lengkap_offline.AudioCache.action.START")) {
            // Nothing to do; onCreate() already prepared the map
        } else if (action.equals("com.example.sholawat_ai_khodijah_lengkap_offline.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.example.sholawat_ai_khodijah_lengkap_offline.extra.FILENAME");
            // With no name in the extra and no current name, fileName stays null or empty and
            // startSave ignores it.
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.example.sholawat_ai_khodijah_lengkap_offline.extra.ONLY_IF_CHANGED", false);
            // Example: ONLY_IF_CHANGED true with lastChangeTime 1000 and lastSavedTime 1500 skips
            // the save; without the flag the save runs regardless.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(fileName);
            }
        } else if (action.equals("com.example.sholawat_ai_khodijah_lengkap_offline.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.example.sholawat_ai_khodijah_lengkap_offline.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                // Without a file name, use the current one if any
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            // With no name in the extra and no current name, loadCache returns at once.
            loadCache(fileName);
        } else if (action.equals("com.example.sholawat_ai_khodijah_lengkap_offline.AudioCache.action.SET_ITEM")) {
            // Not handled here
        } else if (action.equals("com.example.sholawat_ai_khodijah_lengkap_offline.AudioCache.action.DOWNLOAD")) {
            // OVERWRITE maps to forceDownload, which skips the already-cached check in
            // enqueueDownload.
            enqueueDownload(intent.getStringExtra("com.example.sholawat_ai_khodijah_lengkap_offline.extra.FROM_URI"),
                    intent.getBooleanExtra("com.example.sholawat_ai_khodijah_lengkap_offline.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.example.sholawat_ai_khodijah_lengkap_offline.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.example.sholawat_ai_khodijah_lengkap_offline.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.example.sholawat_ai_khodijah_lengkap_offline.AudioCache.action.DELETE")) {
            deleteItem(intent.getStringExtra("com.example.sholawat_ai_khodijah_lengkap_offline.extra.FROM_URI"));
        }
        // START_NOT_STICKY: the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Always call the superclass method first
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so broadcasts arriving during teardown cannot touch
        // fields that are being cleared.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run before currentMap is cleared, since saveIfChanged passes currentMap to
        // startSave.
        saveIfChanged();
        // The map can still be held in the static registry, so its listeners are detached to stop
        // it from calling into this destroyed service.
        if (currentMap != null) {
            currentMap.statusListener = null;
            currentMap.deleteListener = null;
        }
        currentMap = null;
        // Always call the superclass method last
        super.onDestroy();
    }
}
