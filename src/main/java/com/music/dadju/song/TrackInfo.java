/*
 * Reads an audio file's artist, album and genre tags once, in the constructor, through
 * MediaMetadataRetriever.
 */
package com.music.dadju.song;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file. Reading a file whose tags can't be read throws a RuntimeException.
 */
final class TrackInfo {

    final String artist;
    final String album;
    final String genre;

    TrackInfo(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
            album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
            genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
        } finally {
            try {
                // Runs whether or not the tags were read, so the retriever is freed even when
                // setDataSource throws, and a failure in release is swallowed so it can't replace
                // that exception.
                retriever.release();
            } catch (Exception e) {
                // nothing more to free
            }
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // A missing tag becomes an empty string and never null.
        return (value != null) ? value : "";
    }
}
