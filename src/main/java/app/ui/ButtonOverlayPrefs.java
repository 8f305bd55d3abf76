package app.ui;

import android.content.SharedPreferences;

public
class ButtonOverlayPrefs
{
	/**
	 * Load the button overlay mode from shared preferences.
	 *
	 * @return the flags in the lowest byte of the stored value, or 0 if nothing is stored
	 */
	public static int loadButtonOverlay( SharedPreferences prefs )
	{
		int numGot = 0;

		long numLong = prefs.getLong( "buttonoverlay", numGot );
		// A stored value of 0 means nothing was saved.
		if( numLong == numGot ) return 0;

		return (int) ( ( numLong ) & 0xFF );
	}

	/**
	 * Stores the current time with the flags in its lowest byte.
	 */
	public static void saveButtonOverlay( SharedPreferences prefs, boolean overlay, boolean overrideKeys )
	{
		if( prefs == null ) return;

		long now = System.currentTimeMillis();

		// The time fills the upper bits and the lowest byte holds the flags. Bit 0 is overlay and
		// bit 1 is overrideKeys, so both set gives 0x03.
		long result = ( now & 0xFFFFFFFFFFFFFF00L );

		result |= overlay ? 0x01L : 0x00L;
		result |= overrideKeys ? 0x02L : 0x00L;

		prefs.edit().putLong( "buttonoverlay", result ).apply();
	}
}
