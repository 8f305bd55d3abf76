/*
 * Builds a ColorMatrixColorFilter that turns hues by a given angle while keeping luminance and
 * alpha.
 */
package color;

import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;

/**
 * Hue filter of the pad skin: the level is a hue rotation in degrees (the set-up page steps it by
 * 12, 0 to 348).
 */
public class ColorFilterUtil {
	// luminance weights of the hue rotation matrix
	private static final float LUM_R = 0.213f;
	private static final float LUM_G = 0.715f;
	private static final float LUM_B = 0.072f;

	/**
	 * Returns null (no filter) for a whole turn, so level 0 leaves the drawables untouched.
	 */
	public static ColorFilter fromLevel(float level) {
		// The remainder also catches 360, 720 and -360 (whose remainder is -0.0, which equals
		// 0.0), so each of them gives null.
		if (level % 360.0f == 0.0f) {
			return null;
		}
		double rad = Math.toRadians(level);
		float cos = (float) Math.cos(rad);
		float sin = (float) Math.sin(rad);
		// Each colour row sums to 1 at any angle, so grays keep their value. The fourth row passes
		// alpha through, and the fifth column adds no offset.
		float[] matrix = {
				LUM_R + cos * (1 - LUM_R) - sin * LUM_R, LUM_G - cos * LUM_G - sin * LUM_G, LUM_B - cos * LUM_B + sin * (1 - LUM_B), 0, 0,
				LUM_R - cos * LUM_R + sin * 0.143f, LUM_G + cos * (1 - LUM_G) + sin * 0.140f, LUM_B - cos * LUM_B - sin * 0.283f, 0, 0,
				LUM_R - cos * LUM_R - sin * (1 - LUM_R), LUM_G - cos * LUM_G + sin * LUM_G, LUM_B + cos * (1 - LUM_B) + sin * LUM_B, 0, 0,
				0, 0, 0, 1, 0,
		};
		return new ColorMatrixColorFilter(matrix);
	}
}
