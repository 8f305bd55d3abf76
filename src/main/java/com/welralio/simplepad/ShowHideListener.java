/*
 * Handles the show-and-hide menu. Item 255 opens a frequency submenu with intervals from 500 to
 * 2500, and item 256 opens the target-app picker only when the activity is ready; otherwise it
 * shows an unlock snackbar. Any other item that differs from the current visibility mode becomes
 * the new mode, which is saved and the menu redrawn.
 */
package com.welralio.simplepad;

import android.view.Gravity;
import android.view.View;

import java.util.ArrayList;

public class ShowHideListener implements MenuPopups.MenuCallback {
    public final OptionsFragment owner;

    public ShowHideListener(OptionsFragment fragment) {
        owner = fragment;
    }

    @Override
    public boolean onItemClick(View view, int which, CharSequence text, boolean isChecked) {
        // 255 opens the frequency submenu; its picks are handled by AppIntervalListener.
        if(which == 255) {
            ArrayList<MenuPopups.MenuEntry> items = new ArrayList<>();
            items.add(new MenuPopups.MenuEntry(owner.getString(R.string.padoption_showhide_frequencyhighest), 500));
            items.add(new MenuPopups.MenuEntry(owner.getString(R.string.padoption_showhide_frequencyhigh), 1000));
            items.add(new MenuPopups.MenuEntry(owner.getString(R.string.padoption_showhide_frequencydefault), 1500));
            items.add(new MenuPopups.MenuEntry(owner.getString(R.string.padoption_showhide_frequencylow), 2000));
            items.add(new MenuPopups.MenuEntry(owner.getString(R.string.padoption_showhide_frequencylowest), 2500));
            // The popup is placed at the top left with the floating list background, and the
            // interval values become the entry values passed to AppIntervalListener.
            MenuPopups.showPopupMenu(owner.getContext(), view, owner.getView(), 0, items, false, null, new AppIntervalListener(owner), Gravity.TOP | Gravity.LEFT, R.drawable.floating_list_background);
        } else if(which == 256) {
            if(!owner.activityReady) {
                owner.getMainActivity().showPurchaseSnackbar(R.string.snackbar_getunlocktosetappforpad);
            } else {
                OptionsFragment.showTargetAppsDialog(owner);
            }
        } else if(PrefsHelper.PadSettings.visApp != which){
            // A non-zero mode opens the target-app dialog when coming from mode 0, or when no apps
            // are chosen yet. Without usage access, only the snackbar is shown.
            if (which != 0) {
                MainActivity a = owner.getMainActivity();
                if(a != null && !a.hasUsageAccess()) {
                    a.showOpenSettingSnackbar(R.string.snackbar_setusagestats);
                } else {
                    if (PrefsHelper.PadSettings.visApp != 0) {
                        if (PrefsHelper.PadSettings.visAppList == null || PrefsHelper.PadSettings.visAppList.size() <= 0) {
                            PrefsHelper.PadSettings.visApp = which;
                            OptionsFragment.showTargetAppsDialog(owner);
                        }
                    } else {
                        PrefsHelper.PadSettings.visApp = which;
                        OptionsFragment.showTargetAppsDialog(owner);
                    }
                }
            }
            // This runs on every path through this branch, including when usage access is missing,
            // so the new mode is always stored even if no dialog was shown.
            PrefsHelper.PadSettings.visApp = which;
            OptionsFragment.saveSettings(owner);
            owner.refreshMenu();
        }
        return false;
    }

    @Override
    public void onDismissed() {
    }
}
