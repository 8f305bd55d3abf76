package app.ui;

import android.widget.RelativeLayout;

/**
 * Margins and layout parameters of an overlay view.
 */
public
class OverlayLayout
{
	public int marginBottom = 0;
	public int marginRight = 0;
	public int marginTop = 0;
	public int marginLeft = 0;

	public RelativeLayout.LayoutParams layoutParams;

	{
		// Each instance gets its own parameters filling the parent, so changing one overlay does
		// not affect another.
		this.layoutParams = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT,
			RelativeLayout.LayoutParams.MATCH_PARENT );
	}


}
