/*
 * Holds one pad's settings as public ints plus a list of StoredItem buttons, along with static
 * helpers. The helpers map setting numbers to drawable and string resources, compute pad sizes,
 * and load or save size and position in SharedPreferences by page index. getItemKey gives each
 * item a key, which is either its text or a component key read from an intent URI. fillItemIcons
 * uses those keys with an AppInfoLoader to set icons and titles. copyFrom copies each field,
 * building a new item list that holds the same StoredItem objects.
 */
package com.welralio.simplepad;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;

import app.ui.StoredItem;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

/**
 * パッド定義と設定
 **/
public class PadConfig {
	/**
	 * This is the key for this app's own package with an empty class name; fillItemIcons gives
	 * items with this key the launcher icon and the app name instead of asking the loader.
	 */
	public static final String OWN_APP_KEY = AppInfoLoader.makeComponentKey("", PadConfig.class.getPackage().getName());
	
	public int padAlpha = 96;
	public int padSkin = 0;
	public int buttonStyle = 0;
	public int padAccel = 0;
	public int edgeDp = 32;
	/**
	 * The default 15 sets all four edge bits.
	 */
	public int edgeMask = 15;
	public int colorHue = 0;
	public int flickDp = 24;
	/**
	 * Stays null until resetItems or copyFrom fills it.
	 */
	public ArrayList<StoredItem> items = null;
	/**
	 * A value of zero or below means no time is recorded, as hasLastConfigTime checks.
	 */
	public long lastConfigTime = 0L;
	public int cursorSkin = 0;
	public int cursorAlpha = 0xc0;
	public int oshinagakiMode = 1;
	public PadButtonLayout.ButtonConfig state = new PadButtonLayout.ButtonConfig();

	/**
	 * Returns null for a null item, an empty text, a URI that cannot be parsed, an intent without
	 * a component, or any value other than 0, 1 and 2.
	 */
	public static String getItemKey(StoredItem item) {
		if (item == null) {
			return null;
		}
		// 0: 文字列そのものがキー, 1・2: インテントURIのコンポーネントからキーを作る
		switch (item.getValue()) {
		case 0:
			String text = item.text;
			return (text != null && text.length() > 0) ? item.text : null;
		case 1:
		case 2:
			ComponentName cn = null;
			switch (item.getValue()) {
			case 1:
			case 2:
				Intent intent = null;
				try {
					intent = Intent.parseUri(item.text, 0);
				} catch (URISyntaxException e) {
				}
				// A malformed URI leaves intent null, which produces a null key.
				cn = (intent != null) ? intent.getComponent() : null;
				break;
			}
			return (cn != null) ? AppInfoLoader.makeComponentKey(cn.getClassName(), cn.getPackageName()) : null;
		}
		return null;
	}
	/**
	 * Returns the number of items whose key the loader has no label for, and those items keep
	 * their icon and title. Items with a null key are skipped and not counted. E.g. one item with
	 * a null key, one unknown key and one known key gives 1.
	 */
	public static int fillItemIcons(List<StoredItem> list, AppInfoLoader loader) {
		int numKeyMissings = 0;
		if (loader != null && list != null) {
			for (StoredItem item : list) {
				String key = getItemKey(item);
				if (key == null) {
				}
				else if (key.equals(OWN_APP_KEY)) {
					item.icon = loader.context.getDrawable(R.mipmap.ic_launcher);
					item.title = loader.context.getText(R.string.app_name);
				}
				else {
					CharSequence title = loader.getLabel(key);
					if (title == null) {
						++numKeyMissings;
					}
					else {
						item.icon = loader.getIcon(key);
						// The item's own label is assigned to title first, and the loader's label
						// is used only when that label is null or empty.
						if ((item.title = item.label) == null || item.label.length() <= 0) {
							item.title = title;
						}
					}
				}
			}
		}
		return numKeyMissings;
	}
	
	public PadConfig() {
	}
	/**
	 * A null source leaves all the defaults in place.
	 */
	public PadConfig(PadConfig config) {
		if (config == null) {
			return;
		}
		copyFrom(config);
	}
	public void copyFrom(PadConfig config) {
		state.copyFrom(config.state);
		lastConfigTime = config.lastConfigTime;
		padAlpha = config.padAlpha;
		padSkin = config.padSkin;
		buttonStyle = config.buttonStyle;
		padAccel = config.padAccel;
		edgeDp = config.edgeDp;
		edgeMask = config.edgeMask;
		colorHue = config.colorHue;
		flickDp = config.flickDp;
		cursorSkin = config.cursorSkin;
		cursorAlpha = config.cursorAlpha;
		oshinagakiMode = config.oshinagakiMode;
		if (config.items == null) {
			items = null;
		} else {
			// Making a new list means adding or removing items here does not affect the source,
			// but the item objects themselves are shared.
			items = new ArrayList<StoredItem>();
			items.addAll(config.items);
		}
	}
	/**
	 * The result has NUM_BUTTONS + 1 entries; e.g. 3 gives IDs 0, -1, -2 and -3.
	 */
	public void resetItems(int NUM_BUTTONS) {
		if (items == null) {
			items = new ArrayList<StoredItem>(NUM_BUTTONS);
		} else {
			items.clear();
		}
		// 先頭はID 0、続いて負のIDの空アイテム
		items.add(StoredItem.createEmpty(0));
		for (int index = 0; index < NUM_BUTTONS; ++index) {
			items.add(StoredItem.createEmpty(-1 - index));
		}
	}
	
	/**
	 * Any unknown style, including a negative one, falls back to the style-0 drawable.
	 */
	public int getButtonBackground() {
		switch (buttonStyle) {
		case 1: return R.drawable.ol_glassbutton1;
		case 2: return R.drawable.ol_glassbutton2;
		case 3: return R.drawable.ol_framebutton;
		case 4: return R.drawable.ol_framebutton1;
		case 5: return R.drawable.ol_framebutton2;
		case 6: return R.drawable.ol_matbutton;
		case 7: return R.drawable.ol_matbutton1;
		case 8: return R.drawable.ol_matbutton2;
		case 9: return R.drawable.ol_colorbutton;
		case 10: return R.drawable.ol_colorbutton1;
		case 11: return R.drawable.ol_colorbutton2;
		case 0:
		default: return R.drawable.ol_glassbutton;
		}
	}
	/**
	 * Any skin outside 1 to 6 uses the skin-0 drawable.
	 */
	public static int getBackgroundDrawable(int padSkin) {
		switch (padSkin) {
		case 1: return R.drawable.ol_matthick;
		case 2: return R.drawable.ol_plain;
		case 3: return R.drawable.ol_plaindark;
		case 4: return R.drawable.ol_color;
		case 5: return R.drawable.ol_colorframe;
		case 6: return R.drawable.ol_colorplain;
		case 0:
		default: return R.drawable.ol_glass;
		}
	}
	/**
	 * Any skin outside 1 to 6 gets the base cursor. Recording takes priority over replay.
	 */
	public static int getCursorIcon(int cursorSkin, boolean recording, boolean replay) {
		switch (cursorSkin) {
		case 1:
			return recording ? R.drawable.icol_cursor2_record
					: (replay ? R.drawable.icol_cursor2_replay : R.drawable.icol_cursor2);
		case 2:
			return recording ? R.drawable.icol_cursor3_record
					: (replay ? R.drawable.icol_cursor3_replay : R.drawable.icol_cursor3);
		case 3:
			return recording ? R.drawable.icol_cursor4_record
					: (replay ? R.drawable.icol_cursor4_replay : R.drawable.icol_cursor4);
		case 4:
			return recording ? R.drawable.icol_cursor5_record
					: (replay ? R.drawable.icol_cursor5_replay : R.drawable.icol_cursor5);
		case 5:
			return recording ? R.drawable.icol_cursor6_record
					: (replay ? R.drawable.icol_cursor6_replay : R.drawable.icol_cursor6);
		case 6:
			return recording ? R.drawable.icol_cursor7_record
					: (replay ? R.drawable.icol_cursor7_replay : R.drawable.icol_cursor7);
		default:
			return recording ? R.drawable.icol_cursor_record
					: (replay ? R.drawable.icol_cursor_replay : R.drawable.icol_cursor);
		}
	}

	/**
	 * Each array has four slots. savePoints writes slots 0 to 3 and skips the null ones, and it
	 * only stages the values, so the caller must apply or commit the editor.
	 */
	public static class PadPointStore {
		public Point[] startPoints = new Point[4];
		public Point[] endPoints = new Point[4];
		public Point lastPoint = null;

		public final void savePoints(SharedPreferences.Editor editor, Point[] points, String xKey, String yKey) {
			for (int index = 0; index < 4; ++index) {
				if (points[index] != null) {
					editor.putInt(AppHelpers.indexedKey(xKey, index), points[index].x)
						.putInt(AppHelpers.indexedKey(yKey, index), points[index].y);
				}
			}
		}
	}
	
	/**
	 * Starts at a third of the screen on each axis, caps both axes at density × 1.6 when density
	 * is above 1, raises each to at least iconArea, then limits the ratio to 2:1. E.g. density 1,
	 * screen 900x300 and iconArea 48 give 300x100, which becomes 200x100.
	 */
	public static Point computePadSize(float density, Point screenSize, int iconArea) {
		Point padSize = new Point(screenSize.x / 3, screenSize.y / 3);
		if (density > 1.0f) {
			// 高密度端末ではサイズを抑制
			int threshold = (int) (density * 1.6f);
			padSize.x = Math.min(threshold, padSize.x);
			padSize.y = Math.min(threshold, padSize.y);
		}
		padSize.x = Math.max(iconArea, padSize.x);
		padSize.y = Math.max(iconArea, padSize.y);
		if (padSize.x * 2 < padSize.y) {
			padSize.y = padSize.x * 2;
		} else if (padSize.y * 2 < padSize.x) {
			padSize.x = padSize.y * 2;
		}
		return padSize;
	}
	public static int computeSampleSize(Point padSize, int width, int height) {
		// Adds one to the larger of the two pad-to-image ratios and keeps the integer part; e.g. a
		// 300x100 pad and a 100x100 image give int(3.0 + 1) = 4.
		int sample = (int) (Math.max((double)padSize.x / width, (double)padSize.y / height) + 1.0);
		return (sample < 0) ? 1 : sample;
	}
	// edgeMask: 1=左, 2=上, 4=右, 8=下
	public static int getEdgeIcon(int edgeMask) {
		switch (edgeMask) {
		case 12:
			return R.drawable.ic_menu_edgerb;
		case 9:
			return R.drawable.ic_menu_edgelb;
		case 3:
			return R.drawable.ic_menu_edgelt;
		case 6:
			return R.drawable.ic_menu_edgert;
		case 15:
			return R.drawable.ic_menu_edge4axis;
		case 13:
			return R.drawable.ic_menu_edgelrb;
		case 7:
			return R.drawable.ic_menu_edgelrt;
		case 11:
			return R.drawable.ic_menu_edgeltb;
		case 14:
			return R.drawable.ic_menu_edgertb;
		default:
			return R.drawable.ic_menu_edgenone;
		}
	}
	/**
	 * Skins 0 to 1, 2 to 4 and 5 and up share menu icons.
	 */
	public static int getCursorMenuIcon(int cursorSkin) {
		if (cursorSkin >= 5) {
			return R.drawable.ic_menu_cursor67;
		}
		if (cursorSkin >= 2) {
			return R.drawable.ic_menu_cursor345;
		}
		return R.drawable.ic_menu_cursor;
	}
	/**
	 * Skins 2 and above use the second icon set, and staticMode picks the rec variant.
	 */
	public static int getKeepPosIcon(int cursorSkin, boolean staticMode) {
		if (cursorSkin >= 2) {
			return staticMode ? R.drawable.icol_keeppos3_rec : R.drawable.icol_keeppos3;
		}
		return staticMode ? R.drawable.icol_keeppos_rec : R.drawable.icol_keeppos;
	}
	/**
	 * Unlike getEdgeIcon, any mask without its own case falls back to the all-four-edges label.
	 */
	public static int getEdgeLabelRes(int edgeMask) {
		switch (edgeMask) {
		case 12:
			return R.string.padcalib_btn_adjustedge2_rb;
		case 9:
			return R.string.padcalib_btn_adjustedge1_lb;
		case 3:
			return R.string.padcalib_btn_adjustedge3_lt;
		case 6:
			return R.string.padcalib_btn_adjustedge4_rt;
		case 13:
			return R.string.padcalib_btn_adjustedge5_lrb;
		case 7:
			return R.string.padcalib_btn_adjustedge6_lrt;
		case 11:
			return R.string.padcalib_btn_adjustedge7_ltb;
		case 14:
			return R.string.padcalib_btn_adjustedge8_rtb;
		case 15:
		default:
			return R.string.padcalib_btn_adjustedge0_all4edges;
		}
	}
	/**
	 * Removes the default keys without an index and indexes 0 to 3; apply writes the change
	 * asynchronously.
	 */
	public static void removeSizePrefs(SharedPreferences prefs) {
		prefs.edit().remove("padwidth").remove("padwidth0").remove("padwidth1").remove("padwidth2").remove("padwidth3")
				.remove("padheight").remove("padheight0").remove("padheight1").remove("padheight2").remove("padheight3")
				.apply();
	}
	/**
	 * Only indexes 0 to 3 are cleared, so positions that savePosition stored under higher page
	 * indexes remain.
	 */
	public static void removePositionPrefs(SharedPreferences props) {
		props.edit().remove("padpos_x0").remove("padpos_x1").remove("padpos_x2").remove("padpos_x3")
				.remove("padpos_y0").remove("padpos_y1").remove("padpos_y2").remove("padpos_y3").apply();
	}
	/**
	 * Returns null for null prefs or a negative page, or when either coordinate is below zero,
	 * since -1 is the default for a missing key.
	 */
	public static Point loadPosition(SharedPreferences prefs, int pageIndex) {
		if (prefs == null || pageIndex < 0) {
			// nop.
		} else {
			int x = prefs.getInt("padpos_x" + pageIndex, -1);
			int y = prefs.getInt("padpos_y" + pageIndex, -1);
			if (x >= 0 && y >= 0) {
				return new Point(x, y);
			}
		}
		return null;
	}
	/**
	 * Applies the same rules as loadPosition to the size keys, so a stored 0 is accepted.
	 */
	public static Point loadSize(SharedPreferences prefs, int pageIndex) {
		if (prefs == null || pageIndex < 0) {
			// nop.
		} else {
			int x = prefs.getInt("padwidth" + pageIndex, -1);
			int y = prefs.getInt("padheight" + pageIndex, -1);
			if (x >= 0 && y >= 0) {
				return new Point(x, y);
			}
		}
		return null;
	}
	/**
	 * Reads the keys without an index, which removeSizePrefs also clears.
	 */
	public static Point loadDefaultSize(SharedPreferences prefs) {
		if (prefs == null) {
			return null;
		}
		int x = prefs.getInt("padwidth", -1);
		int y = prefs.getInt("padheight", -1);
		if (x >= 0 && y >= 0) {
			return new Point(x, y);
		}
		return null;
	}
	public static void savePosition(SharedPreferences prefs, int pageIndex, int x, int y) {
		if (prefs != null && pageIndex >= 0) {
			// commit writes synchronously, unlike the apply used by the remove methods.
			prefs.edit().putInt("padpos_x" + pageIndex, x).putInt("padpos_y" + pageIndex, y).commit();
		}
	}
	/**
	 * Only skins 4 and above are tinted by colorHue.
	 */
	public int getPadHue() {
		if (padSkin >= 4) {
			return colorHue;
		}
		return 0;
	}
	/**
	 * Counts items with value 0 and a negative ID, the kind resetItems creates for each slot. The
	 * ID-0 entry and null entries are never counted.
	 */
	public int countUnplacedItems() {
		int numEmpty = 0;
		if (items == null) {
			// nothing.
		} else {
			for (StoredItem item : items) {
				if (item != null && item.getValue() == 0 && item.id < 0) {
					++numEmpty;
				}
			}
		}
		return numEmpty;
	}
	public boolean hasLastConfigTime() { return lastConfigTime > 0L; }
}
