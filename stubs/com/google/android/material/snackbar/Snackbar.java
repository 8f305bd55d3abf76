package com.google.android.material.snackbar;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Stand-in for com.google.android.material.snackbar.Snackbar: a message with an optional action,
 * shown at the bottom of the window's content view; the action runs its listener and dismisses.
 */
public class Snackbar extends BaseTransientBottomBar<Snackbar> {

    Snackbar(ViewGroup parent, int duration) {
        super(parent, new SnackbarContentLayout(parent.getContext()), duration);
    }

    public static Snackbar make(View view, CharSequence text, int duration) {
        ViewGroup parent = findSuitableParent(view);
        if (parent == null) {
            throw new IllegalArgumentException("No suitable parent found from the given view. Please provide a valid view.");
        }
        Snackbar snackbar = new Snackbar(parent, duration);
        snackbar.content().getMessageView().setText(text);
        return snackbar;
    }

    public static Snackbar make(View view, int resId, int duration) {
        return make(view, view.getResources().getText(resId), duration);
    }

    /** The content view, else the outermost FrameLayout above the view. */
    static ViewGroup findSuitableParent(View view) {
        // This stub never looks for a CoordinatorLayout, though the library stops at the first one
        // it meets.
        ViewGroup fallback = null;
        while (view != null) {
            if (view instanceof FrameLayout) {
                if (view.getId() == android.R.id.content) return (ViewGroup) view;
                fallback = (ViewGroup) view;
            }
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        return fallback;
    }

    SnackbarContentLayout content() { return (SnackbarContentLayout) view.getChildAt(0); }

    public Snackbar setAction(CharSequence text, final View.OnClickListener listener) {
        final android.widget.Button action = content().getActionView();
        if (TextUtils.isEmpty(text) || listener == null) {
            action.setVisibility(View.GONE);
            action.setOnClickListener(null);
        } else {
            action.setVisibility(View.VISIBLE);
            action.setText(text);
            action.setOnClickListener(v -> {
                listener.onClick(v);
                dispatchDismiss(1);
            });
        }
        return this;
    }
}
