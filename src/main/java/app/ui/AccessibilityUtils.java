/*
 * Stateless static helpers: isServiceEnabled reads two secure settings, getScreenSize reports the
 * display size swapped by rotation, and getIntPref reads ints saved as strings. rotatePoint,
 * rotatePointInverse and rotateRect share one convention. Width and height are swapped first when
 * the display rotation is 1 or 3. Then rotations 1 and 3 swap the axes and rotation 2 mirrors
 * both.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Rect;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.welralio.simplepad.R;

/** Helpers for accessibility settings, screen geometry and preferences.
 */
public final class AccessibilityUtils
{
    public static boolean needsOverlayPermission(final Context context)
    {
        // True when the app lacks permission to draw over other apps.
        return !Settings.canDrawOverlays(context);
    }

    /**
     * When systemEnabled is true, the global switch is not read; otherwise ACCESSIBILITY_ENABLED
     * must equal 1. The package then passes only if an entry of ENABLED_ACCESSIBILITY_SERVICES,
     * split on ':', starts with packageName plus '/'. For "a.b/.S:a.bc/.T", the packageName "a.bc"
     * matches the second entry. The packageName "a.b" matches only the first, because the '/'
     * stops it from matching "a.bc".
     */
    public static final boolean isServiceEnabled(final Context context,
                                                 final String packageName,
                                                 final boolean systemEnabled)
    {
        // check if Accessibility is enabled
        boolean accessibilityEnabled = systemEnabled;
        if (!accessibilityEnabled) {
            int i = 0;
            try {
                i = Settings.Secure.getInt(context.getContentResolver(),
                                           android.provider.Settings.Secure
                                           .ACCESSIBILITY_ENABLED);
            } catch (final Settings.SettingNotFoundException e) {
                // hope 0 leaves this thing disabled.
            } finally {
                // This runs on both paths, so a missing setting leaves i at 0 and counts as
                // disabled.
                accessibilityEnabled = (i == 1);
            }
            // break if inaccessible
            if (!accessibilityEnabled) return false;
        }
        // extract and compare from enabled accessibility services
        final String settingValue = Settings.Secure.getString(
                context.getContentResolver(),
                Settings.Secure
                .ENABLED_ACCESSIBILITY_SERVICES);
        if (settingValue != null) {
            final TextUtils.SimpleStringSplitter stringSplitter
                = new TextUtils.SimpleStringSplitter(':');
            stringSplitter.setString(settingValue);
            while (stringSplitter.hasNext()) {
                final String value = stringSplitter.next();
                if (value.startsWith(packageName + "/")) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Codes 1 to 15 are bit sets. 1, 2, 4 and 8 select the l, u, r and d icons, and sums combine
     * them: 5 = 1 + 4 gives lr and 15 gives lurd. Zero or any value outside 1 to 15 returns 0,
     * meaning no resource.
     */
    public static int getDirectionIcon(final int code)
    {
        switch (code) {
        case 1: return R.drawable.icol_flick_l;
        case 2: return R.drawable.icol_flick_u;
        case 3: return R.drawable.icol_flick_lu;
        case 4: return R.drawable.icol_flick_r;
        case 5: return R.drawable.icol_flick_lr;
        case 6: return R.drawable.icol_flick_ur;
        case 7: return R.drawable.icol_flick_lur;
        case 8: return R.drawable.icol_flick_d;
        case 9: return R.drawable.icol_flick_ld;
        case 10: return R.drawable.icol_flick_ud;
        case 11: return R.drawable.icol_flick_lud;
        case 12: return R.drawable.icol_flick_rd;
        case 13: return R.drawable.icol_flick_lrd;
        case 14: return R.drawable.icol_flick_urd;
        case 15: return R.drawable.icol_flick_lurd;
        default: return 0;
        }
    }

    @SuppressLint("NewApi")
    public static Point getScreenSize(final Context context)
    {
        final Display display = ((WindowManager)
                                 context.getSystemService(Context.WINDOW_SERVICE)
                                 ).getDefaultDisplay();

        final Point point = new Point();
        if (display != null) {
            final int rotation = display.getRotation();
            final Point rawSize = new Point();
            display.getRealSize(rawSize);

            // Rotation 0 or 2 keeps the raw size, while 1 or 3 transposes it, so 2400 x 1080 at
            // rotation 1 returns 1080 x 2400. Without a display, the resource metrics are used
            // unswapped.
            if (rotation == 0 || rotation == 2) {
                point.x = rawSize.x;
                point.y = rawSize.y;
            } else {
                point.x = rawSize.y;
                point.y = rawSize.x;
            }
        } else {
            DisplayMetrics displaymetrics = context.getResources().getDisplayMetrics();
            point.x = displaymetrics.widthPixels;
            point.y = displaymetrics.heightPixels;
        }

        return point;
    }

    /**
     * Values are stored as strings, so the default is passed as text and parsed back. "12" gives
     * 12, while text such as "abc" falls back to defValue.
     */
    public final static int getIntPref(final SharedPreferences sharedPref,
                                       final String key,
                                       final int defValue)
    {
        final String defValueStr = Integer.valueOf(defValue).toString();
        final String string      = sharedPref.getString(key, defValueStr);
        int                result;
        try {
            result = Integer.valueOf(string);
        } catch (final NumberFormatException e) {
            result = defValue;
        }
        return result;
    }

    /** Rotates a point within a width x height area; width and height
     * are swapped first when the display rotation is 1 or 3.
     */
    public static void rotatePoint(final Point point,
                                   final int rotation,
                                   int width,
                                   int height,
                                   final int displayRotation)
    {
        // Swapping before the switch means every case below works on the rotated area.
        if (displayRotation == 1 || displayRotation == 3) {
            final int t = height;
            height = width;
            width = t;
        }
        switch (rotation) {
        // Rotation 1 maps (x, y) to (y, width - x), so with width 100 and height 200, (10, 30)
        // becomes (30, 90). Rotation 2 gives (90, 170), and rotation 3 maps to (height - y, x) =
        // (170, 10). Any other value leaves the point unchanged.
        case 1: {
            final int x = point.x;
            point.x = point.y;
            point.y = width - x;
            break;
        }
        case 2:
            point.x = width - point.x;
            point.y = height - point.y;
            break;
        case 3: {
            final int x = point.x;
            point.x = height - point.y;
            point.y = x;
            break;
        }
        default:
            break;
        }
    }

    /** Undoes {@link #rotatePoint}. */
    public static void rotatePointInverse(final Point point,
                                     final int rotation,
                                     final int width,
                                     final int height,
                                     final int displayRotation)
    {
        // Rotation 2 is applied again to reverse itself, while 1 and 3 map to each other on the
        // rotated area, whose width and height are swapped. Any other value leaves the point
        // unchanged.
        switch (rotation) {
        // With width 100 and height 200, rotation 1 takes (10, 30) to (30, 90). Rotation 3 with
        // the dimensions swapped then gives (100 - 90, 30) = (10, 30) again.
        case 1: rotatePoint(point, 3, height, width, displayRotation); break;
        case 2: rotatePoint(point, 2, width, height, displayRotation); break;
        case 3: rotatePoint(point, 1, height, width, displayRotation); break;
        default: break;
        }
    }

    /** Rotates a rectangle like {@link #rotatePoint} and sorts its edges. */
    public static void rotateRect(final Rect rect,
                                  final int rotation,
                                  int width,
                                  int height,
                                  final int displayRotation)
    {
        if (displayRotation == 1 || displayRotation == 3) {
            final int t = height;
            height = width;
            width = t;
        }
        switch (rotation) {
        case 1: {
            final int left = rect.left;
            rect.left = rect.top;
            rect.top = width - left;
            final int right = rect.right;
            rect.right = rect.bottom;
            rect.bottom = width - right;
            break;
        }
        case 2:
            rect.left = width - rect.left;
            rect.right = width - rect.right;
            rect.top = height - rect.top;
            rect.bottom = height - rect.bottom;
            break;
        case 3: {
            final int left = rect.left;
            rect.left = height - rect.top;
            rect.top = left;
            final int right = rect.right;
            rect.right = height - rect.bottom;
            rect.bottom = right;
            break;
        }
        default:
            break;
        }
        // Mirroring reverses edge order: rotation 2 with width 100 turns left 10, right 40 into
        // left 90, right 60. sort restores left <= right and top <= bottom.
        rect.sort();
    }
}
