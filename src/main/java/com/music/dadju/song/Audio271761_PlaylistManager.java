/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome is reported through local broadcasts, and the status is stored in SharedPreferences
 * so other components can query it through the static helpers. A load reads a file with a
 * PlaylistLoader and accepts it only within a maximum age; an expand builds a new playlist from
 * the static current playlist plus tracks taken from string-array resources, and can then save it.
 * The current playlist is static and shared. A cancel request is acted on in onStartCommand,
 * because that runs on the main thread while the worker may still be busy.
 */
package com.music.dadju.song;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio271761_PlaylistManager extends IntentService {

    /**
     * Prefix for every extra key, so senders and receivers must build keys the same way.
     */
    private static final String EXTRA_PREFIX = "com.music.dadju.song.PlaylistManager.extra.";

    /**
     * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
     * read them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    /**
     * Each holds the most recent worker object so that cancel and onDestroy can reach a running
     * operation; each load, save or expand replaces it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcaster;
    /**
     * Shared by every instance and caller; it is replaced by setCurrentPlaylist and by both
     * success broadcasts.
     */
    private static Playlist currentPlaylist;

    public Audio271761_PlaylistManager() {
        super("Audio271761_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio271761_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        // A max age of 0 means no age limit in loadPlaylist; the one-day default in onHandleIntent
        // applies only to intents that lack this extra.
        intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    static Intent createExpandIntent(Context context, int filesResId, int titlesResId, int descriptionsResId,
                                     int trackTypesResId, String filename, boolean saveAfterExpanding) {
        Intent intent = new Intent(getActionPrefix() + "action.EXPAND", null, context, Audio271761_PlaylistManager.class);
        // The four ids name string-array resources of equal length.
        intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", filesResId);
        intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", titlesResId);
        intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", descriptionsResId);
        intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", trackTypesResId);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", saveAfterExpanding);
        return intent;
    }

    /**
     * The clock is read before loading, so the age is measured against the time the load started.
     * With the one-day default and a file timestamp two days old, loadedMillisAgo exceeds
     * maxAgeMillis, the status becomes STALE and null is returned. A timestamp in the future makes
     * the age negative, which is also treated as stale. If the load is cancelled or ends in
     * FAILED, no status is set and it stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && loader.state != Playlist.PlaylistLoader.LoaderState.FAILED) {
                    long loadedMillisAgo = now - loader.timestamp;
                    if (maxAgeMillis <= 0 || (loadedMillisAgo >= 0 && loadedMillisAgo <= maxAgeMillis)) {
                        playlist = new Playlist(loader);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist before any broadcast goes out.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status that setStatus persisted, so the answer survives the service instance; it
     * is UNKNOWN when nothing has been stored.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.music.dadju.song.Audio271761.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return "com.music.dadju.song.Audio271761.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                long maxAgeMillis = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);
                // A missing or empty filename is reported as ERROR_LOADING without touching the
                // loader.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked only after loadPlaylist returns, and it includes an
                    // expander left over from an earlier expand that was cancelled.
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            broadcastPlaylistLoaded(playlist, filename);
                        } else {
                            // The status it carries tells receivers why there is no playlist, such
                            // as STALE, NOT_FOUND, ERROR_LOADING, or LOADING after a failed read.
                            Intent playlistNotLoaded = new Intent();
                            playlistNotLoaded.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            playlistNotLoaded.addCategory("android.intent.category.DEFAULT");
                            playlistNotLoaded.putExtra(EXTRA_PREFIX + "STATUS", status.name());
                            playlistNotLoaded.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                            broadcaster.sendBroadcast(playlistNotLoaded);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static playlist is read once into a local, so the whole expand works on the
                // same instance.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    Playlist expandedPlaylist = null;
                    String playlistId = playlist.id;
                    int filesResId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                    // A null filename passes this check, but savePlaylist later rejects it with
                    // ERROR_SAVING.
                    boolean saveAfterExpand = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false));
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        Resources res = this.getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                // The four arrays are passed to addTracks side by side, entry by
                                // entry.
                                String[] files = res.getStringArray(filesResId),
                                        titles = res.getStringArray(titlesResId),
                                        descriptions = res.getStringArray(descriptionsResId),
                                        trackTypes = res.getStringArray(trackTypesResId);
                                // The expanded playlist carries over source, settings, category
                                // and extras from the playlist it extends.
                                expander.source = playlist.source;
                                expander.settings = playlist.settings;
                                expander.category = playlist.category;
                                expander.extras = playlist.extras;
                                expandedPlaylist = expander
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // Cancellation outranks a successful build, so a cancelled expand reports an
                    // error even if it produced a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // The order is fixed: AudioService first, then the broadcast, which
                            // also replaces currentPlaylist, then the optional save.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            broadcastPlaylistExpanded(expandedPlaylist);
                            if (saveAfterExpand) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent
                        .getStringExtra(EXTRA_PREFIX + "FILENAME");
                // savePlaylist sets SAVING again and reports a null current playlist as
                // ERROR_SAVING.
                savePlaylist(playlist, filename);
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Rejects a null playlist or an empty filename up front. Otherwise it writes through a
     * PlaylistLoader built from the playlist, moving its state from WRITING to DONE, or to FAILED
     * on an IOException. That exception is rethrown so the outer catch reports ERROR_SAVING, and
     * failures in flush or close reach the same catch. SAVED is broadcast only after the stream
     * has closed.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Storing the writer in the field lets a cancel request mark it CANCELLED.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.state = Playlist.PlaylistLoader.LoaderState.WRITING;
                    DataOutputStream out = null;
                    try {
                        // MODE_PRIVATE overwrites any existing file in the app's private storage.
                        out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
                        loader.write(out);
                        loader.state = Playlist.PlaylistLoader.LoaderState.DONE;
                    } catch (IOException ioe) {
                        loader.state = Playlist.PlaylistLoader.LoaderState.FAILED;
                        throw ioe;
                    } finally {
                        if (out != null) {
                            try {
                                out.flush();
                            } finally {
                                out.close();
                            }
                        }
                    }
                    setStatus(PlaylistStatus.SAVED);
                    Intent onSaved = new Intent();
                    onSaved.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                    onSaved.addCategory("android.intent.category.DEFAULT");
                    onSaved.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                    broadcaster.sendBroadcast(onSaved);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel has to act here rather than in onHandleIntent, because queued intents wait behind
        // the running one. The flags are set before stopSelf asks the service to stop, which leads
        // to onDestroy.
        if (intent != null &&
                (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still handed to super and queued, and onHandleIntent then ignores
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader still reading or writing is marked cancelled, except while the status is
        // SAVING, so a save that is in progress keeps its state.
        if (status != PlaylistStatus.SAVING
                && loader != null &&
                (loader.state == Playlist.PlaylistLoader.LoaderState.READING ||
                        loader.state == Playlist.PlaylistLoader.LoaderState.WRITING)) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null &&
                (expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING ||
                        expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * The field serves this instance, while the committed preference serves getStatus callers.
     * commit() writes synchronously, which is acceptable here because it runs on the worker
     * thread.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.music.dadju.song.Audio271761.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent onLoaded = new Intent();
            onLoaded.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
            onLoaded.addCategory("android.intent.category.DEFAULT");
            // currentPlaylist is updated before the broadcast is sent, so receivers that call
            // getCurrentPlaylist see the new playlist.
            currentPlaylist = playlist;
            onLoaded.putExtra(EXTRA_PREFIX + "FILENAME", filename);
            onLoaded.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
            broadcaster.sendBroadcast(onLoaded);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent onExpanded = new Intent();
            onExpanded.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
            onExpanded.addCategory("android.intent.category.DEFAULT");
            currentPlaylist = playlist;
            onExpanded.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
            broadcaster.sendBroadcast(onExpanded);
        }
    }

    /**
     * Always includes the current status name; filename and playlist id are added only when
     * non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent onError = new Intent();
        onError.setAction(getActionPrefix() + "broadcast.ERROR");
        onError.addCategory("android.intent.category.DEFAULT");
        onError.putExtra(EXTRA_PREFIX + "STATUS", status.name());
        if (filename != null) {
            onError.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        }
        if (playlistId != null) {
            onError.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(onError);
    }

    /**
     * These helpers read the persisted status, so callers need only a context, not a reference to
     * the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
}
