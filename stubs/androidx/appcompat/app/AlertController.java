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

    public final Button mButtonPositive;

    public AlertController(Context context) {
        // Made at once here; AppCompat finds its button in the dialog's layout.
        mButtonPositive = new Button(context);
        mButtonPositive.setVisibility(View.GONE);
    }

    /** Stand-in for AlertController.AlertParams, what the builder collects. */
    public static class AlertParams {
        public View mView;
        public boolean mCancelable = true;
        public DialogInterface.OnKeyListener mOnKeyListener;
        public DialogInterface.OnCancelListener mOnCancelListener;
    }
}
