package androidx.appcompat.app;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

/**
 * Stand-in for androidx.appcompat.app.AlertDialog: a platform Dialog showing the builder's view
 * with its cancelable flag and its cancel and key listeners.
 */
public class AlertDialog extends Dialog {

    public final AlertController mAlert;

    protected AlertDialog(Context context, int themeResId) {
        super(context, themeResId);
        mAlert = new AlertController(getContext());
    }

    /** Stand-in for AlertDialog.Builder. */
    public static class Builder {

        public final AlertController.AlertParams P = new AlertController.AlertParams();
        final Context context;
        final int themeResId;

        public Builder(Context context, int themeResId) {
            this.context = context;
            this.themeResId = themeResId;
        }

        public Builder setView(android.view.View view) {
            P.mView = view;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            P.mCancelable = cancelable;
            return this;
        }

        public Builder setOnCancelListener(android.content.DialogInterface.OnCancelListener listener) {
            P.mOnCancelListener = listener;
            return this;
        }

        public AlertDialog create() {
            AlertDialog dialog = new AlertDialog(context, themeResId);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // The view becomes the whole content here; AppCompat puts it in a custom panel inside
            // its alert layout.
            if (P.mView != null) dialog.setContentView(P.mView);
            dialog.setCancelable(P.mCancelable);
            if (P.mCancelable) dialog.setCanceledOnTouchOutside(true);
            dialog.setOnCancelListener(P.mOnCancelListener);
            dialog.setOnKeyListener(P.mOnKeyListener);
            return dialog;
        }
    }
}
