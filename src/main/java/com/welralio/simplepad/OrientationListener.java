/*
 * Turns a three-way orientation menu pick into a rotation-visibility bit mask, then saves it and
 * redraws the menu only when it changes. Pick 0 sets flags a and b, 1 sets only a and 2 sets only
 * b; in landscape the two are swapped. b sets bits 1 and 4, a sets bits 2 and 8, so pick 1 gives
 * 10 in portrait and 5 in landscape.
 */
package com.welralio.simplepad;

import android.view.View;

public class OrientationListener implements MenuPopups.MenuCallback {

    public final OptionsFragment owner;

    public OrientationListener(OptionsFragment fragment) {
        owner = fragment;
    }

    @Override
    public boolean onItemClick(View view, int which, CharSequence text, boolean isChecked) {
        // Other indexes are ignored; every path returns false.
        if(which != 0 && which != 1 && which != 2) {
            return false;
        }
        boolean a;
        boolean b;
        boolean modified = false;
        if(which == 0 || which == 1) {
            a = true;
        } else {
            a = false;
        }
        if(which == 0 || which == 2) {
            b = true;
        } else {
            b = false;
        }
        if(owner.landscape) {
            boolean t = a;
            a = b;
            b = t;
        }

        int vis = 0;
        if(b) {
            vis |= 1;
        }
        if(a) {
            vis |= 2;
        }
        if(b) {
            vis |= 4;
        }
        if(a) {
            vis |= 8;
        }
        if(vis != PrefsHelper.PadSettings.visRotation) {
            modified = true;
            PrefsHelper.PadSettings.visRotation = vis;
        }
        if(modified) {
            OptionsFragment.saveSettings(owner);
            owner.refreshMenu();
        }
        return false;
    }

    @Override
    public void onDismissed() {
    }
}
