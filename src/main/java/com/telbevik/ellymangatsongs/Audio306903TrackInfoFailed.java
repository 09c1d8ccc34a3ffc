/*
 * Reports a failed track info lookup by removing the waiting dialog and showing a long toast,
 * using the activity as the toast's context.
 */
package com.telbevik.ellymangatsongs;

import android.widget.Toast;

final class Audio306903TrackInfoFailed implements Runnable {
    final Audio306903 audio;

    Audio306903TrackInfoFailed(Audio306903 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        /// Failed to get track info
        audio.removeDialog(Audio306903.SHOW_WAITING_FOR_TRACK_ENTRY_DIALOG);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
