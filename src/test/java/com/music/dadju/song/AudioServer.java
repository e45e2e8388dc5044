/*
 * Serves fixed responses from an HttpServer on the loopback address, one handler for every path,
 * until close stops it.
 */
package com.music.dadju.song;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The tests' audio on the loopback address: /song.mp3, /list.m3u naming it, /missing.mp3 (404),
 * /page.mp3 (text/html) and /slow.mp3, which sends a little at a time until closed.
 */
final class AudioServer implements AutoCloseable {

    /**
     * Cached files are compared against its 20000-byte length and contents.
     */
    static final byte[] SONG = new byte[20000];

    private final HttpServer server;
    private final CountDownLatch closed = new CountDownLatch(1);

    AudioServer() throws IOException {
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        // The comment line and the blank line are dropped by readEntries, leaving the song's URL
        // as the only entry; every other path gets SONG.
        byte[] body = path.equals("/list.m3u") ? ("#EXTM3U\n\n" + url("/song.mp3") + "\n").getBytes() : SONG;
        exchange.getResponseHeaders().set("Content-Type", path.equals("/page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
        // A length of 0 sends a chunked body of open length, so /slow.mp3 can keep writing;
        // /missing.mp3 still sends the song along with its 404.
        exchange.sendResponseHeaders(path.equals("/missing.mp3") ? 404 : 200, path.equals("/slow.mp3") ? 0 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (!path.equals("/slow.mp3")) out.write(body);
            // Writes 1000 bytes every 20 ms until close counts the latch down.
            while (path.equals("/slow.mp3") && !closed.await(20, TimeUnit.MILLISECONDS)) {
                out.write(body, 0, 1000);
                out.flush();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void close() {
        // The latch is released before the stop, so slow handlers leave their loop.
        closed.countDown();
        server.stop(0);
    }
}
