/*
 * Runs HTTP downloads on the IntentService worker thread, one intent at a time in arrival order,
 * streaming the response body straight into the target file. Each request yields a DOWNLOADING
 * broadcast, throttled PROGRESS broadcasts, and then DOWNLOADED, CANCELLED or ERROR, each carrying
 * the request's extras so receivers can tell which download it is about. Cancelling works through
 * the shared cancelledUris set: onStartCommand marks a URL on the main thread, the read loop polls
 * the set between chunks, and the CANCEL intent's own turn in the queue unmarks it. A cancelled or
 * failed download deletes the target file.
 */
package com.garnotia.sholawat_ai_khodijah_lengkap_offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to the file TO_PATH over HTTP, one request at a time, sending ACCEPT_HEADER
 * as Accept and refusing a response whose type is in UNACCEPTABLE_MIME_TYPES. Broadcasts
 * DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR, each with the request's extras.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.example.sholawat_ai_khodijah_lengkap_offline.";
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = PREFIX + "FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    /**
     * Minimum gap between PROGRESS broadcasts; because lastProgressAt starts at 0 the first chunk
     * always broadcasts, then chunks read 100 ms and 400 ms later send nothing and one read 600 ms
     * later sends the next.
     */
    private static final long PROGRESS_INTERVAL_MILLISECS = 500;

    /**
     * URLs a CANCEL asked to stop. CANCEL is handled in onStartCommand, as the download it stops
     * is running on the worker thread; its queued copy clears the URL again, so it stops only the
     * downloads requested before it.
     */
    private final Set<String> cancelledUris =
        Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Marking here, on the main thread as the intent arrives, rather than in
            // onHandleIntent, lets a loop already running on the worker see the mark at its next
            // chunk.
            cancelledUris.add(intent.getStringExtra(EXTRA_FROM_URI));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // The queued CANCEL only clears the mark, so a download of the same URL requested
            // after it is not stopped.
            cancelledUris.remove(fromUri);
            return;
        }
        // Resolved before the try so the catch can delete the file whatever step fails.
        File file = new File(intent.getStringExtra(PREFIX + "extra.TO_PATH"));
        broadcast("DOWNLOADING", intent);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Any status other than 200, 206 and 204 included, becomes an IOException whose
            // message, such as "HTTP 404 Not Found", is sent as ERROR_MESSAGE.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " "
                    + connection.getResponseMessage());
            }
            // Keeps only the media type: "text/html; charset=UTF-8" becomes "text/html"; with no
            // Content-Type header String.valueOf gives "null", which is matched against the list
            // like any other type.
            String type = String.valueOf(connection.getContentType()).split(";")[0].trim();
            List<String> unacceptable =
                intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(type)) {
                throw new IOException("Unacceptable content type " + type);
            }
            // getContentLength gives -1 when the length is unknown, and that -1 is then what
            // TOTAL_BYTES carries.
            long total = connection.getContentLength();
            long done = 0;
            long lastProgressAt = 0;
            // Checked once before reading, so a download whose CANCEL arrived while it was still
            // queued creates the file, reads nothing and ends CANCELLED.
            boolean cancelled = cancelledUris.contains(fromUri);
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[16 * 1024];
                int count;
                // The cancel flag is tested before each read, so after a cancel is seen no further
                // chunk of up to 16 KiB is written.
                while (!cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    done += count;
                    long now = System.currentTimeMillis();
                    if (now - lastProgressAt >= PROGRESS_INTERVAL_MILLISECS) {
                        lastProgressAt = now;
                        Intent progress = broadcastIntent("PROGRESS", intent);
                        progress.putExtra(PREFIX + "extra.PROGRESS_BYTES", done);
                        progress.putExtra(PREFIX + "extra.TOTAL_BYTES", total);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                    }
                    cancelled = cancelledUris.contains(fromUri);
                }
            }
            // Both streams are already closed by try-with-resources when the file is deleted or
            // reported.
            if (cancelled) {
                file.delete();
                broadcast("CANCELLED", intent);
            } else {
                broadcast("DOWNLOADED", intent);
            }
        } catch (IOException e) {
            // Runs for failures before writing starts too, so whatever file was at TO_PATH is
            // removed then as well.
            file.delete();
            Intent error = broadcastIntent("ERROR", intent);
            error.putExtra(PREFIX + "extra.ERROR_MESSAGE", e.getMessage());
            LocalBroadcastManager.getInstance(this).sendBroadcast(error);
        } finally {
            if (connection != null) {
                // Disconnects after success, cancel and error alike.
                connection.disconnect();
            }
        }
    }

    private Intent broadcastIntent(String result, Intent request) {
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every request extra, FROM_URI and TO_PATH included; with the DEFAULT category
        // added, a receiver's filter must list that category to match.
        broadcast.putExtras(request);
        return broadcast;
    }

    private void broadcast(String result, Intent request) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent(result, request));
    }
}
