/*
 * Negative button of the consent dialog. It stores false under "consentaccserv" and closes the
 * first dialog. It then shows a second dialog from the dialog_disagreeaccserv layout, whose close
 * button uses the shared no-op listener and relies on the dialog dismissing itself.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.welralio.simplepad.MainActivity;
import com.welralio.simplepad.R;

public final class DisagreeClickListener implements DialogInterface.OnClickListener {
    private final MainActivity activity;
    private final SharedPreferences prefs;

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        final MainActivity activity = this.activity;
        final SharedPreferences prefs = this.prefs;
        prefs.edit()
             .putBoolean("consentaccserv", false)
             .commit();
        if (dialog != null) {
            dialog.dismiss();
        }
        Dialog disagreeDialog;
        LinearLayout linear;
        // Inflating with a null parent means the layout's root parameters are not applied until
        // the dialog hosts the view.
        linear = (LinearLayout)
            LayoutInflater.from(activity)
                          .inflate(R.layout.dialog_disagreeaccserv, null);
        disagreeDialog = new AlertDialog.Builder(activity)
            .setView(linear)
            .setCancelable(true)
            .setPositiveButton(R.string.s_dialog_close,
                               NoOpClickListener.instance)
            .create();
        // Together with setCancelable, this lets Back or a tap outside close the notice as well as
        // the button.
        disagreeDialog.setCanceledOnTouchOutside(true);
        disagreeDialog.show();
    } // onClick(dialog, which)

    public DisagreeClickListener(final MainActivity _activity,
                                 final SharedPreferences _prefs) {
        activity = _activity;
        prefs = _prefs;
    }
}
