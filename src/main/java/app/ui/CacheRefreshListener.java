/*
 * Reacts to an update of the app-info cache by redrawing whichever view waits on it: the
 * target-apps list, or the command list of an overlay dialog. The target and the kind are fixed at
 * construction and taken apart in onCacheUpdated.
 */
package app.ui;

import com.welralio.simplepad.AppInfoLoader;
import com.welralio.simplepad.DVTargetApps;
import com.welralio.simplepad.OverlayDialog;

public final class CacheRefreshListener implements AppInfoLoader.CacheListener
{
    /**
     * Chooses the cast in onCacheUpdated; only 0 is singled out.
     */
    private final int kind;
    private final Object target;

    public CacheRefreshListener(final Object _target, final int _kind)
    {
        kind = _kind; target = _target;
    }

    @Override
    public final void onCacheUpdated()
    {
        // Kind 0 expects a DVTargetApps. Every other kind expects an OverlayDialog, and a
        // mismatched target throws ClassCastException.
        switch (kind) {
        case 0: ((DVTargetApps) target).refresh(); break;
        default:
            final OverlayDialog dialog = (OverlayDialog) target;
            if (dialog.commandList != null) {
                // The list is refreshed only while its dialog is on screen.
                if (dialog.commandDialog != null
                    && dialog.commandDialog.isShowing()) {
                    dialog.commandList.resolveCommandIcons(dialog.appInfoLoader);
                }
            }
            break;
        }
    }
}
