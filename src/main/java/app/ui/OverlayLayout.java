package app.ui;

import android.widget.RelativeLayout;

/**
 * The anchor view ids and layout parameters of an overlay view.
 */
public
class OverlayLayout
{
	public int anchorBottomId = 0;
	public int anchorRightId = 0;
	public int anchorTopId = 0;
	public int anchorLeftId = 0;

	public RelativeLayout.LayoutParams layoutParams;

	{
		// Each instance gets its own parameters filling the parent, so changing one overlay does
		// not affect another.
		this.layoutParams = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT,
			RelativeLayout.LayoutParams.MATCH_PARENT );
	}


}
