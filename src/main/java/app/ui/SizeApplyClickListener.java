/*
 * Apply button of the screen-size dialog. With a MainActivity available, it sets screen type 2 and
 * parses the entered width and height into SystemSettings. It stores the formatted size under
 * "sys_screensize", saves the screen type, and marks "updateoverlay" through AppHelpers.putNow. It
 * then refreshes the options menu and always closes the dialog.
 */
package app.ui;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.View;

import com.welralio.simplepad.AppHelpers;
import com.welralio.simplepad.PrefsHelper.SystemSettings;
import com.welralio.simplepad.DVInputSize;
import com.welralio.simplepad.MainActivity;
import com.welralio.simplepad.OptionsFragment;

public final class SizeApplyClickListener implements View.OnClickListener {
    private final OptionsFragment settings;
    private final DVInputSize sizeInput;
    private final Dialog dialog;

    @Override
    public final void onClick(final View v) {
        final OptionsFragment settings = this.settings;
        final DVInputSize sizeInput = this.sizeInput;
        final Dialog dialog = this.dialog;
        final MainActivity activity;
        if ((activity = settings.getMainActivity()) != null) {
            final SharedPreferences prefs = activity.getPrefs();
            // update settings
            SystemSettings.screenType = 2;
            final String s = sizeInput.getWidthHeight();
            if (prefs != null) {
                // Parsing happens only with preferences present, so the parsed size and the stored
                // string are always updated together.
                SystemSettings.parseScreenSize(s);
                prefs.edit()
                     .putString("sys_screensize",
                                SystemSettings.formatScreenSize())
                     .apply();
            }
            SystemSettings.saveScreenType(prefs);
            if (prefs != null) {
                AppHelpers.putNow(prefs.edit(), "updateoverlay");
            }
            settings.refreshMenu();
        } // if activity
        // whatever happens, close the dialog
        if (dialog != null) {
            // cancel, unlike dismiss, also fires the dialog's cancel listener. It runs even when
            // no activity was found.
            dialog.cancel();
        } // FI dialog
    }

    public SizeApplyClickListener(final OptionsFragment _settings,
                                  final DVInputSize _sizeInput,
                                  final Dialog _dialog) {
        settings = _settings;
        sizeInput = _sizeInput;
        dialog = _dialog;
    }
}
