/*
 * A cursor view shown in its own window through windowManager and layoutParams, which the caller
 * must assign before show can attach it. show adds the view once and hide removes it; attached
 * records which happened, and isAttachedToWindow returns that flag rather than the platform state.
 * setPosition clamps the window position, swaps the background and the mod icon, and pushes the
 * layout while attached. The alpha given to setAlpha is applied only by applyAlpha, which
 * setPosition calls when the icon or background changes.
 */
package com.welralio.simplepad;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class OverlayAccCursor extends FrameLayout
{
    public ImageView modIcon = null;

    public Context context;
    public boolean attached;

    /**
     * Wraps show so it can be posted as a Runnable.
     */
    public final Runnable showTask = () -> show();
    public boolean dirty;

    public int iconRes = R.drawable.icol_cursor;
    /**
     * 0 until the first setPosition call that has a background, so any real icon counts as a
     * change.
     */
    public int currentIcon = 0;
    public Drawable drawable = null;
    public int alpha;

    public WindowManager.LayoutParams layoutParams;
    public WindowManager windowManager;

    public OverlayAccCursor( Context context, AttributeSet attrs )
    {
        super( context, attrs );
        this.context = context;
        attached = false;
        dirty = true;
        alpha = 255;
    }

    /**
     * The position is clamped into 0..max. For example, x = -5 gives 0, and x = 1200 with max_X =
     * 1080 gives 1080. The icon and background are touched only when background is non-null, and alpha
     * is reapplied only when either changed.
     */
    public void setPosition( int x, int y, int max_X, int max_Y, Drawable background, int icon ){

        layoutParams.x = x;
        layoutParams.y = y;
        if( x < 0 ) layoutParams.x = 0;
        else if( x > max_X ) layoutParams.x = max_X;
        if( y < 0 ) layoutParams.y = 0;
        else if( y > max_Y ) layoutParams.y = max_Y;

        if( background != null )
        {
            // This local dirty, not the field, decides whether alpha is reapplied below.
            boolean dirty = currentIcon != icon;
            if( dirty )
            {
                currentIcon = icon;
                if( modIcon != null ) modIcon.setImageResource( currentIcon );
            }
            // iconRes starts non-zero, so the first non-null background is always installed.
            if( iconRes != 0 || drawable != background )
            {
                iconRes = 0;
                drawable = background;
                setBackground( drawable );
                dirty = true;
            }
            if( dirty ) applyAlpha();
        }
        if( attached ) windowManager.updateViewLayout( this, layoutParams );
    }

    public void hide()
    {
        if( attached )
        {
            try
            {
                // removeViewImmediate removes the view at once; an IllegalArgumentException for a
                // view not in the window is ignored, and attached is cleared either way.
                windowManager.removeViewImmediate( this );
            }
            catch( IllegalArgumentException iae ){
            }
            attached = false;
        }
    }

    public final void show()
    {
        if( !attached && canAttach() )
        {
            try
            {
                // An IllegalStateException still marks the view attached, while BadTokenException
                // or NullPointerException leave attached false so a later show can try again.
                windowManager.addView( this, layoutParams );
            }
            catch( IllegalStateException ise )
            {
            }
            catch( WindowManager.BadTokenException bte )
            {
                return;
            }
            catch( NullPointerException npe )
            {
                return;
            }
            attached = true;
        }
    }

    public final void applyAlpha()
    {
        // A background is always set by the time setPosition calls this, because the first
        // non-null background is installed before it.
        getBackground().setAlpha( alpha );
        if( modIcon != null ) modIcon.setImageAlpha( alpha );
    }

    @Override
    public void onFinishInflate()
    {
        super.onFinishInflate();
        modIcon = (ImageView)findViewById( R.id.iv_mod );
    }

    public boolean canAttach()
    {
        return context != null && windowManager != null && layoutParams != null;
    }

    public Point getWindowPos()
    {
        // Before layoutParams is assigned the position reads as ( 0, 0 ).
        if( layoutParams == null ) return new Point( 0, 0 );
        else return new Point( layoutParams.x, layoutParams.y );
    }

    @Override
    public boolean isAttachedToWindow()
    {
        return attached;
    }

    public void setAlpha( int value )
    {
        alpha = value;
        dirty = true;
    }

} // .class OverlayAccCursor
