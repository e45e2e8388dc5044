/*
 * Holds the entries that PlaylistFetcher reads from a list, kept as the list it was given.
 */
package com.music.dadju.song;

import java.util.List;

/**
 * The entries of a list such as an .m3u file, in the order that it names them.
 */
final class PlaylistData {

    final List<String> entries;

    PlaylistData(List<String> entries) {
        this.entries = entries;
    }
}
