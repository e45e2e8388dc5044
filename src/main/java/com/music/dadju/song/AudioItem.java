/*
 * Holds one track's four strings unchanged; any of them may be null when read back from a playlist
 * file.
 */
package com.music.dadju.song;

/**
 * One track of a playlist. The source is the audio's URL or path, or a list (.m3u) naming it.
 */
public class AudioItem {

    public final String source;
    public final String title;
    public final String description;
    public final String trackType;

    public AudioItem(String source, String title, String description, String trackType) {
        this.source = source;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}
