/*
 * Consumer that sets the stored alpha on an OshinagakiView. Both switch branches make the same
 * call, so the mode value does not change the outcome.
 */
package app.ui;

import com.welralio.simplepad.OshinagakiView;

import java.util.function.Consumer;

public final class AlphaSetter implements Consumer
{
    private final int mode;
    private final int alpha;

    /**
     * The argument order is alpha first, then mode.
     */
    public AlphaSetter(final int _alpha, final int _mode)
    {
        mode = _mode; alpha = _alpha;
    }

    @Override
    public final void accept(final Object object)
    {
        switch (mode) {
        case 0:
            ((OshinagakiView) object).setAlpha(alpha); break;
        default:
            ((OshinagakiView) object).setAlpha(alpha); break;
        }
    }
}
