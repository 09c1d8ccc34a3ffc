/*
 * Shows dialog 2 for an AudioItem when there is no track info: it removes dialog 3, ends the
 * owner's fetch, and fills the owner's fields from the item alone before formatting and showing
 * them.
 */
package com.telbevik.ellymangatsongs;

final class Audio306911ShowItemInfo implements Runnable {
	
	final Audio306911 owner;
	
	final AudioItem item;
	
	Audio306911ShowItemInfo(final Audio306911 owner, final AudioItem item) {
		
		this.owner = owner;
		this.item = item;
	}
	

	@Override
	public final void run() {
		
		this.owner.removeDialog(3);
		this.owner.endTrackInfoFetch();
		// Here the window is configured before the fields are set, unlike the callback that has
		// track info.
		this.owner.configureTrackInfoWindow();
		this.owner.trackInfoTitle = this.item.title;
		// No track info is available on this path, so only the item's title and description are
		// shown.
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.formatTrackInfo();
		// This is set after formatting and window setup, while in the callback with track info it
		// comes before configureTrackInfoWindow.
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
