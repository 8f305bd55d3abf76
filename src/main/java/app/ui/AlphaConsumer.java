/*
 * Consumer that sets one fixed alpha on each OshinagakiView it receives; any other object type
 * throws ClassCastException.
 */
package app.ui;

import com.welralio.simplepad.OshinagakiView;

import java.util.function.Consumer;

public final class AlphaConsumer implements Consumer
{
    private final int alpha;

    @Override
    public final void accept(final Object object)
    {
        ((OshinagakiView) object).setAlpha(alpha);
    }

    public AlphaConsumer(final int _alpha)
    {
        alpha = _alpha;
    }
}
