/*
 * Closes the options page's dialog when its Cancel button is pressed.
 */
package com.welralio.simplepad;

import android.view.View;

/**
 * The Cancel button of the target-apps dialog (OptionsFragment.showTargetAppsDialog).
 */
public final class TargetAppsCancelListener implements View.OnClickListener
{
    private final int kind;
    private final Object owner;

    public TargetAppsCancelListener(final Object _owner, final int _kind)
    {
        kind = _kind; owner = _owner;
    }

    @Override
    public final void onClick(final View v)
    {
        // Kind 4 closes the options page's dialog, as the back key does (BackKeyListener kind 0).
        switch (kind) {
        // There are no other cases, so every kind lands here, and owner must be an OptionsFragment
        // or the cast throws.
        default:
            ((OptionsFragment) owner).dismissDialog();
            break;
        } // END switch (kind)
    }
}
