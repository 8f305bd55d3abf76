/*
 * Positive button of the consent dialog. It records consent as true under "consentaccserv" and
 * closes the dialog. If the listener was built with enableService, it then opens the accessibility
 * settings through the activity.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.welralio.simplepad.MainActivity;

public final class ConsentClickListener implements DialogInterface.OnClickListener {
    private final MainActivity activity;
    private final SharedPreferences prefs;
    private final boolean enableService;

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        final MainActivity activity = this.activity;
        final boolean enableService = this.enableService;
            final SharedPreferences prefs = this.prefs;
        // commit writes synchronously, so the flag is saved before the settings screen opens.
        prefs.edit()
             .putBoolean("consentaccserv", true)
             .commit();
        // dialog may be null, in which case only the preference and the settings step run.
        if (dialog != null) {
            dialog.dismiss();
        } // FI dialog
        // open the accessibility settings if requested
        if (enableService) {
            activity.openAccessibilitySettings();
        } // FI enableService
    }

    public ConsentClickListener(final MainActivity _activity,
                                final SharedPreferences _prefs,
                                final boolean _enableService) {
        activity = _activity;
        prefs = _prefs;
        enableService = _enableService;
    }
}
