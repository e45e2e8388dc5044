/*
 * Keeps the last loaded or expanded playlist in a volatile static field, so a write from any
 * thread is seen by readers on other threads.
 */
package com.music.dadju.song;

/**
 * The player side of the app, of which only the two static hooks below are called.
 */
public class AudioService {

    /**
     * The player's current playlist. Nothing plays it yet.
     */
    static volatile Playlist currentPlaylist;

    static void onPlaylistLoaded(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
