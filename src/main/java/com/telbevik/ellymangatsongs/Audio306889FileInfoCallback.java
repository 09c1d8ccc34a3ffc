/*
 * Receives the metadata fetched for one audio item and shows it on the activity. The waiting
 * dialog is removed, the fetch is ended, and the activity's track info fields are filled from the
 * item and the metadata, then formatted and shown.
 */
package com.telbevik.ellymangatsongs;

final class Audio306889FileInfoCallback implements MetadataCallback {
    final Audio306889 audio;
    final AudioItem item;

    Audio306889FileInfoCallback(Audio306889 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        /// Loading track info dialog.
        audio.removeDialog(3);
        audio.endTrackInfoFetch();
        audio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year left blank.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.formatTrackInfo();
        audio.showingTrackInfo = true;
        audio.configureTrackInfoWindow();
        /// Track info dialog.
        audio.showDialog(2);
    }
}
