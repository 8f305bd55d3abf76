package androidx.appcompat.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

/**
 * Stand-in for androidx.appcompat.app.AlertController: holds the dialog's positive button. No
 * caller sets a positive button, so it stays hidden and out of the layout, as the real one does.
 */
public class AlertController {

    /** mButtonPositive */
    public final Button o;

    public AlertController(Context context) {
        o = new Button(context);
        o.setVisibility(View.GONE);
    }

    /** Stand-in for AlertController.AlertParams, what the builder collects. */
    public static class AlertParams {
        /** mView, mCancelable, mOnKeyListener. */
        public View k;
        public boolean f = true;
        public DialogInterface.OnKeyListener h;
        public DialogInterface.OnCancelListener onCancelListener;
    }
}
