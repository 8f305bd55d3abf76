/*
 * On cancel, dismisses the owner's listDialog if one is open and clears the field, so the owner
 * keeps no closed dialog.
 */
package app.ui;

import android.app.Dialog;
import android.content.DialogInterface;

import com.welralio.simplepad.OverlayDialog;

public final class OverlayDialogCancelListener implements DialogInterface.OnCancelListener {
    private final OverlayDialog owner;

    @Override
    public final void onCancel(DialogInterface dialog) {
        // The cancelled dialog passed in is not used; only the owner's listDialog is acted on.
        final Dialog listDialog;
        if ((listDialog = this.owner.listDialog) != null) {
            listDialog.dismiss();
        }
        this.owner.listDialog = null;
    } // onCancel(dialog)

    public OverlayDialogCancelListener(final OverlayDialog _owner) {
        owner = _owner;
    }
}
