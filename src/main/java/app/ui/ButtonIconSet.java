package app.ui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Provides an icon in mirrored and rotated variants, so it can be shown in any corner.
 */
public
class ButtonIconSet
{
	public int width; // intrinsic width of the icon
	public int resId;

	public Drawable normalIcon;
	public Drawable mirroredIcon;
	public Drawable mirroredRotatedIcon;
	public Drawable rotatedIcon; // turned by 270 degrees

	public ButtonIconSet( Resources res, int resID )
	{
		this.normalIcon = null;
		this.mirroredIcon = null;
		this.mirroredRotatedIcon = null;
		this.rotatedIcon = null;
		// Resetting resId makes setResource load the drawable on the first call.
		this.resId = 0;

		setResource( res, resID );
	}

	public void setResource( Resources res, int resID )
	{
		if( this.resId != resID || this.normalIcon == null )
		{
			this.resId = resID;

			this.normalIcon = res.getDrawable( resID, null );
			this.rotatedIcon = null;
			this.mirroredRotatedIcon = null;
			this.mirroredIcon = null;

			this.width = this.normalIcon.getIntrinsicWidth();

			// Only bitmap drawables get variants. For other drawables mirroredIcon stays null, so
			// getIconForCorner always returns the normal icon.
			if( this.normalIcon instanceof BitmapDrawable )
			{
				BitmapDrawable icon = (BitmapDrawable) this.normalIcon;
				Bitmap bmp = icon.getBitmap();

				if( bmp != null )
				{
					this.mirroredIcon = transformBitmap( res, bmp, 0, true, false );
					// 270 degrees turns the bitmap a quarter turn counter-clockwise.
					this.mirroredRotatedIcon = transformBitmap( res, bmp, 270, true, false );
					this.rotatedIcon = transformBitmap( res, bmp, 270, false, false );
				}
			}
		}
	}

	/**
	 * Creates a rotated and optionally flipped copy of a bitmap.
	 */
	public static BitmapDrawable transformBitmap( Resources res, Bitmap bmp,
		float angle, boolean flipH, boolean flipV )
	{
		Matrix matrix = new Matrix();

		if( angle != 0.0f ) matrix.postRotate( angle );

		float sx = flipH? -1.0f : 1.0f;
		float sy = flipV? -1.0f : 1.0f;

		// The flip is centred on the bitmap, and createBitmap sizes the result to the transformed
		// bounds, so no translation is needed.
		matrix.postScale( sx, sy, bmp.getWidth()/2.0f, bmp.getHeight()/2.0f );

		Bitmap src = Bitmap.createBitmap( bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, false );

		return new BitmapDrawable( res, src );
	}

	/**
	 * Gets a matching icon for the corner depending on given coordinates. Stores the position
	 * of the icon in targetPos.
	 */
	public Drawable getIconForCorner( Point targetPos, int x, int y, int dpWidth, int dpHeight )
	{
		Drawable answer;

		// no icon mirroring available
		if( this.mirroredIcon == null )
		{
			if( targetPos != null ) targetPos.set( x, y );
			return this.normalIcon;
		}

		boolean horizontal = false, vertical = false;

		// Without targetPos both flags stay false and the normal icon is returned.
		if( targetPos != null )
		{
			// width is used for both axes. For example, with dpWidth 400, width 48 and x 380, the
			// icon is drawn at x 332 and mirrored.
			if( x > dpWidth - this.width )
			{
				targetPos.x = x - this.width;
				horizontal = true;
			}
			else
			{
				targetPos.x = x;
				horizontal = false;
			}

			if( y > dpHeight - this.width )
			{
				targetPos.y = y - this.width;
				vertical = true;
			}
			else
			{
				targetPos.y = y;
				vertical = false;

			}
		}

		if( horizontal )
			answer = vertical ? this.mirroredRotatedIcon : this.mirroredIcon;
		else
			answer = vertical ? this.rotatedIcon : this.normalIcon;

		return answer;
	}

}
