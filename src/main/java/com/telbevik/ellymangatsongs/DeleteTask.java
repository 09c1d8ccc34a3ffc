/*
 * Deletes the given paths on the AsyncTask worker thread and reports the combined result to the
 * callback on the main thread.
 */
package com.telbevik.ellymangatsongs;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and hands the callback true when all of them were deleted.
 */
public class DeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onResult(boolean result);
    }

    private final DeleteCallback callback;

    public DeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            // &= does not short-circuit, so every path is tried even after a failure. With paths a
            // and b, a failing delete of a still deletes b and the result is false. A missing file
            // counts as a failure, and no paths at all give true.
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // The callback may be null, and the result is then dropped.
        if (callback != null) callback.onResult(result);
    }
}
