/*
 * Tests Audio271761_PlaylistManager by setting its static current playlist, sending it action
 * intents, and checking three results: the persisted status, the current playlist and the ordered
 * list of local broadcasts. setUp clears the static playlist and registers a receiver for five
 * broadcast actions, and tearDown unregisters it, so every test starts with an empty broadcast
 * record. Most tests use run() to handle one request at a time. The cancel test drives one service
 * instance directly and polls for the broadcasts.
 */
package com.music.dadju.song;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String PREFIX = Audio271761_PlaylistManager.getActionPrefix();
    private static final String EXTRA = "com.music.dadju.song.PlaylistManager.extra.";

    private Application app;
    private final List<String> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra(EXTRA + "STATUS");
            // Records the action suffix after PREFIX + "broadcast.", plus the STATUS extra when
            // there is one. For example, PREFIX + "broadcast.ERROR" with STATUS "ERROR_LOADING"
            // becomes "ERROR ERROR_LOADING", and a bare PREFIX + "broadcast.PLAYLIST_SAVED"
            // becomes "PLAYLIST_SAVED".
            broadcasts.add(intent.getAction().substring(PREFIX.length() + "broadcast.".length())
                    + (status != null ? " " + status : ""));
        }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The current playlist is static and would otherwise carry over from the previous test.
        Audio271761_PlaylistManager.setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        // An intent matches a filter only if all of its categories are in the filter, so this lets
        // through broadcasts that carry the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /**
     * Passes the request to Host.start and hands the result to Host.finish, so the assertions that
     * follow see the request's outcome.
     */
    private void run(Intent intent) {
        Host.finish(Host.start(intent));
    }

    /**
     * Builds an explicit intent for the manager service with action PREFIX + "action." + action.
     * The filename may be null, as with CANCEL.
     */
    private Intent intent(String action, String filename) {
        Intent intent = new Intent(PREFIX + "action." + action, null, app, Audio271761_PlaylistManager.class);
        return intent.putExtra(EXTRA + "FILENAME", filename);
    }

    /**
     * The sources double as titles. Descriptions and types are fixed two-entry arrays that match
     * the two-source calls.
     */
    private static Playlist playlist(String... sources) {
        return new Playlist.PlaylistExpander("id", "name")
                .addTracks(sources, sources, new String[]{"d1", "d2"}, new String[]{"audio", "m3u"}).build();
    }

    private PlaylistStatus status() {
        return Audio271761_PlaylistManager.getStatus(app);
    }

    @Test
    public void savedPlaylistLoadsBackWithItsTracks() {
        Audio271761_PlaylistManager.setCurrentPlaylist(playlist("a.mp3", "b.m3u"));
        run(intent("SAVE", "saved"));
        assertEquals(PlaylistStatus.SAVED, status());
        // Clearing the in-memory playlist makes the checks below apply to what was read back from
        // the file.
        Audio271761_PlaylistManager.setCurrentPlaylist(null);

        run(Audio271761_PlaylistManager.createLoadIntent(app, "saved"));

        assertEquals(PlaylistStatus.FRESH, status());
        assertEquals(List.of("PLAYLIST_SAVED", "PLAYLIST_LOADED"), broadcasts);
        Playlist loaded = Audio271761_PlaylistManager.getCurrentPlaylist();
        assertEquals("id", loaded.id);
        // Checking index 1 confirms that the second track kept its own description "d2" and type
        // "m3u" through the save and load.
        assertEquals("b.m3u", loaded.tracks.get(1).source);
        assertEquals("d2", loaded.tracks.get(1).description);
        assertEquals("m3u", loaded.tracks.get(1).trackType);
    }

    @Test
    public void loadOfMissingFileOrEmptyNameFails() {
        run(Audio271761_PlaylistManager.createLoadIntent(app, "missing"));
        assertEquals(PlaylistStatus.NOT_FOUND, status());
        // An empty name ends in ERROR_LOADING on the ERROR action, unlike the missing file, which
        // reports NOT_FOUND on PLAYLIST_NOT_LOADED.
        run(Audio271761_PlaylistManager.createLoadIntent(app, ""));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND", "ERROR ERROR_LOADING"), broadcasts);
        assertNull(Audio271761_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void expandAddsTheBundledTracksAndSaves() {
        Audio271761_PlaylistManager.setCurrentPlaylist(playlist());
        run(Audio271761_PlaylistManager.createExpandIntent(app, R.array.playlist_files, R.array.playlist_titles,
                R.array.playlist_descriptions, R.array.playlist_track_types, "expanded", true));

        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
        String[] titles = app.getResources().getStringArray(R.array.playlist_titles);
        Playlist expanded = Audio271761_PlaylistManager.getCurrentPlaylist();
        // The playlist starts empty, so every track comes from the bundled arrays.
        assertEquals(titles.length, expanded.tracks.size());
        assertEquals(titles[0], expanded.tracks.get(0).title);
        // The expanded playlist is also the very object held in AudioService.currentPlaylist.
        assertSame(expanded, AudioService.currentPlaylist);
        assertTrue(app.getFileStreamPath("expanded").exists());
    }

    @Test
    public void expandWithoutPlaylistFails() {
        run(Audio271761_PlaylistManager.createExpandIntent(app, R.array.playlist_files, R.array.playlist_titles,
                R.array.playlist_descriptions, R.array.playlist_track_types, "expanded", false));
        // setUp left no current playlist, so expanding fails with a single error broadcast and
        // nothing is saved.
        assertEquals(List.of("ERROR ERROR_EXPANDING"), broadcasts);
    }

    @Test
    public void cancelStopsLoadingAndExpanding() {
        Audio271761_PlaylistManager.setCurrentPlaylist(playlist("a.mp3", "b.m3u"));
        run(intent("SAVE", "saved"));
        // Using one service instance with start ids 1 to 3 makes CANCEL arrive before the load and
        // the expand on that same instance.
        ServiceController<Audio271761_PlaylistManager> service =
                Robolectric.buildService(Audio271761_PlaylistManager.class).create();
        service.withIntent(intent("CANCEL", null)).startCommand(0, 1);
        service.withIntent(Audio271761_PlaylistManager.createLoadIntent(app, "saved")).startCommand(0, 2);
        service.withIntent(Audio271761_PlaylistManager.createExpandIntent(app, R.array.playlist_files,
                R.array.playlist_titles, R.array.playlist_descriptions, R.array.playlist_track_types, "saved", true))
                .startCommand(0, 3);

        // These commands do not go through Host.finish, so the test waits for the last expected
        // broadcast.
        Host.until(() -> broadcasts.contains("ERROR CANCELLED_EXPANDING"));
        service.destroy();
        // Only the first three records are compared.
        assertEquals(List.of("PLAYLIST_SAVED", "ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING"), broadcasts.subList(0, 3));
    }

    @Test
    public void statusGettersReadThePersistedStatus() {
        run(Audio271761_PlaylistManager.createLoadIntent(app, "missing"));
        assertFalse(Audio271761_PlaylistManager.isLoadingOrExpanding(app));
        // Writes EXPANDING under the "STATUS" key that the getters read, replacing the non-busy
        // status left by the failed load.
        app.getSharedPreferences("com.music.dadju.song.Audio271761.PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", PlaylistStatus.EXPANDING.name()).commit();
        assertTrue(Audio271761_PlaylistManager.isLoadingOrExpanding(app));
        assertTrue(Audio271761_PlaylistManager.isExpanding(app));
        assertTrue(Audio271761_PlaylistManager.isSavingOrExpanding(app));
        assertEquals(PlaylistStatus.EXPANDING, status());
    }
}
