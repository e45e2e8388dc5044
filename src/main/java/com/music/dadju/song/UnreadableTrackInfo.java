/*
 * Removes dialog 3 and shows a long toast saying that the track info couldn't be got, as happens
 * for a cached file with unreadable tags.
 */
package com.music.dadju.song;

import android.widget.Toast;

final class UnreadableTrackInfo implements Runnable {

    final Audio271761 audio;

    UnreadableTrackInfo(Audio271761 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
