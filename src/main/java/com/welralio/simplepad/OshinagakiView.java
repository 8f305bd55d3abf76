/*
 * A list row whose icon, tag-color strip and title children are found once inflation finishes, so
 * callers can set them directly; setAlpha( int ) only records itemAlpha.
 */
package com.welralio.simplepad;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class OshinagakiView extends LinearLayout {

    public ImageView iconView;
    public View tagColorView;
    public TextView titleView;
    public int itemAlpha = 255;

    public OshinagakiView( Context context, AttributeSet attrs )
    {
        super( context, attrs );
    }

    public void setAlpha( int value )
    {
        itemAlpha = value;
    }

    public void setTitleColor( int color )
    {
        titleView.setTextColor( color );
    }

    @Override
    public void onFinishInflate()
    {
        // The children are looked up only here, so calling setTitleColor before inflation finishes
        // throws NullPointerException on a null titleView.
        iconView = (ImageView)findViewById( R.id.iv_icon );
        tagColorView = findViewById( R.id.v_tagcolor );
        titleView = (TextView)findViewById( R.id.tv_title );

        super.onFinishInflate();
    }
}
