/*
 * Takes the track info fetched for an AudioItem, fills the owner's track-info fields and shows
 * dialog 2 with them. It first removes dialog 3 and ends the owner's fetch. Title and description
 * always come from the item, whatever the track info holds.
 */
package com.telbevik.ellymangatsongs;

final class Audio306911FileInfoCallback implements MetadataCallback {
	
	final Audio306911 owner;
	
	final AudioItem item;
	
	Audio306911FileInfoCallback(final Audio306911 owner, final AudioItem item) {
		
		this.owner = owner;
		this.item = item;
	}
	

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		
		// The fields below are filled before formatTrackInfo and showDialog(2) read them.
		this.owner.removeDialog(3);
		this.owner.endTrackInfoFetch();
		this.owner.trackInfoTitle = this.item.title;
		// Without track info, artist, album and year are emptied so values from an earlier track
		// are not shown.
		if (trackInfo != null) {
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		// Always cleared on this path.
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.formatTrackInfo();
		// This flag is set before configureTrackInfoWindow and showDialog(2) run, so both see it
		// as true.
		this.owner.showingTrackInfo = true;
		this.owner.configureTrackInfoWindow();
		this.owner.showDialog(2);
	}
}
