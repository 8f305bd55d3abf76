/*
 * Holds display state for an inflated linear layout: a visibility flag, an alpha value and a dirty
 * flag that setAlpha raises. After inflation it also keeps references to the icon frame and the
 * title view.
 */
package com.welralio.simplepad;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class OverlayToast extends LinearLayout {
    public boolean visible = false;
    /**
     * Starts true and is set again by every setAlpha call; nothing here clears it.
     */
    public boolean dirty = true;
    public int alpha = 255;

    public FrameLayout iconFrame = null;
    public TextView titleView = null;

    public OverlayToast(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        iconFrame = findViewById(R.id.frame_icon);
        ImageView iconView = findViewById(android.R.id.icon);
        ImageView iconViewLT = findViewById(R.id.icon_lt);
        ImageView iconViewRB = findViewById(R.id.icon_rb);
        titleView = findViewById(android.R.id.title);
        TextView countView = findViewById(R.id.text_count);
    }

    public void setAlpha(int value) {
        alpha = value;
        dirty = true;
    }

    @Override
    public synchronized boolean isAttachedToWindow() {
        return false;       // always reported as detached
    }

    /**
     * An overload taking a boolean; it only records the flag and leaves the view's own visibility
     * as it is.
     */
    public void setVisibility(boolean value) {
        visible = value;
    }

}
