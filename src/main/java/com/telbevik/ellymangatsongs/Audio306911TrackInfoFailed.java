/*
 * Runs when track info cannot be got: it removes dialog 3 and shows a long toast saying the track
 * info is unavailable.
 */
package com.telbevik.ellymangatsongs;

import android.widget.Toast;

final class Audio306911TrackInfoFailed implements Runnable {
	
	final Audio306911 owner;
	
	Audio306911TrackInfoFailed(final Audio306911 owner) {
		
		this.owner = owner;
	}
	

	@Override
	public final void run() {
		
		this.owner.removeDialog(3);
		// The owner serves as the Context, so the toast uses its resources and lifetime.
		Toast.makeText(this.owner, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
