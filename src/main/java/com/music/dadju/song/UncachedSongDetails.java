/*
 * Fills the activity's detail fields from the item alone, after removing dialog 3, and then shows
 * dialog 2.
 */
package com.music.dadju.song;

/**
 * Fallback for when track info isn't used: only title and source are filled.
 */
final class UncachedSongDetails implements Runnable {

    final AudioItem item;
    final Audio271761 audio;

    UncachedSongDetails(Audio271761 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio271761.clearDetails(audio);
        Audio271761.prepareDetails(audio);
        audio.detailTitle = item.title;
        // These empty strings match what TrackInfo gives for missing tags, and the tests show that
        // the dialog then lists only the source.
        audio.detailArtist = "";
        audio.detailAlbum = "";
        audio.detailGenre = "";
        audio.detailComment = "";
        audio.detailSource = item.source;
        Audio271761.applyDetails(audio);
        audio.showDetails = true;
        audio.showDialog(2);
    }
}
