/*
 * Handles the outcome of an HtmlTrackInfoTask status-page fetch for one AudioItem. A result is
 * passed to the owner's showTrackInfo along with that item.
 */
package com.telbevik.ellymangatsongs;

final class Audio306911StreamInfoCallback implements HtmlTrackInfoTask.StatusPageCallback {
	
	final Audio306911 owner;
	
	final AudioItem item;
	
	Audio306911StreamInfoCallback(final Audio306911 owner, final AudioItem item) {
		
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(MetadataResult result) {
		
		this.owner.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(String html, int status) {
		
		// Only these two statuses keep the HTML. All others are ignored.
		switch (status) {
			case HtmlTrackInfoTask.STATUS_FAILED:
			case HtmlTrackInfoTask.STATUS_NOT_STATUS_PAGE:
				// This overwrites any HTML kept earlier, so only the latest failing page remains.
				this.owner.lastBadHtml = html;
				break;
			default:
				break;
		}
	}
}
