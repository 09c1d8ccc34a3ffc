/*
 * Shows an item's own title and description in the track info dialog, after removing the waiting
 * dialog and ending the fetch. The artist, album, year and stream fields are left blank.
 */
package com.telbevik.ellymangatsongs;

final class Audio306903ShowItemInfo implements Runnable {
    final Audio306903 audio;
    final AudioItem item;

    Audio306903ShowItemInfo(Audio306903 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        /// No track info available: show the item's own title and description.
        audio.removeDialog(Audio306903.SHOW_WAITING_FOR_TRACK_ENTRY_DIALOG);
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
        audio.showDialog(Audio306903.SHOW_TRACK_INFO_DIALOG);
    }
}
