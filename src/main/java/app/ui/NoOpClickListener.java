/*
 * Dialog click listener that does nothing, shared as one static instance for buttons whose only
 * effect is the dialog's own dismissal.
 */
package app.ui;

import android.content.DialogInterface;

public final class NoOpClickListener implements DialogInterface.OnClickListener {
    public static final NoOpClickListener instance
            = new NoOpClickListener();

    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}
