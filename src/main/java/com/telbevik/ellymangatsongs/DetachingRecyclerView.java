package com.telbevik.ellymangatsongs;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * RecyclerView that detaches its adapter when the view is detached from the window.
 * This allows clearing references to the Context where the RecyclerView was created.
 */
public class DetachingRecyclerView extends RecyclerView {

    /**
     * Detaching the adapter on window detach lets the view drop its adapter reference.
     */
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true also removes and recycles the views currently shown.
        swapAdapter( null, true );
    }
}
