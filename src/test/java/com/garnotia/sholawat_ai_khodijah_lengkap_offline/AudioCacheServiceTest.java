/*
 * Robolectric tests of AudioCacheService, driven through its methods and started-service actions,
 * with an AudioServer answering the downloads. Every broadcast of the cache's own actions is
 * recorded in seen as a short string, so each test asserts on which results appeared;
 * FileDownloader's PROGRESS is captured separately where needed. Each request is followed by
 * host.settle before asserting, and useCache clears seen so only events after the switch count.
 */
package com.garnotia.sholawat_ai_khodijah_lengkap_offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String P = "com.example.sholawat_ai_khodijah_lengkap_offline.";
    /**
     * The cache's broadcasts, as "RESULT" plus the key, file name or message and the status.
     */
    private final List<String> seen = new ArrayList<>();
    private Host host;
    private Application app;
    private AudioCacheService cache;
    private AudioServer server;

    @Before
    public void setUp() throws Exception {
        // Each test gets a fresh host, service and server, so seen and the cache files start out
        // empty.
        host = new Host(AudioCacheService.class);
        app = host.app;
        cache = host.service(AudioCacheService.class);
        server = new AudioServer();
        IntentFilter filter = new IntentFilter();
        // Registers one filter for all the cache results the tests look for; PROGRESS and the
        // loader and saver broadcasts are not in it.
        for (String result : "ALREADY_IN_CACHE DOWNLOADING DOWNLOADED DELETED STATUS_CHANGE SAVED LOADED ERROR".split(" ")) {
            filter.addAction(P + "AudioCache.broadcast." + result);
        }
        receive(filter, intent -> {
            // Keeps the text after the last dot, so "...AudioCache.broadcast.STATUS_CHANGE"
            // becomes "STATUS_CHANGE"; extras follow in fixed order, giving for example
            // "STATUS_CHANGE key QUEUED".
            String entry = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
            for (String extra : new String[] {"FROM_URI", "FILENAME", "FILE", "STATUS"}) {
                if (intent.hasExtra(P + "extra." + extra)) {
                    entry += " " + intent.getStringExtra(P + "extra." + extra);
                }
            }
            seen.add(entry);
        });
    }

    @After
    public void tearDown() {
        server.close();
    }

    private void receive(IntentFilter filter, java.util.function.Consumer<Intent> receiver) {
        // The broadcasts carry CATEGORY_DEFAULT, and an intent with a category the filter lacks
        // does not match, so every filter here adds it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                receiver.accept(intent);
            }
        }, filter);
    }

    private void useCache(String fileName) {
        cache.setCurrentCache(fileName);
        host.settle();
        // Dropping the events from the switch itself lets later assertions compare seen exactly.
        seen.clear();
    }

    private void send(String action, String fileName) {
        app.startService(new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
            .putExtra(P + "extra.FILENAME", fileName));
        host.settle();
    }

    @Test
    public void downloadLandsInTheCacheAndIsSaved() throws Exception {
        useCache("a.cache");
        String url = server.url("/tone.wav");
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> progress = new ArrayList<>();
        // Snapshots the download notification at each PROGRESS; as FileDownloader broadcasts on
        // the first chunk, progress.get(0) exists for any non-empty body.
        receive(new IntentFilter(P + "FileDownloader.broadcast.PROGRESS"),
            intent -> progress.add(shadowOf(notifications).getNotification(R.id.audio_download_notification)));

        assertTrue(cache.enqueueDownload(url, false, false, null));
        host.settle();

        // The saved file must hold exactly the bytes the server sent.
        assertArrayEquals(AudioServer.AUDIO, Files.readAllBytes(Paths.get(cache.getFilePath(url))));
        assertTrue(cache.isCached(url));
        assertTrue(seen.containsAll(Arrays.asList("DOWNLOADING " + url, "DOWNLOADED " + url, "SAVED a.cache")));
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertTrue(AudioCacheMap.read(app, "a.cache").isCached(url));
        // The notification's maximum must equal the body length, which comes from TOTAL_BYTES.
        assertEquals(AudioServer.AUDIO.length, progress.get(0).extras.getInt(Notification.EXTRA_PROGRESS_MAX));

        cache.download(url);
        // Requesting the same URL again must answer ALREADY_IN_CACHE instead of downloading;
        // another URL then downloads and is saved to the same file.
        host.settle();
        assertTrue(seen.contains("ALREADY_IN_CACHE " + url));
        String other = server.url("/other.wav");
        cache.download(other);
        host.settle();
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertTrue(AudioCacheMap.read(app, "a.cache").isCached(other));
    }

    @Test
    public void htmlResponseEndsInError() {
        useCache("a.cache");
        String url = server.url("/page.html");
        cache.download(url);
        host.settle();
        // The server serves this page as text/html, which the cache lists as unacceptable, so
        // FileDownloader's message comes back as the ERROR entry.
        assertTrue(seen.contains("ERROR Unacceptable content type text/html"));
        assertEquals(CacheItem.Status.ERROR, cache.getItem(url).status);
        assertFalse(cache.isCached(url));
    }

    @Test
    public void cancelStopsARunningDownload() {
        useCache("a.cache");
        String url = server.url("/slow.wav");
        cache.download(url);
        // Waits only until the download is running, so the cancel below hits a download in flight.
        host.settle(() -> seen.contains("DOWNLOADING " + url));
        cache.cancelDownload(url);
        // Waits until the CANCEL start has been taken off the started-service queue, so the URL is
        // marked before the slow body is let go.
        host.settle(() -> shadowOf(app).peekNextStartedService() == null);
        // Only now is the held response released, so the loop reads on, sees the mark and ends
        // CANCELLED with the file deleted.
        server.release.countDown();
        host.settle();
        assertTrue(seen.contains("STATUS_CHANGE " + url + " CANCELLED"));
        assertEquals(CacheItem.Status.CANCELLED, cache.getItem(url).status);
        assertFalse(new File(cache.getFilePath(url)).exists());
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        useCache("a.cache");
        String url = server.url("/tone.wav");
        cache.download(url);
        host.settle();
        String path = cache.getFilePath(url);
        assertTrue(cache.deleteItem(url));
        host.settle();
        assertFalse(new File(path).exists());
        assertTrue(seen.contains("DELETED " + url));
        assertFalse(cache.isCached(url));
    }

    @Test
    public void savedCacheFileLoadsBack() throws Exception {
        useCache("a.cache");
        // Only the file saved at this point holds "key" as downloaded; the in-memory item is
        // changed afterwards.
        cache.setItemDownloaded("key", true);
        send("SAVE_CACHE", "a.cache");
        cache.setItemDownloaded("key", false);
        // An empty FILENAME loads the current cache file, so the result names a.cache.
        send("LOAD_CACHE", "");
        assertTrue(seen.containsAll(Arrays.asList("SAVED a.cache", "LOADED a.cache")));
        assertTrue(AudioCacheMap.read(app, "a.cache").isCached("key"));
        // The current, newer state wins over the file loaded back
        assertFalse(cache.isCached("key"));

        seen.clear();
        send("LOAD_CACHE", "missing.cache");
        // Exactly one entry is expected for a missing file: an ERROR whose single matching extra
        // is present and empty.
        assertEquals(Arrays.asList("ERROR "), seen);
    }

    @Test
    public void switchingSavesTheFirstFileAndMergingDeletesTheOlder() throws Exception {
        // b.cache is written straight to disk, with "both" downloaded there, before the service
        // knows it.
        AudioCacheMap second = new AudioCacheMap(10, null);
        second.setDownloaded("second", true);
        second.setDownloaded("both", true);
        second.write(app, "b.cache");
        useCache("a.cache");
        cache.setItemDownloaded("first", true);
        // In a.cache "both" only has status ERROR, not downloaded, so the merge below must keep
        // b's downloaded entry.
        cache.setItemStatus("both", CacheItem.Status.ERROR);

        cache.setCurrentCache("b.cache");
        host.settle();
        assertTrue(seen.containsAll(Arrays.asList("SAVED a.cache", "LOADED b.cache")));
        assertTrue(cache.isCached("second"));
        // Switching replaces the items: a's "first" is not visible while b is current.
        assertFalse(cache.isCached("first"));

        cache.mergeAndDelete("a.cache");
        host.settle();
        assertTrue(cache.isCached("first") && cache.isCached("second"));
        // After merging, downloaded items of both files are cached, and the older file is removed
        // from disk.
        assertTrue(cache.isCached("both"));
        assertFalse(app.getFileStreamPath("a.cache").exists());
        cache.mergeAndDelete("a.cache");
        // Merging a file that no longer exists must start no service.
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedInThatFile() {
        useCache("a.cache");
        String url = server.url("/tone.wav");
        cache.download(url);
        // The switch happens while the download is still in flight; its DOWNLOADED is expected in
        // a.cache, not in the current b.cache.
        cache.setCurrentCache("b.cache");
        host.settle();
        assertTrue(seen.contains("DOWNLOADED " + url));
        assertFalse(cache.isCached(url));

        AudioCacheService.registerMap("a.cache", null);
        // After the switch back the URL must show as cached, so the result was written to a.cache.
        cache.setCurrentCache("a.cache");
        host.settle();
        assertTrue(cache.isCached(url));

        // A download of the file before that fails, or is cancelled, still ends the foreground
        cache.download(server.url("/page.html"));
        // A failed download and a cancelled one, each followed by a switch away from its file,
        // must still leave the service out of the foreground.
        cache.setCurrentCache("b.cache");
        host.settle();
        assertTrue(shadowOf(cache).isForegroundStopped());
        String slow = server.url("/slow.wav");
        cache.download(slow);
        host.settle(() -> seen.contains("DOWNLOADING " + slow));
        cache.cancelDownload(slow);
        cache.setCurrentCache("a.cache");
        host.settle(() -> shadowOf(app).peekNextStartedService() == null);
        server.release.countDown();
        host.settle();
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void itemsOfTheCacheWithoutAFileStayWhenItGetsOne() {
        cache.setItemDownloaded("early", true);
        useCache("a.cache");
        // An item set before any cache file was chosen must survive the first switch.
        assertTrue(cache.isCached("early"));
    }

    @Test
    public void statusChangeIsBroadcast() {
        useCache("a.cache");
        cache.setItemStatus("key", CacheItem.Status.QUEUED);
        host.settle();
        assertEquals(Arrays.asList("STATUS_CHANGE key QUEUED"), seen);
    }

    @Test
    public void fullMapDropsItsEldestItemAndFile() {
        useCache("a.cache");
        String url = server.url("/tone.wav");
        cache.download(url);
        host.settle();
        String path = cache.getFilePath(url);
        // Adding defaultCapacity new keys pushes out the oldest entry, the downloaded URL, whose
        // file must then be deleted with a DELETED broadcast.
        for (int i = 0; i < AudioCacheService.defaultCapacity(); i++) {
            cache.setItemStatus("key" + i, CacheItem.Status.READY);
        }
        host.settle();
        assertFalse(new File(path).exists());
        assertTrue(seen.contains("DELETED " + url));
        assertFalse(cache.isCached(url));
    }

    @Test
    public void resultsForOtherFilesAreIgnored() {
        useCache("a.cache");
        // Loader and saver results naming a file other than the current one must produce no cache
        // broadcast at all.
        for (String result : new String[] {"AudioCacheLoader.broadcast.LOADED", "AudioCacheLoader.broadcast.ERROR",
                "AudioCacheSaver.broadcast.SAVED", "AudioCacheSaver.broadcast.ERROR"}) {
            LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(P + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(P + "extra.FILENAME", "other.cache"));
        }
        host.settle();
        assertTrue(seen.isEmpty());
    }

    @Test
    public void requestsThatCannotStartADownloadStartNothing() {
        useCache("a.cache");
        String url = server.url("/tone.wav");
        cache.download(url);
        // Clearing the queue first means any start seen afterwards comes from the calls below.
        shadowOf(app).clearStartedServices();
        // A second request for a URL already queued reports true but must start nothing.
        assertTrue(cache.download(url));
        cache.cancelDownload("never-queued");
        assertFalse(cache.deleteItem("never-cached"));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // With storage removed the request is refused, and neither it, the unknown cancel nor the
        // unknown delete may start a service.
        assertFalse(cache.download(server.url("/other.wav")));
        assertNull(shadowOf(app).peekNextStartedService());
    }
}
