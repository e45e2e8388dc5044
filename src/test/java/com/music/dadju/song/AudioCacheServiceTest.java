/*
 * Tests AudioCacheService through its controller and its intents, against a local AudioServer.
 * setUp records each local broadcast as its action name plus one extra, binds the service through
 * Host and switches to the cache file. Tests start downloads, deletes, saves and loads, let Host
 * run the started services and the main looper, and then compare the recorded broadcasts, the
 * cache items and the files in app storage.
 */
package com.music.dadju.song;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String BROADCAST = "com.music.dadju.song.AudioCache.broadcast.";
    private static final String EXTRA = "com.music.dadju.song.extra.";

    private Application app;
    private AudioServer server;
    private AudioCacheService service;
    private AudioCacheController controller;
    /** The service's broadcasts, as "ACTION extra", the extra being FILE, FROM_URI or FILENAME. */
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * Takes the first of FILE, FROM_URI and FILENAME that is present; with none of them the entry
     * ends in null, and with an empty one it is the action and a space.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String extra = intent.getStringExtra(EXTRA + "FILE");
            if (extra == null) extra = intent.getStringExtra(EXTRA + "FROM_URI");
            if (extra == null) extra = intent.getStringExtra(EXTRA + "FILENAME");
            broadcasts.add(intent.getAction().substring(BROADCAST.length()) + " " + extra);
        }
    };

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        server = new AudioServer();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"ERROR", "STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "DELETED", "LOADED", "SAVED", "ALREADY_IN_CACHE", "CANCELLED"}) {
            filter.addAction(BROADCAST + name);
        }
        // Lets broadcasts that carry CATEGORY_DEFAULT match; broadcasts without categories match
        // anyway.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        for (String name : new String[]{"cache", "old", "other"}) AudioCacheService.registerCacheMap(name, null);
        service = Host.bindable(AudioCacheService.class);
        // onBind is called directly here to get the controller; Host.bindable has already called
        // it once for bindService.
        controller = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent(app, AudioCacheService.class))).getService();
        // Every test starts on the cache file with an empty broadcast list.
        switchTo("cache");
    }

    @After
    public void tearDown() {
        server.close();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        Host.tearDown();
    }

    private void switchTo(String filename) {
        service.switchToFile(filename, false);
        // Runs whatever the switch started before the broadcasts it caused are dropped.
        Host.runStarted();
        broadcasts.clear();
    }

    private Intent intent(String action, String uri, String filename) {
        return new Intent("com.music.dadju.song.AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", uri).putExtra(EXTRA + "FILENAME", filename);
    }

    private void startService(String action, String uri, String filename) {
        app.startService(intent(action, uri, filename));
    }

    private void download(String url) {
        assertTrue(controller.download(url));
        // A bare ERROR with an empty extra doesn't end the wait: only a SAVED, or an ERROR with a
        // non-empty extra, does.
        Host.until(() -> broadcasts.stream().anyMatch(b -> b.startsWith("SAVED ") || (b.startsWith("ERROR ") && !b.equals("ERROR "))));
    }

    @Test
    public void downloadEndsCachedAndSaved() throws IOException {
        String url = server.url("/song.mp3");
        download(url);

        assertTrue(controller.isCached(url));
        assertEquals(CacheItem.Status.DOWNLOADED, controller.getCacheItem(url).status);
        assertArrayEquals(AudioServer.SONG, Files.readAllBytes(new File(controller.getCachePath(url)).toPath()));
        // The order is fixed: two status changes, DOWNLOADING, a third status change, DOWNLOADED,
        // and last the save of the cache file.
        assertEquals(List.of("STATUS_CHANGE " + url, "STATUS_CHANGE " + url, "DOWNLOADING " + url,
                "STATUS_CHANGE " + url, "DOWNLOADED " + url, "SAVED cache"), broadcasts);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(app.getFileStreamPath("cache").exists());

        broadcasts.clear();
        // Delivered straight to the live instance; a second download of a cached URL starts no
        // FileDownloader and is answered with ALREADY_IN_CACHE.
        service.onStartCommand(intent("DOWNLOAD", url, null), 0, 1);
        // String.valueOf lets a null intent, meaning that nothing was started, pass the check.
        assertFalse(String.valueOf(shadowOf(app).getNextStartedService()).contains("FileDownloader"));
        Host.until(() -> broadcasts.contains("ALREADY_IN_CACHE " + url));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void failedDownloadsEndInError() {
        // The server answers 404, and the ERROR broadcast's extra carries that code.
        String missing = server.url("/missing.mp3");
        download(missing);
        assertEquals(CacheItem.Status.ERROR, controller.getCacheItem(missing).status);
        assertTrue(broadcasts.stream().anyMatch(b -> b.startsWith("ERROR ") && b.contains("404")));

        broadcasts.clear();
        // This path serves the song's bytes but as text/html, so the content type alone makes the
        // download fail.
        String page = server.url("/page.mp3");
        download(page);
        assertEquals(CacheItem.Status.ERROR, controller.getCacheItem(page).status);
        assertFalse(controller.isCached(page));
    }

    @Test
    public void downloadWithoutNetworkLeavesTheForeground() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the download is refused at once, nothing is started and the
        // foreground is left.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(controller.download(server.url("/song.mp3")));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        String url = server.url("/song.mp3");
        download(url);
        File file = new File(controller.getCachePath(url));
        broadcasts.clear();

        startService("DELETE", url, null);
        Host.until(() -> broadcasts.contains("DELETED " + url));
        assertFalse(file.exists());
        assertFalse(controller.isCached(url));

        // The delete's result arrives after the service is gone.
        broadcasts.clear();
        download(url);
        // Delivered directly, and Host.tearDown then destroys the service at once; the delete
        // still finishes and reaches the static map of the cache file.
        service.onStartCommand(intent("DELETE", url, null), 0, 1);
        Host.tearDown();
        Host.until(() -> broadcasts.contains("DELETED " + url));
        assertFalse(AudioCacheService.getCacheMap("cache").isCached(url));
    }

    @Test
    public void savedCacheLoadsBack() throws InterruptedException {
        String url = server.url("/song.mp3");
        download(url);
        startService("SAVE_CACHE", null, "copy");
        Host.until(() -> broadcasts.contains("SAVED copy"));
        broadcasts.clear();
        // Without a filename the current file, cache, is saved, and the ONLY_IF_CHANGED request
        // that follows writes nothing, so only one SAVED is recorded.
        startService("SAVE_CACHE", null, null);
        app.startService(intent("SAVE_CACHE", null, null).putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        Host.runStarted();
        assertEquals(List.of("SAVED cache"), broadcasts);

        // A change made while a save runs stays unsaved.
        service.onStartCommand(intent("SAVE_CACHE", null, null), 0, 1);
        // Gives the save time to begin, so the status change lands while it runs.
        Thread.sleep(5);
        controller.setStatus(url, CacheItem.Status.READY);
        Host.runStarted();
        // The change made during the save counts as unsaved, so this ONLY_IF_CHANGED request
        // writes again, unlike the first one.
        app.startService(intent("SAVE_CACHE", null, null).putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        Host.runStarted();
        assertEquals(List.of("SAVED cache", "STATUS_CHANGE " + url, "SAVED cache", "SAVED cache"), broadcasts);

        AudioCacheService.registerCacheMap("copy", null);
        switchTo("copy");
        assertTrue(controller.isCached(url));
        // The copy holds the same cached file path, not a file of its own.
        assertEquals(controller.getCachePath(url), AudioCacheService.getCacheMap("cache").getCachePath(url));

        // A load of a file that isn't the current one may be asked for again.
        for (int i = 0; i < 2; i++) {
            // Registered anew before each load, so isCached afterwards shows that the file was
            // read again.
            AudioCacheService.registerCacheMap("cache", null);
            startService("LOAD_CACHE", null, "cache");
            Host.runStarted();
            assertTrue(AudioCacheService.getCacheMap("cache").isCached(url));
        }
        broadcasts.clear();
        // other was never saved, so its load fails with an ERROR whose extra is empty.
        startService("LOAD_CACHE", null, "other");
        Host.runStarted();
        assertEquals(List.of("ERROR "), broadcasts);
    }

    @Test
    public void mergeAndDeleteFoldsAnOldCacheFileIn() {
        String url = server.url("/song.mp3");
        switchTo("old");
        // Downloaded and saved while old is current, so cache itself lacks the URL.
        download(url);
        switchTo("cache");
        assertFalse(controller.isCached(url));

        for (String filename : new String[]{"old", "none"}) {
            // The loader merges each named file into the current map and deletes it; none has no
            // file, so it is only marked not found.
            app.startService(new Intent(app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", filename)
                    .putExtra(EXTRA + "MERGE_AND_DELETE", true));
        }
        Host.until(() -> AudioCacheService.isMarkedNotFound(app, "none") && !app.getFileStreamPath("old").exists());
        assertTrue(controller.isCached(url));
        assertTrue(AudioCacheService.isMarkedNotFound(app, "old"));
        assertTrue(broadcasts.contains("LOADED old"));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() {
        String url = server.url("/song.mp3");
        assertTrue(controller.download(url));
        // The switch comes before the download ends, yet the result is written to cache, the file
        // current when the download began, and cache is saved.
        service.switchToFile("other", false);
        Host.until(() -> broadcasts.contains("DOWNLOADED " + url));
        assertTrue(AudioCacheService.getCacheMap("cache").isCached(url));
        assertTrue(app.getFileStreamPath("cache").exists());
        assertFalse(controller.isCached(url));
    }

    @Test
    public void destroyedDownloaderCancelsTheDownload() {
        String url = server.url("/slow.mp3");
        assertTrue(controller.download(url));
        // Host.start delivers the downloader's start so the test holds its controller and can
        // destroy it; /slow.mp3 never ends on its own.
        ServiceController<? extends Service> downloader = Host.start(shadowOf(app).getNextStartedService());
        Host.until(() -> broadcasts.contains("DOWNLOADING " + url));
        downloader.destroy();
        Host.until(() -> controller.getCacheItem(url).status == CacheItem.Status.CANCELLED);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(controller.isCached(url));
    }

    @Test
    public void controllerChangesTheItem() {
        String url = server.url("/song.mp3");
        download(url);
        broadcasts.clear();
        // A non-persistent entry stops being cached but is still an entry.
        controller.setStatus(url, CacheItem.Status.QUEUED);
        controller.setProgress(url, 40);
        controller.setPersistent(url, false);
        Host.until(() -> broadcasts.contains("STATUS_CHANGE " + url));
        assertEquals(40, controller.getCacheItem(url).progress);
        assertFalse(controller.isCached(url));
        assertTrue(controller.hasEntry(url));
        assertFalse(controller.hasEntry(server.url("/other.mp3")));
    }
}
