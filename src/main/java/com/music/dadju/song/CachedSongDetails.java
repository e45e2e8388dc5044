/*
 * Runs on the main thread once a cached track's tags have been read. It resets the activity's
 * detail fields, fills them from the item and the tags, builds the dialog text and opens dialog 2
 * again.
 */
package com.music.dadju.song;

final class CachedSongDetails implements TrackInfoListener {

    final AudioItem item;
    final Audio271761 audio;

    CachedSongDetails(Audio271761 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti) {
        // Dismisses dialog 3 before dialog 2 opens.
        audio.removeDialog(3);
        // Clearing first stops fields from a previous item from leaking in. A null track info
        // leaves artist, album and genre as empty strings.
        Audio271761.clearDetails(audio);
        audio.detailTitle = item.title;
        if (ti != null) {
            audio.detailArtist = ti.artist;
            audio.detailAlbum = ti.album;
            audio.detailGenre = ti.genre;
        } else {
            audio.detailArtist = "";
            audio.detailAlbum = "";
            audio.detailGenre = "";
        }
        audio.detailComment = "";
        audio.detailSource = item.source;
        // Must follow the assignments above, because applyDetails copies the fields into
        // detailText just once.
        Audio271761.applyDetails(audio);
        audio.showDetails = true;
        // Without this, showDialog(2) would reuse the dialog built for the previous song.
        Audio271761.prepareDetails(audio);
        audio.showDialog(2);
    }
}
