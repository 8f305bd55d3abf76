/*
 * Works out the screen size in pixels, and settings in PrefsHelper.SystemSettings take precedence
 * over the display. screenType 2 with a positive stored width and height uses those values, types
 * 3 and 4 use fixed sizes, and every other case asks the Display. getRealScreenSize gives the size
 * in the current orientation, written into the shared realSize point. getScreenSize gives the size
 * in rotation-0 axes, either as a new point or as the shared cachedSize. In types 1 and 2,
 * getScreenSize can also enlarge the stored width and height.
 */
package com.welralio.simplepad;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

public class DisplaySizes {
	/**
	 * Holds the last result of getScreenSize, which reuses it only when screenType is 0 and both
	 * coordinates are positive; it is returned itself, so a caller that changes it changes the
	 * cache.
	 */
	public static final Point cachedSize = new Point(0, 0);
	/**
	 * Every call to getRealScreenSize overwrites this point, so a returned value changes on the
	 * next call.
	 */
	public static final Point realSize = new Point(0, 0);
	
	/**
	 * 本物のスクリーンサイズ
	 **/
	public static Point getRealScreenSize(Display display) {
		// At rotations 90 and 270 the stored width and height are swapped; e.g. a stored 1080x1920
		// at ROTATION_90 gives 1920x1080.
		int rotation = display.getRotation();
		if (PrefsHelper.SystemSettings.screenType == 2 && PrefsHelper.SystemSettings.screenWidth > 0 && PrefsHelper.SystemSettings.screenHeight > 0) {
			if (rotation != Surface.ROTATION_0 && rotation != Surface.ROTATION_180) {
				realSize.set(PrefsHelper.SystemSettings.screenHeight, PrefsHelper.SystemSettings.screenWidth);
			} else {
				realSize.set(PrefsHelper.SystemSettings.screenWidth, PrefsHelper.SystemSettings.screenHeight);
			}
			return realSize;
		}
		// Types 4 and 3 use fixed sizes that are wider than tall at rotations 0 and 180, and
		// swapped at the other rotations.
		if (PrefsHelper.SystemSettings.screenType == 4) {
			if (rotation != Surface.ROTATION_0 && rotation != Surface.ROTATION_180) {
				realSize.set(1892, 2754);
			} else {
				realSize.set(2754, 1892);
			}
			return realSize;
		}
		if (PrefsHelper.SystemSettings.screenType == 3) {
			if (rotation != Surface.ROTATION_0 && rotation != Surface.ROTATION_180) {
				realSize.set(1800, 2784);
			} else {
				realSize.set(2784, 1800);
			}
			return realSize;
		}
		
		// Reached for any other type, and for type 2 when the stored width or height is not
		// positive.
		Point real = realSize;
		display.getRealSize(real);
		return real;
	}
	
	/**
	 * Unlike getRealScreenSize, the result here is in rotation-0 axes, so the fixed sizes for
	 * types 3 and 4 are never swapped.
	 */
	@SuppressLint("NewApi")
    public static Point getScreenSize(Context context) {
        if (PrefsHelper.SystemSettings.screenType == 2 && PrefsHelper.SystemSettings.screenWidth > 0 && PrefsHelper.SystemSettings.screenHeight > 0) {
        	return new Point(PrefsHelper.SystemSettings.screenWidth, PrefsHelper.SystemSettings.screenHeight);
        }
        if (PrefsHelper.SystemSettings.screenType == 4) {
        	return new Point(2754, 1892);
        }
        if (PrefsHelper.SystemSettings.screenType == 3) {
        	return new Point(2784, 1800);
        }
        Point size;
        // Recomputes unless screenType is 0 and the cache is filled, so every call recomputes for
        // types other than 0.
        if (PrefsHelper.SystemSettings.screenType != 0 || (cachedSize.x <= 0) || (cachedSize.y <= 0)) {
	        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	        Display display = wm.getDefaultDisplay();
	        // With no default display, the resource metrics are used as they are, with no rotation
	        // correction.
	        if (display == null) {
	            DisplayMetrics dm = context.getResources().getDisplayMetrics();
	            size = new Point(dm.widthPixels, dm.heightPixels);
	        } else {
	        	// getRealSize()は、必ず現在の方向に応じたの解像度を返す
	        	int rotation = display.getRotation();
	        	size = new Point();
	            Point real = new Point();
	            display.getRealSize(real);
	            // Undoes the rotation, so a real size of 1920x1080 at ROTATION_90 becomes
	            // 1080x1920.
	            if (rotation != Surface.ROTATION_0 && rotation != Surface.ROTATION_180) {
	            	size.x = real.y;
	            	size.y = real.x;
	            } else {
	            	size.x = real.x;
	            	size.y = real.y;
	            }
	        }
	        // Keeps the largest value seen on each axis in the settings and returns it; e.g. a
	        // stored 1080x0 and a measured 1000x1920 become 1080x1920.
	        if (PrefsHelper.SystemSettings.screenType == 1 || PrefsHelper.SystemSettings.screenType == 2) {
	        	PrefsHelper.SystemSettings.screenWidth = Math.max(PrefsHelper.SystemSettings.screenWidth, size.x);
	        	PrefsHelper.SystemSettings.screenHeight = Math.max(PrefsHelper.SystemSettings.screenHeight, size.y);
	        	size.x = PrefsHelper.SystemSettings.screenWidth;
	        	size.y = PrefsHelper.SystemSettings.screenHeight;
	        }
	        // The values are copied, so later changes to size leave the cache alone.
	        cachedSize.x = size.x;
	        cachedSize.y = size.y;
        }
        else {
        	size = cachedSize;
        }
        
        return size;
    }
}
