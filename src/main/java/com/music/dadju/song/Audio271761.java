/*
 * Shows the current playlist's tracks in a list and reacts to taps on them. It binds to the cache
 * service for downloads. It also listens on the local broadcast bus for the playlist manager's
 * load and expand results, redrawing the list on each. When no saved playlist exists, it installs
 * an empty one and asks for the bundled arrays to be expanded into it. A tap fetches the track's
 * source and hands the resolved path to the cache controller, while a long press fills the detail
 * fields, which are read when dialog 2 is built.
 */
package com.music.dadju.song;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The main screen: the current playlist's songs under a cover image. A tap downloads a song into
 * the cache, a long press shows its details (dialog 2, after the progress dialog 3).
 */
public class Audio271761 extends Activity {

    /**
     * Used both to load and to expand the playlist, and as the id of the playlist built on first
     * start.
     */
    static final String PLAYLIST_FILENAME = "playlist";
    /**
     * The cache file that the bound service is switched to as soon as the connection is made.
     */
    static final String CACHE_FILENAME = "audio_cache";

    /**
     * Read only as the fallback in handlePlaylistResult.
     */
    String lastPath;
    String detailTitle;
    String detailArtist;
    String detailAlbum;
    String detailGenre;
    String detailComment;
    String detailSource;
    boolean showDetails;
    /**
     * Dialog 2's message, built by applyDetails from the detail fields; it stays an empty string
     * until details are first applied.
     */
    private String detailText = "";

    /**
     * Set only while the cache service is bound; it is null before the connection and after a
     * disconnect, so every use checks it.
     */
    AudioCacheController cacheController;
    private ListView songList;
    /**
     * Kept in the same order as the list rows, so a click position indexes straight into it.
     */
    private final List<AudioItem> songs = new ArrayList<>();

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast assumes the service's binder is a ServiceBinder; any other binder type
            // throws ClassCastException here.
            AudioCacheService service = ((ServiceBinder<AudioCacheService>) binder).getService();
            // Runs on the main thread once binding completes; taps made before this find
            // cacheController null and download nothing.
            cacheController = service;
            service.switchToFile(CACHE_FILENAME, false);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheController = null;
        }
    };

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The actions are built from the manager's prefix, matching the filter in onCreate;
            // LOADED and EXPANDED both take the else branch.
            if ((Audio271761_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                // First start: the bundled song list becomes the saved playlist.
                Audio271761_PlaylistManager.setCurrentPlaylist(
                        new Playlist.PlaylistExpander(PLAYLIST_FILENAME, getString(R.string.app_name)).build());
                startService(Audio271761_PlaylistManager.createExpandIntent(Audio271761.this,
                        R.array.playlist_files, R.array.playlist_titles, R.array.playlist_descriptions,
                        R.array.playlist_track_types, PLAYLIST_FILENAME, true));
            } else {
                // Reads the manager's current playlist rather than anything in the intent, so both
                // replies redraw from the same place.
                showPlaylist(Audio271761_PlaylistManager.getCurrentPlaylist());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        songList = findViewById(R.id.song_list);
        songList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position maps onto songs because showPlaylist fills the rows and songs in
                // the same loop.
                AudioItem item = songs.get(position);
                // Reset on every tap, so an earlier song's path can't be downloaded again when
                // this fetch reports none.
                lastPath = null;
                PlaylistFetcher.fetch(item.source, new SongSourceCallback(Audio271761.this, item));
            }
        });
        songList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                showTrackInfo(songs.get(position));
                // Returning true consumes the long press, so the ordinary item click doesn't fire
                // as well.
                return true;
            }
        });

        // BIND_AUTO_CREATE creates the service if needed; cacheController is set only later, when
        // onServiceConnected runs.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        IntentFilter filter = new IntentFilter(Audio271761_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
        filter.addAction(Audio271761_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction(Audio271761_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load service is started below, so its reply can't arrive while no
        // receiver is in place.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        // A playlist the manager already holds is shown at once; otherwise the load runs and the
        // receiver shows the result.
        Playlist playlist = Audio271761_PlaylistManager.getCurrentPlaylist();
        if (playlist != null) {
            showPlaylist(playlist);
        } else {
            startService(Audio271761_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
        }
    }

    @Override
    protected void onDestroy() {
        // These calls pair with the registration and binding in onCreate, so the destroyed
        // activity gets no further broadcasts or service callbacks.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    private void showPlaylist(Playlist playlist) {
        // Clearing first makes each call a full replacement; a null playlist leaves an empty list.
        songs.clear();
        List<Map<String, String>> rows = new ArrayList<>();
        if (playlist != null) {
            for (AudioItem item : playlist.tracks) {
                songs.add(item);
                Map<String, String> row = new HashMap<>();
                row.put("title", item.title);
                row.put("description", item.description);
                rows.add(row);
            }
        }
        songList.setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
                new String[]{"title", "description"}, new int[]{android.R.id.text1, android.R.id.text2}));
    }

    /**
     * The playlist's first entry, else the path that the fetcher reported, is downloaded.
     */
    static void handlePlaylistResult(Audio271761 audio, AudioItem item, PlaylistData playlist) {
        // With entries a.mp3 and b.mp3 the path is a.mp3. With a null or empty playlist it is
        // lastPath, and the toast shows only if that is null too.
        String path = (playlist != null && !playlist.entries.isEmpty()) ? playlist.entries.get(0) : audio.lastPath;
        if (path == null) {
            Toast.makeText(audio, R.string.no_audio_found, Toast.LENGTH_LONG).show();
        } else if (audio.cacheController != null) {
            audio.cacheController.download(path);
        }
    }

    /**
     * A cached song's tags are read on a worker thread; the dialogs open on the main thread.
     */
    private void showTrackInfo(final AudioItem item) {
        // The progress dialog opens before the branch; CachedSongDetails removes it before opening
        // dialog 2.
        showDialog(3);
        // Only a cached file's tags are read; every other item goes straight to
        // UncachedSongDetails.
        if (cacheController != null && cacheController.isCached(item.source)) {
            // Taken on the main thread, so the worker only touches the path string.
            final String path = cacheController.getCachePath(item.source);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Parsing the file can be slow, so it runs on this worker, and the dialogs
                        // are touched only through runOnUiThread.
                        final TrackInfo trackInfo = new TrackInfo(path);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new CachedSongDetails(Audio271761.this, item).onTrackInfo(trackInfo);
                            }
                        });
                    } catch (RuntimeException e) {
                        // Any RuntimeException while reading the tags is passed to
                        // UnreadableTrackInfo instead of ending the worker.
                        runOnUiThread(new UnreadableTrackInfo(Audio271761.this));
                    }
                }
            }).start();
        } else {
            // Already on the main thread, so runOnUiThread runs the listener at once.
            runOnUiThread(new UncachedSongDetails(this, item));
        }
    }

    static void clearDetails(Audio271761 audio) {
        // Empty strings make appendDetail skip every field that the caller doesn't set again.
        audio.detailTitle = "";
        audio.detailArtist = "";
        audio.detailAlbum = "";
        audio.detailGenre = "";
        audio.detailComment = "";
        audio.detailSource = "";
        audio.showDetails = false;
    }

    /**
     * Dialog 2's text: a labelled line for each detail that is not empty.
     */
    static void applyDetails(Audio271761 audio) {
        StringBuilder text = new StringBuilder();
        // The order is fixed: artist, album, genre, comment, source; the title goes to the dialog
        // title instead. For example, artist X, album "" and genre Pop give two lines: the artist
        // label with ": X", then the genre label with ": Pop".
        appendDetail(audio, text, R.string.detail_artist, audio.detailArtist);
        appendDetail(audio, text, R.string.detail_album, audio.detailAlbum);
        appendDetail(audio, text, R.string.detail_genre, audio.detailGenre);
        appendDetail(audio, text, R.string.detail_comment, audio.detailComment);
        appendDetail(audio, text, R.string.detail_source, audio.detailSource);
        audio.detailText = text.toString();
    }

    private static void appendDetail(Audio271761 audio, StringBuilder text, int labelId, String value) {
        if (value != null && value.length() > 0) {
            // The newline goes only between lines, so there is none before the first line or after
            // the last.
            if (text.length() > 0) text.append('\n');
            text.append(audio.getString(labelId)).append(": ").append(value);
        }
    }

    /**
     * Removes dialog 2, so that the next showDialog(2) builds it with the current details.
     */
    static void prepareDetails(Audio271761 audio) {
        audio.removeDialog(2);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Called only the first time an id is shown after creation or removeDialog, so dialog 2
        // takes detailTitle and detailText as they are at that moment.
        if (id == 2) {
            return new AlertDialog.Builder(this)
                    .setTitle(detailTitle)
                    .setMessage(detailText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        } else if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            // Indeterminate, because the tag reading reports no progress.
            progress.setIndeterminate(true);
            progress.setMessage(getString(R.string.reading_track_info));
            return progress;
        }
        return super.onCreateDialog(id);
    }
}
