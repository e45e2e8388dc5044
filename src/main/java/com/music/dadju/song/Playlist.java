/*
 * Describes a playlist as fixed fields plus a list of tracks. PlaylistLoader moves one between a
 * private file and memory: it reads the fields into itself before the Playlist constructor takes
 * them, and it writes a playlist it was built from. PlaylistExpander assembles one from parallel
 * arrays. Both carry a volatile state that another thread can set to cancel, and that cancel is
 * checked between tracks.
 */
package com.music.dadju.song;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of tracks. PlaylistLoader reads and writes it in its own format, PlaylistExpander
 * builds a new one from string arrays.
 */
public class Playlist {

    public final String id;
    public final String name;
    public final String source;
    public final String settings;
    public final String category;
    public final String extras;
    /**
     * The list passed in is stored without a copy, so a Playlist shares its list with the loader
     * or expander that built it.
     */
    public final List<AudioItem> tracks;

    /**
     * Makes the playlist that loader has read.
     */
    public Playlist(PlaylistLoader loader) {
        // Takes whatever the loader holds, so after a failed or cancelled load the playlist has
        // only the fields and tracks read so far.
        this(loader.id, loader.name, loader.source, loader.settings, loader.category, loader.extras,
                loader.tracks);
    }

    private Playlist(String id, String name, String source, String settings, String category,
                     String extras, List<AudioItem> tracks) {
        this.id = id;
        this.name = name;
        this.source = source;
        this.settings = settings;
        this.category = category;
        this.extras = extras;
        this.tracks = tracks;
    }

    /**
     * Reads a playlist from an app private file, or writes one. The file holds the time it was
     * written, the six fields and the tracks.
     */
    public static class PlaylistLoader {

        public enum LoaderState {READING, WRITING, DONE, FAILED, CANCELLED}

        /**
         * Set from the main thread to CANCELLED, which stops a load between tracks.
         */
        public volatile LoaderState state;
        /**
         * When the file was written, in milliseconds since the epoch.
         */
        public long timestamp;
        String id, name, source, settings, category, extras;
        /**
         * load appends to this list and never clears it, so each loader should load only once.
         */
        final List<AudioItem> tracks = new ArrayList<>();

        public PlaylistLoader() {
        }

        /**
         * The tracks are copied into the loader's own list, so a later write doesn't depend on the
         * playlist's list.
         */
        public PlaylistLoader(Playlist playlist) {
            id = playlist.id;
            name = playlist.name;
            source = playlist.source;
            settings = playlist.settings;
            category = playlist.category;
            extras = playlist.extras;
            tracks.addAll(playlist.tracks);
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /**
         * A missing file throws FileNotFoundException, a damaged or short one IOException; both
         * leave the state FAILED.
         */
        public void load(Context context, String filename) throws IOException {
            // A loader cancelled before the call reads nothing and stays CANCELLED.
            if (isCancelled()) {
                return;
            }
            state = LoaderState.READING;
            DataInputStream in = null;
            try {
                in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
                // The order must match write exactly: timestamp, the six strings, the count, then
                // four strings per track.
                timestamp = in.readLong();
                id = readString(in);
                name = readString(in);
                source = readString(in);
                settings = readString(in);
                category = readString(in);
                extras = readString(in);
                // A damaged count either adds no tracks, if negative, or runs out of data and
                // throws, if too large.
                int count = in.readInt();
                for (int i = 0; i < count; i++) {
                    // A cancel here returns without an exception, leaving the state CANCELLED and
                    // the tracks read so far; the finally block still closes the stream.
                    if (isCancelled()) {
                        return;
                    }
                    // Arguments are read left to right, in the order write puts them.
                    tracks.add(new AudioItem(readString(in), readString(in), readString(in), readString(in)));
                }
                state = LoaderState.DONE;
            } catch (IOException e) {
                // FAILED is set before rethrowing, so callers can see the outcome in state as well
                // as in the exception.
                state = LoaderState.FAILED;
                throw e;
            } finally {
                // The stream is null when openFileInput itself threw, as it does for a missing
                // file.
                if (in != null) {
                    in.close();
                }
            }
        }

        /**
         * The caller owns out: it is neither flushed nor closed here.
         */
        public void write(DataOutputStream out) throws IOException {
            // Writing stamps the loader with the current time, so timestamp reflects the last
            // write, not the last read.
            timestamp = System.currentTimeMillis();
            out.writeLong(timestamp);
            writeString(out, id);
            writeString(out, name);
            writeString(out, source);
            writeString(out, settings);
            writeString(out, category);
            writeString(out, extras);
            // The count comes before the tracks, so load knows how many to read.
            out.writeInt(tracks.size());
            for (AudioItem track : tracks) {
                writeString(out, track.source);
                writeString(out, track.title);
                writeString(out, track.description);
                writeString(out, track.trackType);
            }
        }

        /**
         * A flag before each string keeps null apart from "".
         */
        private static void writeString(DataOutputStream out, String s) throws IOException {
            // null is written as a single false, while "" is written as true followed by an empty
            // UTF string, so each reads back as written.
            out.writeBoolean(s != null);
            if (s != null) {
                out.writeUTF(s);
            }
        }

        private static String readString(DataInputStream in) throws IOException {
            return in.readBoolean() ? in.readUTF() : null;
        }
    }

    /**
     * Builds a new playlist with the given id and name from parallel arrays of track data.
     */
    public static class PlaylistExpander {

        public enum ExpanderState {PENDING, RUNNING, DONE, CANCELLED}

        /**
         * Stays PENDING until addTracks or build runs.
         */
        public volatile ExpanderState state = ExpanderState.PENDING;
        /**
         * Public, unlike id and name, so callers can set them before build; they stay null
         * otherwise.
         */
        public String source;
        public String settings;
        public String category;
        public String extras;
        private final String id;
        private final String name;
        private final List<AudioItem> tracks = new ArrayList<>();
        // Kept apart from state so that setting RUNNING or DONE can't undo a cancel.
        private volatile boolean cancelled;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds one track for each entry of files; the other arrays are at least as long.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                          String[] trackTypes) {
            state = ExpanderState.RUNNING;
            // The flag is checked before each track, so a cancel from another thread stops the
            // copy and keeps what was added. Shorter arrays throw: with three files but two
            // titles, the copy fails at index 2.
            for (int i = 0; i < files.length && !cancelled; i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            // Only a cancel moves the state away from RUNNING here; a finished pass stays RUNNING
            // until build.
            if (cancelled) {
                state = ExpanderState.CANCELLED;
            }
            return this;
        }

        public Playlist build() {
            // A cancelled expander still returns a playlist, holding whatever tracks were added.
            state = cancelled ? ExpanderState.CANCELLED : ExpanderState.DONE;
            return new Playlist(id, name, source, settings, category, extras, tracks);
        }

        public void cancel() {
            // Both values are set; the flag is what addTracks, build and isCancelled read.
            cancelled = true;
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }
}
