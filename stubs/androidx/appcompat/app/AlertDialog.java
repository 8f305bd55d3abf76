package androidx.appcompat.app;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

/**
 * Stand-in for androidx.appcompat.app.AlertDialog: a platform Dialog showing the builder's view
 * with its cancelable flag and its cancel and key listeners.
 */
public class AlertDialog extends Dialog {

    /** mAlert */
    public final AlertController f;

    protected AlertDialog(Context context, int themeResId) {
        super(context, themeResId);
        f = new AlertController(getContext());
    }

    /** Stand-in for AlertDialog.Builder. */
    public static class Builder {

        /** P */
        public final AlertController.AlertParams a = new AlertController.AlertParams();
        final Context context;
        final int themeResId;

        public Builder(Context context, int themeResId) {
            this.context = context;
            this.themeResId = themeResId;
        }

        /** setView */
        public Builder b(android.view.View view) {
            a.k = view;
            return this;
        }

        public Builder setView(android.view.View view) { return b(view); }

        public Builder setCancelable(boolean cancelable) {
            a.f = cancelable;
            return this;
        }

        public Builder setOnCancelListener(android.content.DialogInterface.OnCancelListener listener) {
            a.onCancelListener = listener;
            return this;
        }

        /** create */
        public AlertDialog a() {
            AlertDialog dialog = new AlertDialog(context, themeResId);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            if (a.k != null) dialog.setContentView(a.k);
            dialog.setCancelable(a.f);
            if (a.f) dialog.setCanceledOnTouchOutside(true);
            dialog.setOnCancelListener(a.onCancelListener);
            dialog.setOnKeyListener(a.h);
            return dialog;
        }

        public AlertDialog create() { return a(); }
    }
}
