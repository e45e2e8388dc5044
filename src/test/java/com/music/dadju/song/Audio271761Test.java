/*
 * Drives Audio271761 under Robolectric with a real AudioCacheService bound through Host. Each test
 * resets the current playlist and the cache map, launches the activity and waits for its song list
 * to fill. Taps and long presses then go through the list's listeners, and Host.until keeps
 * running started services and the main looper until the expected file, cache entry, dialog or
 * toast appears.
 */
package com.music.dadju.song;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class Audio271761Test {

    private Application app;
    private AudioCacheService cache;
    private ActivityController<Audio271761> controller;
    private ListView songs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // With no current playlist, the activity falls back on its bundled list or its saved file.
        Audio271761_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.registerCacheMap(Audio271761.CACHE_FILENAME, null);
        // Bound before any launch, so that the activity's bindService gets this instance.
        cache = Host.bindable(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        // launch reassigns controller, so this destroys the last activity that was started.
        controller.destroy();
        Host.tearDown();
    }

    private void launch() {
        controller = Robolectric.buildActivity(Audio271761.class).setup();
        songs = controller.get().findViewById(R.id.song_list);
        // The adapter may fill after setup returns, so launch waits for at least one row.
        Host.until(() -> songs.getAdapter() != null && !songs.getAdapter().isEmpty());
    }

    private String title(int position) {
        return (String) ((Map<?, ?>) songs.getAdapter().getItem(position)).get("title");
    }

    private void showOne(String source) {
        // A single-track playlist whose title, Song, is the one the dialog tests expect.
        Audio271761_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("id", "name")
                .addTracks(new String[]{source}, new String[]{"Song"}, new String[]{"About"}, new String[]{"audio"})
                .build());
        launch();
    }

    private void longPress() {
        songs.getOnItemLongClickListener().onItemLongClick(songs, null, 0, 0);
        // ProgressDialog extends AlertDialog, so it is excluded to keep the wait from ending on a
        // progress dialog.
        Host.until(() -> ShadowToast.getLatestToast() != null
                || (ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)));
    }

    @Test
    public void firstStartSavesTheBundledListWhichLaterStartsLoad() {
        launch();
        String[] titles = app.getResources().getStringArray(R.array.playlist_titles);
        assertEquals(titles.length, songs.getAdapter().getCount());
        assertEquals(titles[0], title(0));
        // The bundled list is written after launch returns, and the second launch needs that file.
        Host.until(() -> app.getFileStreamPath(Audio271761.PLAYLIST_FILENAME).exists());
        controller.destroy();

        // Clearing the playlist again makes the second launch load the saved file, which leaves
        // the status FRESH with the same titles.
        Audio271761_PlaylistManager.setCurrentPlaylist(null);
        launch();
        assertEquals(PlaylistStatus.FRESH, Audio271761_PlaylistManager.getStatus(app));
        assertEquals(titles[titles.length - 1], title(titles.length - 1));
    }

    @Test
    public void tapDownloadsTheSongThatTheListNames() throws IOException {
        try (AudioServer server = new AudioServer()) {
            // The list names /song.mp3, so the tap must read the list and then download the song;
            // the cached file must then hold all 20000 bytes.
            showOne(server.url("/list.m3u"));
            songs.performItemClick(null, 0, 0);
            Host.until(() -> cache.isCached(server.url("/song.mp3")));
            assertEquals(AudioServer.SONG.length, new File(cache.getCachePath(server.url("/song.mp3"))).length());
        }
    }

    /** Shows one song whose source is cached as an empty file of that name; returns its path. */
    private String showCached(String name) throws IOException {
        File file = new File(app.getFilesDir(), name);
        // An empty file is enough, because the shadow retriever supplies tags by path.
        new FileOutputStream(file).close();
        String source = "https://example.com/" + name;
        showOne(source);
        // The path is set only after the service has switched to the activity's cache file, so it
        // lands in that file's map.
        Host.until(() -> cache.currentFilename.equals(Audio271761.CACHE_FILENAME));
        cache.cacheMap.setCachePath(source, file.getPath());
        cache.setPersistent(source, true);
        return file.getPath();
    }

    @Test
    public void longPressShowsTheTagsOfACachedSong() throws IOException {
        String path = showCached("song.mp3");
        // Album is left unset, so its tag is empty and the message has no Album line.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Dadju");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "Pop");

        longPress();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Song", shadowOf(dialog).getTitle().toString());
        assertEquals("Artist: Dadju\nGenre: Pop\nSource: https://example.com/song.mp3",
                shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void longPressShowsTitleAndSourceOfASongNotCached() {
        showOne("https://example.com/other.mp3");
        longPress();
        // Not cached, so the details come from the item alone, and the message keeps only the
        // source.
        assertEquals("Source: https://example.com/other.mp3",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void longPressOnAnUnreadableCachedFileSaysSo() throws IOException {
        String path = showCached("broken.mp3");
        // Makes setDataSource throw for this path, so TrackInfo's constructor throws and the long
        // press ends in a toast rather than a dialog.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException());

        longPress();
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
