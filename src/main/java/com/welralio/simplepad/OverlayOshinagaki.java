/*
 * A floating panel with a title and a list of Entry records, shown in a window through
 * windowManager and layoutParams that the caller assigns. mode 0 means shown and mode 1 hidden.
 * setMode, which postAction also reaches through showRunnable and hideRunnable, reapplies the
 * background, the color filter and any pending transparency, and adds or removes the window only
 * when the mode changes. showAt clamps and moves the window, but pushes the layout only while it
 * is attached and not hidden. setTransparency stores an inverted alpha that the next
 * applyTransparency applies; contentsHashCode is only stored and returned.
 */
package com.welralio.simplepad;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class OverlayOshinagaki extends LinearLayout {

    public static final int NONE = 0;

    /**
     * Each constructor sets either iconRes or icon and leaves the other at 0 or null.
     */
    public class Entry {
        public int iconRes;
        public Drawable icon;
        public int itemBackgroundRes;
        public CharSequence label;
        public int tagColor;
        /**
         * color_index is stored in itemBackgroundRes and sep_index in tagColor. text_size and iconstr are not
         * kept.
         */
        public Entry( int icon, int text_size, int color_index, CharSequence iconstr, CharSequence labelstr, int sep_index )
        {
            this.iconRes = icon;
            this.icon = null;
            this.itemBackgroundRes = color_index;
            this.label = labelstr;
            this.tagColor = sep_index;
        }
        public Entry( Drawable icon, int text_size, int color_index, CharSequence iconstr, CharSequence labelstr, int sep_index )
        {
            this.iconRes = 0;
            this.icon = icon;
            this.itemBackgroundRes = color_index;
            this.label = labelstr;
            this.tagColor = sep_index;
        }
    }

    public Context context;

    public ColorFilter colorFilter = null;
    public WindowManager.LayoutParams layoutParams;
    public WindowManager windowManager;
    public boolean attached = false;

    /**
     * Null until onFinishInflate, along with itemViews.
     */
    public ArrayList<Entry> items;

    public final Runnable hideRunnable = () -> setMode( 1 );
    public final Runnable showRunnable = () -> setMode( 0 );

    public ArrayList<OshinagakiView> itemViews;
    /**
     * Starts at 0 although no window is attached yet, so a first setMode( 0 ) changes nothing;
     * show must be called directly to attach.
     */
    public int mode = 0;
    public int alpha = 255;
    public boolean alphaDirty = false;
    public TextView titleView = null;
    /**
     * Set again on the view by each setMode.
     */
    public int backgroundRes = R.drawable.ol_glass;

    public int contentsHashCode;

    public OverlayOshinagaki( Context context, AttributeSet atr )
    {
        super( context, atr );
        this.context = context;
        contentsHashCode = 0;
    }

    /**
     * Action 0 posts showRunnable (mode 0), and any other value posts hideRunnable, which
     * switches to mode 1. Pending runs of both are removed first, so only the latest request takes
     * effect. A null handler does nothing.
     */
    public void postAction( Handler handler, int action )
    {
        if( handler != null )
        {
            handler.removeCallbacks( hideRunnable );
            handler.removeCallbacks( showRunnable );
            handler.post( action == 0 ? showRunnable : hideRunnable );
        }
    }

    public void setMode( int mode )
    {
        this.setBackgroundResource( backgroundRes );
        if( colorFilter != null )
        {
            // mutate() keeps the filter off other drawables loaded from the same resource.
            getBackground().mutate().setColorFilter( colorFilter );
        }

        // A transparency set since the last application is applied here.
        if( alphaDirty ) applyTransparency();

        if( this.mode != mode )
        {
            // With no windowManager the mode is left unchanged, so a later call with the same mode
            // tries again.
            if( this.mode != mode && windowManager != null )
            {
                if( mode == 0 )
                {
                    show();
                }
                else if( mode == 1 )
                {
                    // Hiding takes the view out of the window; an IllegalArgumentException for a
                    // view not in the window is ignored.
                    if( attached )
                    {
                        try
                        {
                            windowManager.removeViewImmediate( this );
                        }
                        catch( IllegalArgumentException iae )
                        {
                        }
                        attached = false;
                    }
                }
                this.mode = mode;
            }
        }

        invalidate();
    }

    /**
     * items is created in onFinishInflate, so this must not run before inflation.
     */
    public void addItem( int iconRes, int text_size, int color_index, CharSequence iconstr, CharSequence labelstr, int sep_index )
    {
        items.add( new Entry( iconRes, text_size, color_index, iconstr, labelstr, sep_index ));
    }

    public final void show()
    {
        if( !canAttach() ) return;

        try
        {
            // An attached view only gets its layout updated.
            if( attached )
            {
                windowManager.updateViewLayout( this, layoutParams );
                return;
            }
            windowManager.addView( this, layoutParams );
        }
        catch( IllegalStateException ise )
        {
        }
        catch( WindowManager.BadTokenException bte ){
            return;
        }
        attached = true;
    }

    @Override
    public void onFinishInflate()
    {
        super.onFinishInflate();

        itemViews = new ArrayList<>();
        items = new ArrayList<>();

        titleView = (TextView)findViewById( R.id.tv_label );
        applyTransparency();
    }

    public boolean canAttach()
    {
        return context != null && windowManager != null && layoutParams != null;
    }

    public void showAt( int x, int y, int gravity, Point size )
    {
        // The raw request is compared with the stored, clamped values, so an out-of-range x such
        // as -5 never matches the stored 0 and is clamped and pushed again on each call.
        if( layoutParams.x == x && layoutParams.y == y && layoutParams.gravity == gravity )
        {
            return;
        }
        layoutParams.x = x;
        layoutParams.y = y;
        layoutParams.gravity = gravity;
        // size gives the upper bounds; for example, x = 1200 with size.x = 1080 stores 1080.
        if( x < 0 ) layoutParams.x = 0;
        else if( x > size.x ) layoutParams.x = size.x;
        if( y < 0 ) layoutParams.y = 0;
        else if( y > size.y ) layoutParams.y = size.y;
        // A hidden panel only stores the position, which show applies when it next adds the
        // window.
        if( mode != 1 && attached )
        {
            windowManager.updateViewLayout( this, layoutParams );
        }
    }

    public Point getWindowPos()
    {
        if( layoutParams == null ) return new Point( 0, 0 );
        else return new Point( layoutParams.x, layoutParams.y );
    }

    public final void applyTransparency()
    {
        alphaDirty = false;
        if( getBackground() != null )
        {
            getBackground().mutate().setAlpha( alpha );
        }
    }

    public void setTransparency( int value )
    {
        // value is transparency: 55 gives alpha 200, and anything above 255 gives 0.
        alpha = 255 - value;
        if( alpha < 0 ) alpha = 0;
        alphaDirty = true;
    }

    public int getContentsHashCode()
    {
        return contentsHashCode;
    }

    public void setContentsHashCode( int code )
    {
        contentsHashCode = code;
    }

}
