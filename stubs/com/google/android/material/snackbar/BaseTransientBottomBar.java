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

    /** view: the bar's layout, whose child 0 is its content. */
    public final ViewGroup i;
    final ViewGroup parent;
    final int duration;
    final Handler handler = new Handler(Looper.getMainLooper());
    final Runnable timeout = () -> b(2);

    protected BaseTransientBottomBar(ViewGroup parent, ViewGroup content, int duration) {
        this.parent = parent;
        this.duration = duration;
        i = new FrameLayout(parent.getContext());
        i.addView(content);
    }

    /** show */
    public void m() {
        if (i.getParent() == null) {
            parent.addView(i, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        }
        handler.removeCallbacks(timeout);
        handler.postDelayed(timeout, duration == LENGTH_SHORT ? 1500 : duration == LENGTH_LONG ? 2750 : duration);
    }

    /** dispatchDismiss(event) */
    public void b(int event) {
        handler.removeCallbacks(timeout);
        if (i.getParent() instanceof ViewGroup) ((ViewGroup) i.getParent()).removeView(i);
    }
}
