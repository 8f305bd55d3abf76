/*
 * Shows billing outcomes as snackbars on the host activity. Both callbacks first clear any
 * callback held by the application's billing helper. onError then replaces the current snackbar
 * with a short warning-colored message, and onResult shows the result message and schedules the
 * activity's dismiss runnable.
 */
package com.welralio.simplepad;

import android.widget.TextView;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.snackbar.SnackbarContentLayout;

public class SnackbarPresenter implements BillingHelper.BillingCallback {
    public final MainActivity activity;

    @Override
    public void onError(int resid, int nTry) {
        final int duration = BaseTransientBottomBar.LENGTH_SHORT;
        StrApplication app = activity.getStrApplication();
        if (app != null) {
            BillingHelper helper = app.usageMonitor;
            if (helper.callback != null) {
                helper.callback = null;
            }
        }
        // nTry fills the resource's format placeholder, if it has one.
        final String s = activity.getString(resid, nTry);
        if (activity.snackbar != null) {
            activity.snackbar.dispatchDismiss(3);
        }
        activity.snackbar = Snackbar.make(activity
                        .findViewById(android.R.id.content)
                , s, duration);
        int clr = activity.getColor(R.color.colorTextWarning);
        TextView textView = ((SnackbarContentLayout) activity.snackbar.view.getChildAt(0)).getMessageView();
        textView.setTextColor(clr);
        activity.snackbar.show();
    }

    @Override
    public void onResult(int resid) {
        StrApplication app = activity.getStrApplication();
        if (app != null) {
            BillingHelper helper = app.usageMonitor;
            if (helper.callback != null) {
                helper.callback = null;
            }
        }
        activity.showSnackbar(resid, 0, 0);
        activity.handler.removeCallbacks(activity.dismissRunnable);
        // Any pending dismiss is cancelled first, so at most one runs, 750 ms after this result,
        // and only while the device is not unlocked.
        if (app != null && !app.deviceUnlocked) {
            activity.handler.postDelayed(activity.dismissRunnable, 750);
        }
    }

    public SnackbarPresenter(MainActivity activity) {
        this.activity = activity;
    }

}
