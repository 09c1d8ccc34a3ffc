/*
 * Shows an item's own title and description in the track info dialog, after removing the waiting
 * dialog and ending the fetch. The artist, album, year and stream fields are left blank.
 */
package com.telbevik.ellymangatsongs;

final class Audio306889ShowItemInfo implements Runnable {
    final Audio306889 audio;
    final AudioItem item;

    Audio306889ShowItemInfo(Audio306889 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        /// No track info available: show the item's own title and description.
        audio.removeDialog(3);
        audio.endTrackInfoFetch();
        // Runs before the fields are filled, whereas the metadata callback configures the window
        // after formatting.
        audio.configureTrackInfoWindow();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.formatTrackInfo();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
