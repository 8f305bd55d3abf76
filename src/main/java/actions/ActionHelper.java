/*
 * Reads how a stored pad item is launched and drawn, and maps command ids to label and icon
 * resources. The flag tests read bits of the item's public code field, and the value tests read
 * getValue(). getLabelRes and getIconRes share one id set, so a command id gets both a label and
 * an icon or neither.
 */
package actions;

import com.welralio.simplepad.R;

import app.ui.StoredItem;

/**
 * Flag tests of stored pad items and the label and icon of each command id.
 * Item values: 0 command (id = command, negative = recent-app slot), 1 app, 2 shortcut.
 * Launch options live in bits 20 to 27 of the item code: 0x100000 always starts a new task,
 * 0x200000 hides the pad on launch.
 */
public class ActionHelper {
	/**
	 * Bit 20. An item whose code is 0x300000 has both this bit and OPTION_HIDE_PANEL set, so both
	 * tests below return true.
	 */
	private static final int OPTION_NEW_LAUNCH = 0x100000;
	private static final int OPTION_HIDE_PANEL = 0x200000;

	/**
	 * Apps and shortcuts carry a component key and launch options.
	 */
	public static boolean isConfigurable(StoredItem item) {
		int value = item.getValue();
		// Any other value, including 0 for commands, takes no component key or launch options.
		return value == 1 || value == 2;
	}

	public static boolean isAlwaysNewLaunch(StoredItem item) {
		return (item.code & OPTION_NEW_LAUNCH) != 0;
	}

	public static boolean isHidePanelOnLaunch(StoredItem item) {
		return (item.code & OPTION_HIDE_PANEL) != 0;
	}

	/**
	 * Only commands are drawn from the command tables; other items show their own icon and label.
	 */
	public static boolean usesOwnIcon(StoredItem item) {
		// Any nonzero value counts, not only 1 and 2, so a value that isConfigurable rejects still
		// uses its own icon.
		return item.getValue() != 0;
	}

	/**
	 * Commands: 1 back, 2 home, 3 recent apps, 5 swipe, 6 pinch, 7 move the pad, 8 repeat count,
	 * 10 to 15 replay slots 1 to 6, 16 minimize, 17 close. Mode switch (4) is drawn by the callers.
	 * Returns 0 for any other id.
	 */
	public static int getLabelRes(int id) {
		// Ids 4 and 9, anything above 17 and anything negative fall to default and give 0. A new
		// command id needs a case here and in getIconRes.
		switch (id) {
		case 0: return android.R.string.cancel;
		case 1: return R.string.flick_back;
		case 2: return R.string.flick_home;
		case 3: return R.string.flick_recentapps;
		case 5: return R.string.flick_mode_swipe;
		case 6: return R.string.flick_mode_pinch;
		case 7: return R.string.flick_mode_move;
		case 8: return R.string.flick_repeatcount;
		case 10: return R.string.flick_replay1;
		case 11: return R.string.flick_replay2;
		case 12: return R.string.flick_replay3;
		case 13: return R.string.flick_replay4;
		case 14: return R.string.flick_replay5;
		case 15: return R.string.flick_replay6;
		case 16: return R.string.flick_minimize;
		case 17: return R.string.flick_closepad;
		default: return 0;
		}
	}

	public static int getIconRes(int id) {
		switch (id) {
		case 0: return R.drawable.icol_cancel;
		case 1: return R.drawable.icol_backkey;
		case 2: return R.drawable.icol_homekey;
		case 3: return R.drawable.icol_recentapps;
		case 5: return R.drawable.icol_swipe;
		case 6: return R.drawable.icol_pinch;
		case 7: return R.drawable.icol_move;
		case 8: return R.drawable.icol_repeat;
		case 10: return R.drawable.icol_replay_1;
		case 11: return R.drawable.icol_replay_2;
		case 12: return R.drawable.icol_replay_3;
		case 13: return R.drawable.icol_replay_4;
		case 14: return R.drawable.icol_replay_5;
		case 15: return R.drawable.icol_replay_6;
		case 16: return R.drawable.icol_minimize;
		case 17: return R.drawable.icol_close2;
		default: return 0;
		}
	}
}
