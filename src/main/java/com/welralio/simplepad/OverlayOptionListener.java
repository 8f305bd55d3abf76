/*
 * Handles the overlay menu. Item 2 opens a dialog for entering a custom screen size, filled with
 * the current size. Any other item that differs from the stored screen type becomes the new type.
 * The new type is saved, a timestamp is written under "updateoverlay" so that key changes on every
 * switch, and the menu is redrawn.
 */
package com.welralio.simplepad;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import billing.PurchaseClickListener;
import app.ui.SizeApplyClickListener;

public class OverlayOptionListener implements MenuPopups.MenuCallback {
    public final OptionsFragment owner;

    public OverlayOptionListener(OptionsFragment fragment) {
        owner = fragment;
    }

    @Override
    public boolean onItemClick(View anchor, int which, CharSequence text, boolean
            isChecked) {
        // Item 2 is checked first, so it opens the dialog and is never stored as a screen type
        // here.
        if(which == 2) {
            String screenSize = PrefsHelper.SystemSettings.formatScreenSize();
            DVInputSize input = (DVInputSize) LayoutInflater.from(owner.getContext()).inflate(R.layout.dialog_inputsize, null);
            input.setBackgroundResource(R.color.colorItemBackground);
            Dialog dialog = new Dialog(owner.getContext(), R.style.Theme_StrAlertDialog);
            input.setTitle(R.string.pref_sys_setscreensize);
            input.setOnClickApply(new SizeApplyClickListener(owner, input, dialog));
            input.setOnClickCancel(new PurchaseClickListener(dialog, 1));
            input.setWidthHeight(screenSize);
            TextView titleView = (TextView) input.findViewById(R.id.tv_title);
            // The title, cancel and apply views are filled or hidden from the state of the input
            // view: a button shows only when its listener is set.
            if(titleView != null) {
                titleView.setText(input.title == null ? "" : input.title);
            }
            TextView cancelView = (TextView) input.findViewById(R.id.cancel);
            if(cancelView != null) {
                cancelView.setVisibility(input.cancelListener != null ? View.VISIBLE : View.GONE);
            }
            TextView applyView = (TextView) input.findViewById(R.id.apply);
            if(applyView != null) {
                applyView.setVisibility(input.applyListener != null ? View.VISIBLE : View.GONE);
            }
            // The window wraps its content and sits centered on a transparent background, so only
            // the inflated view's own background shows.
            WindowManager.LayoutParams attributes = dialog.getWindow().getAttributes();
            attributes.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            attributes.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            attributes.gravity = Gravity.CENTER;
            dialog.getWindow().setAttributes(attributes);
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.setContentView(input);
            // Back dismisses the dialog, but a touch outside does not.
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        } else if(which != PrefsHelper.SystemSettings.screenType) {
            MainActivity activity = owner.getMainActivity();
            // Without an activity nothing is changed, not even the stored type.
            if(activity == null) {
                return false;
            }
            SharedPreferences prefs = activity.getPrefs();
            PrefsHelper.SystemSettings.screenType = which;
            // Type 0 clears the cached size to (0, 0).
            if(PrefsHelper.SystemSettings.screenType == 0) {
                DisplaySizes.cachedSize.set(0, 0);
            }
            PrefsHelper.SystemSettings.saveScreenType(prefs);
            // prefs may be null; the type is still saved through saveScreenType and the menu still
            // refreshes.
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putLong("updateoverlay", System.currentTimeMillis());
                editor.apply();
            }
            owner.refreshMenu();
        }
        return false;
    }

    @Override
    public void onDismissed() {

    }
}
