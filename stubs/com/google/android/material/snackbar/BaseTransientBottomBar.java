package com.google.android.material.snackbar;

import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Stand-in for com.google.android.material.snackbar.BaseTransientBottomBar: a bar laid at the
 * bottom of its parent while shown, taken off after its duration or when dismissed.
 */
public abstract class BaseTransientBottomBar<B extends BaseTransientBottomBar<B>> {

    public static final int LENGTH_SHORT = -1;
    public static final int LENGTH_LONG = 0;

    /** The bar's layout, whose child 0 is its content. */
    public final ViewGroup view;
    final ViewGroup parent;
    final int duration;
    final Handler handler = new Handler(Looper.getMainLooper());
    final Runnable timeout = () -> dispatchDismiss(2);

    protected BaseTransientBottomBar(ViewGroup parent, ViewGroup content, int duration) {
        this.parent = parent;
        this.duration = duration;
        view = new FrameLayout(parent.getContext());
        view.addView(content);
    }

    /**
     * Shown at once, with no animation and no queue, while the library shows one bar at a time
     * through its manager.
     */
    public void show() {
        if (view.getParent() == null) {
            parent.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        }
        handler.removeCallbacks(timeout);
        handler.postDelayed(timeout, duration == LENGTH_SHORT ? 1500 : duration == LENGTH_LONG ? 2750 : duration);
    }

    public void dispatchDismiss(int event) {
        handler.removeCallbacks(timeout);
        if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
    }
}
