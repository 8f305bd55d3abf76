/*
 * An image shown in its own window through windowManager and layoutParams that the caller sets.
 * Changes are recorded in fields such as visible, iconRes, angle and alpha, with dirty set by the
 * caller, and are applied by refreshRunnable. update either runs refreshRunnable at once or posts
 * it to a handler after dropping any earlier pending post. addToWindow, removeFromWindow,
 * isAttachedToWindow and the window steps of setBounds all synchronize on the view, so attached
 * changes under one lock. setBounds resizes by removing and re-adding the window, but moves it by
 * updating its layout.
 */
package com.welralio.simplepad;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.WindowManager;

public class OverlayPreview extends androidx.appcompat.widget.AppCompatImageView
{
    public Context context;
    public boolean attached;

    public boolean visible = false;

    public float scale;
    public int lastWidth, lastHeight;

    /**
     * Applied by refreshRunnable only when dirty is set.
     */
    public int alpha;
    public boolean repositionable;

    /** The smallest side in pixels. */
    public int minSize;
    /** The shown icon, its angle in degrees, and whether both still have to be applied. */
    public int iconRes;
    public float angle;
    public boolean dirty;

    public WindowManager.LayoutParams layoutParams;
    public WindowManager windowManager;

    public OverlayPreview( Context context, AttributeSet attrs )
    {
        super( context, attrs );

        this.context = context;
        attached = false;
        repositionable = true;
        alpha = 255;
    }

    /**
     * visible decides whether this run adds the view to the window or removes it. A changed icon
     * is drawn first, turned by angle.
     */
    public final Runnable refreshRunnable = () -> {
        if( dirty )
        {
            // dirty is cleared before the icon, rotation and alpha are applied, so a caller must
            // set it again for the next change to be drawn.
            dirty = false;
            setImageResource( iconRes );
            setRotation( angle );
            setImageAlpha( alpha );
        }
        if( visible ) addToWindow();
        else removeFromWindow();
    };

    @Override
    public synchronized boolean isAttachedToWindow()
    {
        return attached;
    }

    public void update( Handler handler )
    {
        if( handler == null )
        {
            // With no handler the refresh runs at once on the calling thread.
            refreshRunnable.run();
        }
        else
        {
            // Removing before posting collapses several updates made before the handler runs into
            // a single refresh.
            handler.removeCallbacks( refreshRunnable );
            handler.post( refreshRunnable );
        }
    }

    /**
     * Only stores the flag. The window changes at the next update.
     */
    public void setVisibility( boolean visibility ) {

        visible = visibility;
    }

    public void setAlphaInt( int value ) {
        alpha = value;
    }

    public boolean canAttach()
    {
        return context != null && windowManager != null && layoutParams != null;
    }

    public final synchronized void addToWindow()
    {
        // An attached view, or one missing its window fields, is left alone.
        if( attached || !canAttach() )
        {
            return;
        }
        try
        {
            windowManager.addView( this, layoutParams );
        }
        catch( IllegalStateException ise )
        {
        }
        catch( WindowManager.BadTokenException bte )
        {
            return;
        }
        attached = true;
    }

    public final synchronized void removeFromWindow()
    {
        if( !attached ) return;
        try
        {
            windowManager.removeViewImmediate( this );
        }
        catch( IllegalArgumentException iae )
        {
        }
        attached = false;
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
    }

    public void setBounds( int x, int y, int width, int height )
    {
        // Both flags are computed before the fields are overwritten. For example, the same size
        // with x moving from 10 to 20 only updates the layout, while width 100 becoming 120
        // removes and re-adds the window.
        boolean sizeChanged = layoutParams.width != width || layoutParams.height != height;
        boolean changedAt = sizeChanged || layoutParams.x != x || layoutParams.y != y;
        layoutParams.x = x;
        layoutParams.y = y;
        // Only negative positions are clamped, to 0; no upper bound is applied here.
        if( x < 0 ) layoutParams.x = 0;
        if( y < 0 ) layoutParams.y = 0;
        layoutParams.width = width;
        layoutParams.height = height;

        synchronized( this )
        {
            // A detached view only stores the new values, which the next addToWindow uses.
            if( attached && changedAt )
            {
                if( sizeChanged )
                {
                    removeFromWindow();
                    invalidate();
                    // It is re-added only if visible, so a hidden preview stays out of the window
                    // after a resize.
                    if( visible ) addToWindow();
                }
                else
                {
                    windowManager.updateViewLayout( this, layoutParams );
                }
            }
        }
    }
}
