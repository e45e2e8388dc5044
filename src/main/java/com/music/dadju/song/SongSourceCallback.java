/*
 * Adapts PlaylistFetcher's callback to one AudioItem: a list result goes to
 * Audio271761.handlePlaylistResult together with that item, and a path result may overwrite the
 * activity's lastPath.
 */
package com.music.dadju.song;

/**
 * Playlist callback bound to one item that forwards playlist results to the activity.
 */
final class SongSourceCallback implements PlaylistFetcher.PlaylistCallback {

    final AudioItem item;
    final Audio271761 audio;

    SongSourceCallback(Audio271761 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(PlaylistData playlist) {
        Audio271761.handlePlaylistResult(audio, item, playlist);
    }

    @Override
    public final void onPathResult(String path, int errCode) {
        // Only codes -3 and -1 keep the reported path
        switch (errCode) {
            // So the -2 that PlaylistFetcher gives for an unreadable list leaves lastPath as it
            // was.
            default:
                return;
            // These empty cases fall out of the switch to the assignment. The default case returns
            // first.
            case -3:
            case -1:
        }
        audio.lastPath = path;
    }
}
