/*
 * Keeps pad and system settings in static fields and moves them to and from shared preferences.
 * initDefaults seeds the preferences once. loadSettings reads the "accserv" file into
 * PadSettings.currentPad, the PadSettings options and SystemSettings, and savePad writes
 * currentPad back under the same keys. Pad fields are stored as ints and a long, while option
 * values are stored as strings and read through AccessibilityUtils.getIntPref. Because all state
 * is static, every caller shares one current pad and one set of options.
 */
package com.welralio.simplepad;

import android.content.Context;
import android.content.SharedPreferences;

import app.ui.AccessibilityUtils;
import app.ui.StoredItem;

import java.util.ArrayList;

public class PrefsHelper {

    /**
     * The static values below hold until loadSettings overwrites them, and initDefaults copies
     * them into new preferences as strings.
     */
    public static class PadSettings {
        public static PadConfig currentPad;
        public static int tapSlopDp;
        public static int adjFupMs;
        public static int adjFupDp;
        public static int recPlayCount;
        /**
         * Bit mask read by isOptionVisible. The default 15 sets the low four bits, so options 0 to
         * 3 are all visible.
         */
        public static int visRotation;
        public static int visApp;
        public static int appInterval;
        /**
         * Suffix list for isAppHidden. It stays null until loadSettings builds it.
         */
        public static ArrayList<String> visAppList;

        static {
            PadSettings.currentPad = new PadConfig();
            PadSettings.visRotation = 15;
            PadSettings.visApp = 0;
            PadSettings.appInterval = 1500;
            PadSettings.visAppList = null;
            PadSettings.tapSlopDp = 0;
            PadSettings.adjFupMs = 100;
            PadSettings.adjFupDp = 12;
            PadSettings.recPlayCount = 6;
        }

        /**
         * The config is copied into currentPad, so the caller's object is not kept. A null config
         * just rewrites the current pad. Keys differ from field names (padAlpha is "padalpha"),
         * and loadSettings must read the same keys.
         */
        public static void savePad(PadConfig config, final SharedPreferences prefs) {
            if (config != null) {
                PadSettings.currentPad.copyFrom(config);
            }
            if (prefs != null) {
                config = PadSettings.currentPad;
                final SharedPreferences.Editor editor = prefs.edit();
                // The button state writes its own keys through this editor, so the apply below
                // stores them together with the pad fields.
                config.state.save(editor);
                editor.putInt("padalpha", config.padAlpha);
                editor.putInt("padskin", config.padSkin);
                editor.putInt("padskinbutton", config.buttonStyle);
                editor.putInt("padaccel", config.padAccel);
                editor.putInt("padedgedp", config.edgeDp);
                editor.putInt("padedges", config.edgeMask);
                editor.putInt("padcolor", config.colorHue);
                editor.putLong("padlastconfig", config.lastConfigTime);
                editor.putInt("padcursor", config.cursorSkin);
                editor.putInt("padcuralpha", config.cursorAlpha);
                editor.putInt("padflickdp", config.flickDp);
                editor.putInt("padoshinagaki", config.oshinagakiMode);
                editor.apply();
                // The old "padf" list is removed first, so a list that shrank or became null
                // leaves no stale entries.
                StoredItem.removeList(prefs, "padf");
                final ArrayList<StoredItem> items = config.items;
                if (items != null) {
                    StoredItem.saveList(prefs, "padf", items);
                }
                // Runs last, on a separate editor, after the pad values and items have been
                // written.
                AppHelpers.putNow(prefs.edit(), "updateoverlay");
            }
        }

        /**
         * Gives callers a separate PadConfig object rather than the shared currentPad itself.
         */
        public static PadConfig copyCurrentPad() {
            return new PadConfig(PadSettings.currentPad);
        }

        /**
         * Matches by suffix, skipping null or empty entries. Example: the entry "notes" hides
         * "a.b.notes". An empty list, null or an empty name returns false.
         */
        public static boolean isAppHidden(final String s) {
            final ArrayList<String> visAppList = PadSettings.visAppList;
            if (visAppList != null && visAppList.size() > 0 && s != null && s.length() > 0) {
                for (final String next : PadSettings.visAppList) {
                    if (next != null && next.length() > 0 && s.endsWith(next)) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * A visRotation of 0 shows everything. Options 0, 1, 2 and 3 need bits 1, 2, 4 and 8, and
         * any other n is visible. Example: 5 (bits 1 and 4) shows 0 and 2 and hides 1 and 3.
         */
        public static boolean isOptionVisible(final int n) {
            final int visRotation = PadSettings.visRotation;
            boolean visible = true;
            if (visRotation == 0) {
                return true;
            }
            switch (n) {
                default:
                    return true;
                case 2: {
                    if ((visRotation & 0x4) == 0x0) {
                        visible = false;
                    }
                    return visible;
                }
                case 3: {
                    if ((visRotation & 0x8) == 0x0) {
                        visible = false;
                    }
                    return visible;
                }
                case 1: {
                    if ((visRotation & 0x2) == 0x0) {
                        visible = false;
                    }
                    return visible;
                }
                case 0: {
                    if ((visRotation & 0x1) == 0x0) {
                        visible = false;
                    }
                    return visible;
                }
            }
        }

        /**
         * Writes "startcalib" when start is true and "endcalib" otherwise, through
         * AppHelpers.putNow. Null preferences make this a no-op.
         */
        public static void sendCalibrationEvent(final SharedPreferences sharedPreferences, final boolean start) {
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor;
                String s;
                if (start) {
                    editor = sharedPreferences.edit();
                    s = "startcalib";
                } else {
                    s = "endcalib";
                    editor = sharedPreferences.edit();
                }
                AppHelpers.putNow(editor, s);
            }
        }
    }

    public static class SystemSettings {
        public static int screenType = 0;
        public static int screenWidth = 0;
        public static int screenHeight = 0;
        public static boolean keepScreenOn = true;

        /**
         * Produces "width,height", the form parseScreenSize reads back.
         */
        public static String formatScreenSize() {
            return SystemSettings.screenWidth + "," + SystemSettings.screenHeight;
        }

        /**
         * Both sizes are reset to 0 first, so any rejected input leaves 0,0. Example: "1080,1920"
         * gives 1080 and 1920, and "abc,1920" gives 0 and 1920.
         */
        public static void parseScreenSize(final String s) {
            int height = 0;
            SystemSettings.screenHeight = 0;
            SystemSettings.screenWidth = 0;
            if (s != null && s.length() > 0) {
                final int index = s.indexOf(",");
                // Rejects a comma that is missing (index -1), first or last. For input such as
                // "1,2,3" the height text "2,3" fails to parse, so the height stays 0.
                if (index <= 0 || index >= s.length() - 1) {
                    return;
                }
                final String widthText = s.substring(0, index);
                int width = 0;
                try {
                    width = Integer.parseInt(widthText);
                } catch (NumberFormatException ex) {
                    // not a number: the width stays 0
                }
                SystemSettings.screenWidth = width;
                final String heightText = s.substring(index + 1);
                try {
                    height = Integer.parseInt(heightText);
                } catch (NumberFormatException ex) {
                    // not a number: the height stays 0
                }
                SystemSettings.screenHeight = height;
            }
        }

        public static void saveScreenType(final SharedPreferences sharedPreferences) {
            if (sharedPreferences == null) {
                return;
            }
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            // Stored as a string, the same form initDefaults uses for "sys_screentype".
            edit.putString("sys_screentype", String.valueOf(SystemSettings.screenType));
            edit.apply();
        }
    }

    /**
     * "traceexception" serves as the first-run marker. When it is absent, every default is written
     * at once with commit, which blocks until the values are stored. Numbers are written as
     * strings, and the visible-app list is written as null.
     */
    public static void initDefaults(final SharedPreferences sharedPreferences) {
        if (!sharedPreferences.contains("traceexception")) {
            sharedPreferences.edit().putString("language", "").putString("traceexception", String.valueOf(1)).putString("pad_visrot", String.valueOf(PadSettings.visRotation)).putString("pad_visapp", String.valueOf(PadSettings.visApp)).putString("pad_appinterval", String.valueOf(PadSettings.appInterval)).putString("pad_visapplist", null).putString("pad_adjfupms", String.valueOf(PadSettings.adjFupMs)).putString("pad_adjfupdp", String.valueOf(PadSettings.adjFupDp)).putString("pad_tapslopdp", String.valueOf(PadSettings.tapSlopDp)).putString("pad_recplaycount", String.valueOf(PadSettings.recPlayCount)).putString("sys_screentype", String.valueOf(SystemSettings.screenType)).putString("sys_screensize", "").putBoolean("sys_keepscreenon", SystemSettings.keepScreenOn).commit();
        }
        // Preferences that already have the marker but lack "sys_screentype" get both screen keys
        // added.
        if (!sharedPreferences.contains("sys_screentype")) {
            sharedPreferences.edit().putString("sys_screentype", String.valueOf(SystemSettings.screenType)).putString("sys_screensize", "").apply();
        }
    }

    /**
     * Opens "accserv" in private mode. With loadPad false it only returns the preferences. Each
     * read falls back to the value already in memory, so a missing key leaves that setting
     * unchanged.
     */
    public static SharedPreferences loadSettings(final Context context, final boolean loadPad) {
        final SharedPreferences sharedPreferences = context.getSharedPreferences("accserv", Context.MODE_PRIVATE);
        if (sharedPreferences != null && loadPad) {
            final PadConfig currentPad = PadSettings.currentPad;
            final PadButtonLayout.ButtonConfig state = currentPad.state;
            // Creates the three button positions before they are read.
            if (state.positions == null) {
                state.positions = new int[3];
            }
            state.rotate = sharedPreferences.getBoolean("padbtnrot", state.rotate);
            state.positions[0] = sharedPreferences.getInt("padbtnmenu", state.getPosition(0));
            state.positions[1] = sharedPreferences.getInt("padbtninfo", state.getPosition(1));
            state.positions[2] = sharedPreferences.getInt("padbtnclose", state.getPosition(2));
            state.repeat = sharedPreferences.getInt("padbtnrepeat", state.repeat);
            state.repeatMs = sharedPreferences.getInt("padbtnrepeatms", state.repeatMs);
            currentPad.padAlpha = sharedPreferences.getInt("padalpha", currentPad.padAlpha);
            currentPad.padSkin = sharedPreferences.getInt("padskin", currentPad.padSkin);
            currentPad.buttonStyle = sharedPreferences.getInt("padskinbutton", currentPad.buttonStyle);
            currentPad.padAccel = sharedPreferences.getInt("padaccel", currentPad.padAccel);
            currentPad.edgeDp = sharedPreferences.getInt("padedgedp", currentPad.edgeDp);
            currentPad.edgeMask = sharedPreferences.getInt("padedges", currentPad.edgeMask);
            currentPad.colorHue = sharedPreferences.getInt("padcolor", currentPad.colorHue);
            currentPad.lastConfigTime = sharedPreferences.getLong("padlastconfig", currentPad.lastConfigTime);
            currentPad.cursorSkin = sharedPreferences.getInt("padcursor", currentPad.cursorSkin);
            currentPad.cursorAlpha = sharedPreferences.getInt("padcuralpha", currentPad.cursorAlpha);
            currentPad.flickDp = sharedPreferences.getInt("padflickdp", currentPad.flickDp);
            currentPad.oshinagakiMode = sharedPreferences.getInt("padoshinagaki", currentPad.oshinagakiMode);
            final ArrayList<StoredItem> list = new ArrayList<StoredItem>();
            // A count of zero or less leaves items null rather than an empty list. This matches
            // savePad, which writes no "padf" list when items is null.
            if (StoredItem.loadList(sharedPreferences, "padf", list) <= 0) {
                currentPad.items = null;
            }
            else {
                currentPad.items = list;
            }
            final int newVisRotation = AccessibilityUtils.getIntPref(sharedPreferences, "pad_visrot", PadSettings.visRotation);
            final int oldVisRotation = PadSettings.visRotation;
            PadSettings.visRotation = newVisRotation;
            final int newVisApp = AccessibilityUtils.getIntPref(sharedPreferences, "pad_visapp", PadSettings.visApp);
            final int oldVisApp = PadSettings.visApp;
            PadSettings.visApp = newVisApp;
            final int newAppInterval = AccessibilityUtils.getIntPref(sharedPreferences, "pad_appinterval", PadSettings.appInterval);
            final int oldAppInterval = PadSettings.appInterval;
            PadSettings.appInterval = newAppInterval;
            final String visAppListText = sharedPreferences.getString("pad_visapplist", null);
            // The existing list is cleared instead of replaced, so anything holding the same list
            // object sees the new entries.
            if (PadSettings.visAppList == null) {
                PadSettings.visAppList = new ArrayList<String>();
            }
            else {
                PadSettings.visAppList.clear();
            }
            // A missing key or the string "EMPTY" gives an empty list. Otherwise the text is split
            // on "/", each part is trimmed and blanks are dropped: " a/ b//c " gives [a, b, c].
            if (visAppListText != null && !visAppListText.equals("EMPTY")) {
                final String[] split = visAppListText.split("/");
                if (split != null) {
                    for (int length = split.length, i = 0; i < length; ++i) {
                        final String s = split[i];
                        if (s != null) {
                            final String trim = s.trim();
                            if (trim.length() > 0) {
                                PadSettings.visAppList.add(trim);
                            }
                        }
                    }
                }
            }
            PadSettings.adjFupMs = AccessibilityUtils.getIntPref(sharedPreferences, "pad_adjfupms", PadSettings.adjFupMs);
            PadSettings.adjFupDp = AccessibilityUtils.getIntPref(sharedPreferences, "pad_adjfupdp", PadSettings.adjFupDp);
            final int newRecPlayCount = AccessibilityUtils.getIntPref(sharedPreferences, "pad_recplaycount", PadSettings.recPlayCount);
            final int oldRecPlayCount = PadSettings.recPlayCount;
            PadSettings.recPlayCount = newRecPlayCount;
            final int newTapSlopDp = AccessibilityUtils.getIntPref(sharedPreferences, "pad_tapslopdp", PadSettings.tapSlopDp);
            final int oldTapSlopDp = PadSettings.tapSlopDp;
            PadSettings.tapSlopDp = newTapSlopDp;
            SystemSettings.keepScreenOn = sharedPreferences.getBoolean("sys_keepscreenon", SystemSettings.keepScreenOn);
            SystemSettings.screenType = AccessibilityUtils.getIntPref(sharedPreferences, "sys_screentype", SystemSettings.screenType);
            // A screen type of 0 also resets DisplaySizes.cachedSize to 0,0.
            if (SystemSettings.screenType == 0) {
                DisplaySizes.cachedSize.set(0, 0);
            }
            // A missing key yields null and the empty string written by initDefaults is also
            // rejected, so both leave the sizes at 0,0.
            SystemSettings.parseScreenSize(sharedPreferences.getString("sys_screensize", null));
        }
        return sharedPreferences;
    }
}
