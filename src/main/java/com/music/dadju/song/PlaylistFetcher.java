/*
 * Decides on a worker thread whether a song source is a playlist, reads its entries if it is, and
 * reports back through PlaylistCallback on the main thread. fetch starts the thread, which checks
 * the path of the source, calls readEntries only for .m3u and .m3u8 paths, and posts the outcome
 * to a Handler on the main looper. readEntries opens a URL stream or a local file and drops blank
 * and comment lines.
 */
package com.music.dadju.song;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Resolves a song's source on a worker thread and calls back on the main thread. An .m3u or .m3u8
 * source is read for its entries; any other source is the audio itself (code -1), and a list
 * that can't be read gives code -2.
 */
final class PlaylistFetcher {

    interface PlaylistCallback {
        void onResult(PlaylistData playlist);

        void onPathResult(String path, int errCode);
    }

    static void fetch(final String source, final PlaylistCallback callback) {
        // Made on the calling thread but tied to the main looper, so the posted result runs on the
        // main thread whichever thread calls fetch.
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                PlaylistData data = null;
                int errCode = -1;
                // Only the parsed path is tested, so a query after the name doesn't hide the
                // extension, and a source in which Uri finds no path counts as audio.
                String path = Uri.parse(source).getPath();
                if (path != null && (path.endsWith(".m3u") || path.endsWith(".m3u8"))) {
                    try {
                        data = new PlaylistData(readEntries(source));
                    } catch (IOException e) {
                        errCode = -2;
                    }
                }
                // Copied into finals so the posted Runnable can read them.
                final PlaylistData result = data;
                final int code = errCode;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        // When no list was read, onPathResult gets the source and code first, and
                        // onResult then still runs with null; after a list is read, only onResult
                        // runs.
                        if (result == null) callback.onPathResult(source, code);
                        callback.onResult(result);
                    }
                });
            }
        }).start();
    }

    /**
     * The lines that are not empty and are no comment (#), from an http(s) URL or a file.
     */
    private static List<String> readEntries(String source) throws IOException {
        List<String> entries = new ArrayList<>();
        InputStream in = (source.startsWith("http://") || source.startsWith("https://"))
                ? new URL(source).openStream() : new FileInputStream(source);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.length() > 0 && !line.startsWith("#")) entries.add(line);
            }
        }
        return entries;
    }
}
