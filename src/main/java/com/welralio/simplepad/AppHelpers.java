/*
 * Holds stateless static helpers for preference writes, key building, centring and menu entries.
 */
package com.welralio.simplepad;

import android.content.Context;
import android.content.SharedPreferences;

import com.welralio.simplepad.MenuPopups.MenuEntry;

import java.util.ArrayList;

/** Small helpers that several of the app's classes share. */
public final class AppHelpers {

    /** Stores the current time under key and applies it, so listeners see the event. */
    public static void putNow(SharedPreferences.Editor editor, String key) {
        editor.putLong(key, System.currentTimeMillis()).apply();
    }

    /** A per-index preference key. */
    public static String indexedKey(String key, int index) {
        // indexedKey("padwidth", 0) gives "padwidth0".
        return key + index;
    }

    /** Origin plus the offset that centres a box of size box in span (with divisor 2). */
    public static int centredStart(int span, int box, int divisor, int origin) {
        // Uses integer division: span 1080, box 400, divisor 2 and origin 0 give 340. A box wider
        // than the span gives a negative offset.
        return (span - box) / divisor + origin;
    }

    /** Adds a command pair: first, then the entry for secondId. */
    public static void addCommandPair(ArrayList<MenuEntry> entries, MenuEntry first, DVCustomList.CommandAdapter adapter, Context context, int secondId) {
        entries.add(first);
        // The second entry is built by the adapter, so a pair always adds two entries in this
        // order.
        entries.add(adapter.createCommandEntry(context, secondId));
    }
}
