/*
 * Receives a TrackInfo once its tags have been read.
 */
package com.music.dadju.song;

interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
