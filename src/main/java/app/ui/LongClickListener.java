/*
 * Long-click handler for an OverlayMenu that treats the menu's callback as an OverlayGlassPad and
 * passes it action code 9.
 */
package app.ui;

import android.view.View;

import com.welralio.simplepad.OverlayGlassPad;
import com.welralio.simplepad.OverlayMenu;

public final class LongClickListener implements View.OnLongClickListener
{
    private final OverlayMenu target;

    @Override
    public final boolean onLongClick(final View view)
    {
        final OverlayMenu           target = this.target;
        // Without a view or a callback, it returns false, leaving the long press unconsumed.
        if (view != null
            && target.callback != null) {
            final OverlayGlassPad glassPad = (OverlayGlassPad) target.callback;
            // long click: send action code 9
            glassPad.onMenuAction(9);
            return true;
        }
        return false;
    }

    public LongClickListener(final OverlayMenu _target)
    {
        target = _target;
    }
}
