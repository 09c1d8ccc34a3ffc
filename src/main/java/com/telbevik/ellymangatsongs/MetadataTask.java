package com.telbevik.ellymangatsongs;

import android.os.AsyncTask;

/**
 * Base of the background tasks that fetch track info for the track info dialog, so that a screen
 * can hold and cancel whichever one runs. A cancelled task calls back nothing.
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
