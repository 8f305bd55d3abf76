/*
 * Dialog key listener that closes a dialog when Back is released. Kind 0 treats owner as an
 * OptionsFragment and calls dismissDialog; any other kind treats it as an OverlayDialog and calls
 * disposeCommandDialog.
 */
package app.ui;

import android.content.DialogInterface;
import android.view.KeyEvent;

import com.welralio.simplepad.OptionsFragment;
import com.welralio.simplepad.OverlayDialog;

public final class BackKeyListener implements DialogInterface.OnKeyListener
{
    private final int kind;
    private final Object owner;

    public BackKeyListener(final MainActivityFragment _owner, final int _kind)
    {
        kind  = _kind; owner = _owner;
    }

    @Override
    public final boolean onKey(DialogInterface dialog,
                               int keyCode, KeyEvent event)
    {
        switch (kind) {
        case 0: {
            final OptionsFragment instance = (OptionsFragment) owner;
            // Only the release of a Back press that was not canceled is consumed. The key-down and
            // any canceled press return false, so other handling still sees them.
            if (event != null && keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_UP
                && !event.isCanceled()) {
                instance.dismissDialog();
                return true;
            }
            return false;
        }
        default: {
            final OverlayDialog instance = (OverlayDialog) owner;
            if (event != null && keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_UP
                && !event.isCanceled()) {
                instance.disposeCommandDialog();
                return true;
            }
            return false;
        }
        } // END switch (kind)
    }
}
