package com.welralio.simplepad;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

/** Linear layout manager for the command list of <code>DVCustomList</code>. */
public class NoScrollLayoutManager extends LinearLayoutManager {

    /**
     * Orientation and reverseLayout go straight to LinearLayoutManager, so VERTICAL with false
     * gives a top-to-bottom list.
     */
    public NoScrollLayoutManager(DVCustomList list, Context context, int orientation, boolean reverseLayout) {
        super(orientation, reverseLayout);
    }

    // Override Methods

    @Override
    public boolean canScrollVertically() {
        return false;
    }
}
