/*
 * Runs the app as a scripted session and prints a text snapshot of the screen after each step,
 * asserting nothing. Actions come from the "actions" system property, split on whitespace; an
 * empty value runs only the start. settle() settles Host and then parses every cached file, so
 * that WAV tags are registered before any long tap reads them. readWav walks the RIFF chunks to
 * find the byte rate, the data size and the LIST/INFO tags.
 */
package com.garnotia.sholawat_ai_khodijah_lengkap_offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app on Robolectric, with the audio stub serving (see README.md), and runs the user
 * actions given as -Dactions="tap:1 hold:1 wait:2": tap or long-tap a row (from 1), or let some
 * seconds pass. After the start and after each action it prints what the screen shows. Like a
 * device's decoder, it gives the media shadows each downloaded file's length and WAV tags.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private Host host;
    private Audioplayer_1616851038_48d1c6aa14 activity;
    private String lastToast;

    @Test
    public void run() throws Exception {
        host = new Host(AudioCacheService.class, AudioService.class);
        // The player's duration for a source comes from its cached file; fileOf throws if the
        // source matches no file in the cache directory.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo((int) readWav(fileOf(source)), 0));
        activity = Robolectric.buildActivity(Audioplayer_1616851038_48d1c6aa14.class).setup().get();
        settle();
        print("start");
        // Splitting an empty string yields one empty element, which the isEmpty check skips.
        for (String action : System.getProperty("actions", "").trim().split("\\s+")) {
            if (action.isEmpty()) {
                continue;
            }
            String[] parts = action.split(":");
            // An action needs a ":number" part, and rows are counted from 1, so tap:1 presses
            // child 0.
            int number = Integer.parseInt(parts[1]);
            RecyclerView rows = activity.findViewById(R.id.tracks);
            if (parts[0].equals("tap")) {
                rows.getChildAt(number - 1).performClick();
            } else if (parts[0].equals("hold")) {
                rows.getChildAt(number - 1).performLongClick();
            } else {
                // Any verb other than tap or hold counts as a wait and advances the main looper's
                // clock by that many seconds.
                ShadowLooper.idleMainLooper(number, TimeUnit.SECONDS);
            }
            settle();
            print(action);
        }
    }

    private void settle() throws Exception {
        host.settle();
        File[] files = new File(AudioCacheMap.EMPTY.getDirectory()).listFiles();
        // listFiles returns null when the directory does not exist, which is treated as no files.
        for (File file : files != null ? files : new File[0]) {
            readWav(file);
        }
    }

    private void print(String action) {
        StringBuilder screen = new StringBuilder("== " + action + "\nstatus: ");
        screen.append(((TextView) activity.findViewById(R.id.status)).getText());
        RecyclerView rows = activity.findViewById(R.id.tracks);
        for (int i = 0; i < rows.getChildCount(); i++) {
            screen.append("\nrow ").append(i + 1).append(": ").append(((TextView) rows.getChildAt(i)).getText());
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // ProgressDialog extends AlertDialog, so it is excluded explicitly, and only a dialog that
        // is still showing is printed.
        if (dialog instanceof AlertDialog && dialog.isShowing() && !(dialog instanceof ProgressDialog)) {
            screen.append("\ndialog:\n  ").append(shadowOf((AlertDialog) dialog).getMessage().toString().replace("\n", "\n  "));
        }
        String toast = ShadowToast.getTextOfLatestToast();
        // A toast is printed once: the next snapshot only shows it if the latest toast's toString
        // differs from the last one printed.
        if (toast != null && ShadowToast.getLatestToast() != null && !ShadowToast.getLatestToast().toString().equals(lastToast)) {
            lastToast = ShadowToast.getLatestToast().toString();
            screen.append("\ntoast: ").append(toast);
        }
        System.out.println(screen);
    }

    private static File fileOf(DataSource source) {
        for (File file : new File(AudioCacheMap.EMPTY.getDirectory()).listFiles()) {
            if (DataSource.toDataSource(file.getPath()).equals(source)) {
                return file;
            }
        }
        throw new IllegalArgumentException("not a downloaded file: " + source);
    }

    /**
     * Gives the metadata shadow the file's LIST/INFO tags and returns its length in milliseconds.
     */
    private static long readWav(File file) {
        ByteBuffer wav;
        try {
            wav = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        long byteRate = 1;
        long dataSize = 0;
        // Chunks start after the 12-byte RIFF header, and each begins with a 4-byte id and a
        // 4-byte little-endian size.
        for (int at = 12; at + 8 <= wav.limit(); ) {
            String id = new String(wav.array(), at, 4, StandardCharsets.US_ASCII);
            int size = wav.getInt(at + 4);
            if (id.equals("fmt ")) {
                // The byte rate sits 8 bytes into the fmt payload, after the format, channel count
                // and sample rate.
                byteRate = wav.getInt(at + 16);
            } else if (id.equals("data")) {
                dataSize = size;
            } else if (id.equals("LIST")) {
                // The LIST payload opens with a 4-byte list type, so the tags run from at + 12 to
                // the chunk's end at at + 8 + size.
                for (int tag = at + 12; tag + 8 <= at + 8 + size; ) {
                    int length = wav.getInt(tag + 4);
                    String value = new String(wav.array(), tag + 8, length, StandardCharsets.UTF_8).replace("\0", "");
                    // Each id sits at a multiple of 5 in the string, so INAM gives 0 and ICRD
                    // gives 15; key / 5 then picks title, artist, album or year.
                    int key = "INAM IART IPRD ICRD".indexOf(new String(wav.array(), tag, 4, StandardCharsets.US_ASCII));
                    if (key >= 0) {
                        int[] keys = {MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
                            MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR};
                        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), keys[key / 5], value);
                    }
                    // Odd-length tag values and chunks are padded to an even size, as at the end
                    // of the outer loop.
                    tag += 8 + length + (length & 1);
                }
            }
            at += 8 + size + (size & 1);
        }
        // For example, 88200 data bytes at a byte rate of 44100 give 2000 ms; without a fmt chunk
        // the rate stays 1, avoiding division by zero.
        return dataSize * 1000 / byteRate;
    }
}
