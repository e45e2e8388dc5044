package com.music.dadju.song;

import android.widget.Toast;

final class Audio271761$19 implements Runnable {

    final Audio271761 audio;

    Audio271761$19(Audio271761 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
