/*
 * Stores the replay count picked in an options submenu and redraws the options menu.
 */
package com.welralio.simplepad;

import android.view.View;

public class RecPlayCountListener implements MenuPopups.MenuCallback {
    
    public final OptionsFragment owner;

    @Override
    public boolean onItemClick(View view, int which, CharSequence text, boolean isChecked) {
        // Negative values are ignored. Otherwise which becomes recPlayCount directly, and the menu
        // always stays open.
        if(which >= 0) {
            // No upper bound is applied here, so the values the menu offers set the range.
            PrefsHelper.PadSettings.recPlayCount = which;
            OptionsFragment.saveSettings(owner);
            owner.refreshMenu();
        }
        return false;
    }

    @Override
    public void onDismissed() {
    }

    public RecPlayCountListener(OptionsFragment fragment) {
        owner = fragment;
    }
}
