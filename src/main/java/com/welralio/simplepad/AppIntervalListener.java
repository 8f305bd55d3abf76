/*
 * Saves the frequency picked in a submenu of the options page into the static pad settings and
 * redraws the menu.
 */
package com.welralio.simplepad;

import android.view.View;

public class AppIntervalListener implements MenuPopups.MenuCallback {
    public final OptionsFragment owner;

    public AppIntervalListener(OptionsFragment fragment) {
        owner = fragment;
    }

    @Override
    public boolean onItemClick(View view, int which, CharSequence text, boolean isChecked) {
        // which is the value picked in the frequency submenu that ShowHideListener builds.
        // Settings are saved only on a change.
        if(PrefsHelper.PadSettings.appInterval != which) {
            // The value is set before saveSettings and refreshMenu, so both read the new interval.
            PrefsHelper.PadSettings.appInterval = which;
            OptionsFragment.saveSettings(owner);
            owner.refreshMenu();
        }
        return false;
    }

    @Override
    public void onDismissed() {
    }
}
