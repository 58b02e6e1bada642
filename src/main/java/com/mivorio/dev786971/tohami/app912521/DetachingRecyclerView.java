/*
 * A RecyclerView subclass that changes only its detach step: after the normal detach work, it
 * drops its adapter and clears out the views it currently shows.
 */
package com.mivorio.dev786971.tohami.app912521;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * RecyclerView that releases its adapter when it is detached from the window.
 */
public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public DetachingRecyclerView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Runs after super so the normal detach work finishes first; passing true also removes and
        // recycles the views that are shown now.
        swapAdapter(null, true);
    }
}
