package com.google.android.material.datepicker;

import android.view.View;

import com.welralio.simplepad.OptionsFragment;

/**
 * The app's own click listener kept under this library package name: the Cancel button of the
 * target-apps dialog (OptionsFragment.showTargetAppsDialog).
 */
public final class q_2 implements View.OnClickListener
{
    private final int kind;
    private final Object owner;

    public q_2(final Object _owner, final int _kind)
    {
        kind = _kind; owner = _owner;
    }

    @Override
    public final void onClick(final View v)
    {
        // Kind 4 closes the options page's dialog, as the back key does (BackKeyListener kind 0).
        switch (kind) {
        default:
            ((OptionsFragment) owner).dismissDialog();
            break;
        } // END switch (kind)
    }
}
