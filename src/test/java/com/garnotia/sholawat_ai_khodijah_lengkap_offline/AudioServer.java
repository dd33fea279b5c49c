/*
 * Serves fixed byte bodies over a local HTTP server so that tests can download tracks without a
 * network. The constructor fills AUDIO, binds to a port the system picks, and starts the server.
 * url() builds addresses from the port that was actually bound. The release latch lets a test hold
 * a /slow response after its first part, and close() opens the latch before stopping so that no
 * handler stays blocked.
 */
package com.garnotia.sholawat_ai_khodijah_lengkap_offline;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A local HTTP server for the tests, on 127.0.0.1 at a free port: /tone.wav is audio, /page.html
 * is text/html, and /slow.wav sends its first 1000 bytes and the rest only once released.
 */
final class AudioServer implements AutoCloseable {
    /**
     * Static, and every constructor rewrites it with the same pattern: byte i holds i * 7 wrapped
     * to a byte, so byte 40 is 280 - 256 = 24.
     */
    static final byte[] AUDIO = new byte[20000];
    final CountDownLatch release = new CountDownLatch(1);
    private final HttpServer server;

    AudioServer() throws IOException {
        for (int i = 0; i < AUDIO.length; i++) {
            AUDIO[i] = (byte) (i * 7);
        }
        // Port 0 lets the system pick a free port, and backlog 0 leaves the queue length to the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Only paths ending in ".html" get the page; every other path, including unknown ones,
            // gets AUDIO.
            byte[] body = path.endsWith(".html") ? "<html></html>".getBytes() : AUDIO;
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/x-wav");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.startsWith("/slow")) {
                    out.write(body, 0, 1000);
                    out.flush();
                    // The wait ends after 10 seconds even if the latch is not released, and the
                    // rest is then sent anyway.
                    release.await(10, TimeUnit.SECONDS);
                    out.write(body, 1000, body.length - 1000);
                } else {
                    out.write(body);
                }
            } catch (InterruptedException | IOException e) {
                // the client went away
            }
        });
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        // Counted down before the stop so that a handler waiting on the latch can finish its
        // write.
        release.countDown();
        server.stop(0);
    }
}
