/*
 * Shows a support status page with the device model, screen and version details, active settings,
 * and the current pad's look and position, refreshed from the activity on every onResume. Each
 * block is built as text by its own build method. onResume puts each block into its own TextView,
 * and the copy button joins the blocks, led by a log of service start, stop and last error, into
 * plain text on the clipboard. The back button returns the activity to its first page.
 */
package com.welralio.simplepad;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.snackbar.BaseTransientBottomBar;

import app.ui.AccessibilityUtils;
import app.ui.CrashReporter;
import app.ui.MainActivityFragment;
import app.ui.TiledBitmaps;

import java.text.SimpleDateFormat;
import java.util.Date;

public class StatusFragment extends MainActivityFragment implements
        View.OnClickListener {

    public TextView titleView;
    public TextView baseView;
    public TextView deviceView;
    public TextView settingsView;
    public TextView padView;

    @Override // Fragment
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.mafrag_status, container, false);
        if (mArguments != null) {
            mArguments.getInt("num", 0);
        }
        rootView.setBackground(TiledBitmaps.createTiledDrawable(getResources(), R.drawable.grid64alpha));
        titleView = (TextView) rootView.findViewById(R.id.tv_title);
        baseView = (TextView) rootView.findViewById(R.id.tv_base);
        deviceView = (TextView) rootView.findViewById(R.id.tv_device);
        settingsView = (TextView) rootView.findViewById(R.id.tv_settings);
        padView = (TextView) rootView.findViewById(R.id.tv_pad);

        // Both buttons go to onClick, which tells them apart by id.
        rootView.findViewById(R.id.tv_copyinfo).setOnClickListener(this);
        rootView.findViewById(R.id.tv_back).setOnClickListener(this);
        return rootView;
    }


    @Override // Fragment
    public void onDestroyView() {
        mCalled = true;
    }

    @Override // Fragment
    public void onPause() {
        MenuPopups.dismiss();
        mCalled = true;
    }

    @Override // Fragment
    public void onResume() {
        super.onResume();
        MainActivity activity = getMainActivity();
        if (activity != null) {
            final String packageName = activity.getPackageName();
            final boolean enable = AccessibilityUtils.isServiceEnabled(activity, packageName, false);
            ColorStateList csl;
            // The title and its drawable take the success color while the accessibility service is
            // enabled, and the default text colors otherwise.
            if (enable) {
                csl = ColorStateList.valueOf(activity.getColor(R.color.colorTintSuccess));
            } else {
                csl = activity.getColorStateList(R.color.text);
            }
            titleView.setTextColor(csl);
            titleView.setCompoundDrawableTintList(csl);

            baseView.setText(buildDeviceModel(activity));
            deviceView.setText(buildDeviceInfo(activity, enable));

            // An empty settings summary hides its view instead of leaving a blank line.
            final String str = buildSettingsStatus(activity);
            if (str != null && str.length() > 0) {
                settingsView.setText(str);
                settingsView.setVisibility(View.VISIBLE);
            } else {
                settingsView.setVisibility(View.GONE);
            }

            padView.setText(buildPadStatus(activity));
        }
    }

    @Override // View.OnClickListener
    public void onClick(View v) {
        if (v == null) return;
        final int id = v.getId();
        final MainActivity activity = getMainActivity();
        // Copy joins the log, model, device, settings and pad texts with newlines. Null parts are
        // skipped, and the settings and pad parts are also skipped when empty.
        if (id == R.id.tv_copyinfo) {
            if (activity != null) {
                final int resid;
                final ClipboardManager clipboardManager =
                        (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboardManager != null) {
                    final StringBuilder sb = new StringBuilder();
                    String s = buildLogText(activity);
                    if (s != null) {
                        sb.append(s);
                    }
                    s = buildDeviceModel(activity);
                    if (s != null) {
                        sb.append('\n').append(s);
                    }
                    s = buildDeviceInfo(activity, AccessibilityUtils.isServiceEnabled(activity,
                            activity.getPackageName(), false));
                    if (s != null) {
                        sb.append('\n').append(s);
                    }
                    s = buildSettingsStatus(activity);
                    if (s != null && s.length() > 0) {
                        sb.append('\n').append(s);
                    }
                    s = buildPadStatus(activity);
                    if (s != null && s.length() > 0) {
                        sb.append('\n').append(s);
                    }

                    final ClipData clip = ClipData.newPlainText("", sb.toString());

                    clipboardManager.setPrimaryClip(clip);
                    resid = R.string.snackbar_copiedsupportinfo;
                } else {
                    // Without a clipboard service a failure snackbar is shown instead; both
                    // messages use LENGTH_LONG.
                    resid = R.string.snackbar_failedtocopysupportinfo;
                }
                activity.showSnackbar(resid, BaseTransientBottomBar.LENGTH_LONG, 0);
            }

        } else if (id == R.id.tv_back) {
            if (activity != null) {
                activity.resetToFirstPage();
            }
        }
    }

    /**
     * Prefixes "[Unlocked] " when purchased, then adds the manufacturer, the model and "OS:" with
     * the release name.
     */
    public String buildDeviceModel(final MainActivity activity) {
        String s = "";
        if (activity.isPurchased()) {
            s = "[Unlocked] ";
        }
        s += Build.MANUFACTURER + " " +
                Build.MODEL + " OS:" +
                Build.VERSION.RELEASE;
        return s;
    }

    /**
     * Starts with the app's screen size. When the real size is known (both sides positive) and
     * differs, the real size leads and the app size follows in brackets, e.g. "1080x2400
     * [1080x2274]". Rotation is added only when non-zero. A second line follows with the version
     * name and the flags for the enabled service and usage access.
     */
    public String buildDeviceInfo(final MainActivity activity, boolean bService) {
        String s;
        Point realSize;
        final Point screenSize = activity.getScreenSize();
        s = screenSize.x + "x" + screenSize.y;
        realSize = AccessibilityUtils.getScreenSize(activity);
        if (realSize.x > 0 && realSize.y > 0) {
            if (realSize.x != screenSize.x || realSize.y != screenSize.y) {
                s = realSize.x + "x" + realSize.y +
                        " [" + screenSize.x + "x" + screenSize.y + "]";
            }
        }

        if (activity.rotation != 0) {
            s += " (Rotation:" + activity.rotation + ")";
        }
        s += "\nVer. " + CrashReporter.getVersionName(activity);

        if (bService) {
            s += ", AccService";
        }

        if (activity.hasUsageAccess()) {
            s += ", UsageStats";
        }
        return s;
    }


    /**
     * Builds up to three lines from the current pad, or an empty string when there is no pad. The
     * first line joins skin, opacity and color number with ", ", the second gives the cursor type
     * with its opacity, and the third gives the position and size saved for the current rotation.
     * Newlines are added only after earlier text.
     */
    public String buildPadStatus(final MainActivity activity) {
        String s = "";
        final PadConfig pad = PrefsHelper.PadSettings.currentPad;
        if (pad != null) {
            // An out-of-range page index is skipped rather than indexing PAD_SKIN_LABELS.
            if (pad.padSkin >= 0 && OverlayDialog.PAD_SKIN_LABELS.length > pad.padSkin) {
                s += getString(R.string.padstatus_padtype) +
                        getString(OverlayDialog.PAD_SKIN_LABELS[pad.padSkin]);
            }

            if (pad.padAlpha >= 0 && pad.padAlpha < 256) {
                if (s.length() > 0) s += ", ";
                s += getString(R.string.padstatus_opacity) +
                        pad.padAlpha;
            }

            // The hue is shown divided by 12 with integer division, e.g. 60 gives color number 5
            // and 5 gives 0. A hue of 0 or less is left out.
            final int n = pad.getPadHue();
            if (n > 0) {
                if (s.length() > 0) s += ", ";
                s += getString(R.string.padstatus_colorno) +
                        (n / 12);
            }

            final int cursURes = OverlayDialog.getCursorSkinLabel(pad.cursorSkin);
            if (cursURes != 0) {
                if (s.length() > 0) s += "\n";
                s += getString(R.string.padstatus_cursortype) +
                        getString(cursURes);

                // cursorAlpha is reported only alongside a cursor type, and only within 0..255.
                if (pad.cursorAlpha >= 0 && pad.cursorAlpha < 256) {
                    s += ", " + getString(R.string.padstatus_opacity) +
                            pad.cursorAlpha;
                }
            }

            // Both points must load for the coordinates line to appear.
            final Point pos = PadConfig.loadPosition(activity.getPrefs(), activity.rotation),
                    size = PadConfig.loadSize(activity.getPrefs(), activity.rotation);
            if (pos != null && size != null) {
                if (s.length() > 0) s += "\n";
                s += getString(R.string.padstatus_coords) +
                        "(" + pos.x + "," + pos.y + ") " +
                        "[" + size.x + "," + size.y + "]";
            }
        }
        return s;
    }

    /**
     * Lists active settings, each prefixed "- " on its own line. These are the rotation
     * restriction for the current orientation (left out when it allows every rotation), the
     * target-app summary, and the custom list size, with the unplaced count when above zero.
     * Returns an empty string when none apply.
     */
    public String buildSettingsStatus(final MainActivity activity) {
        String s = "";
        int resid;
        final Point screenSize = activity.getScreenSize();
        // The flag passed is whether the screen width exceeds its height.
        resid = OptionsFragment.rotationLabelRes(screenSize.x > screenSize.y);
        if (resid != R.string.padoption_showhide_allrotation) {
            s += "- " + getString(resid);
        }

        final String apps = OptionsFragment.targetAppsSummary(getContext(), true);
        if (apps != null) {
            if (s.length() > 0) s += '\n';
            s += "- " + apps;
        }

        final PadConfig pad = PrefsHelper.PadSettings.currentPad;
        if (pad != null && pad.items != null) {
            final int n = pad.items.size();
            if (n > 0) {
                final int unplaced = pad.countUnplacedItems();
                String customListText = getString(R.string.padstatus_customlist, n);
                if (unplaced > 0) {
                    customListText += " " +
                            getString(R.string.padstatus_recentapps_incustomlist, unplaced);
                }
                if (s.length() > 0) s += '\n';
                s += "- " + customListText;
            }
        }

        return s;
    }

    /**
     * Reads the service start and stop times and the last error's time and trace from the
     * "exception" preferences. Returns null only when those preferences are unavailable.
     */
    private String buildLogText(final MainActivity activity) {
        final SharedPreferences prefs = activity.getSharedPreferences("exception", Context.MODE_PRIVATE);
        if (prefs != null) {
            long accstart = prefs.getLong("accstart", 0),
                    accstop = prefs.getLong("accstop", 0),
                    exdate = prefs.getLong("exdate", 0);
            String sExtrace = prefs.getString("extrace", "no trace");
            // 2592000000 ms is 30 days. An older error, or none at all (exdate 0), is dropped from
            // the text.
            final boolean isExpired = exdate + 2592000000L < System.currentTimeMillis();
            if (isExpired) {
                exdate = 0;
            }

            final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            final StringBuilder sb = new StringBuilder();
            // The version code shows as -1 when the package lookup fails.
            int versionCode = -1;
            try {
                versionCode = activity.getPackageManager()
                        .getPackageInfo(activity.getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
            }
            // Append header
            sb.append(
                    activity.getPackageName() + '(' +
                            CrashReporter.getVersionName(activity) + '/' +
                            versionCode + ')' +
                            ' ' + sdf.format(new Date(System.currentTimeMillis())) + '\n');
            if (accstart > 0) {
                sb.append("SimpleTouchPad AccService STARTED " +
                        sdf.format(new Date(accstart)) + '\n');
            }
            // A stop is listed only when it is later than the last start, so a start after the
            // last stop shows only STARTED.
            if (accstop > accstart) {
                sb.append("STOPPED " + sdf.format(new Date(accstop)) + '\n');
            }
            if (exdate > 0) {
                sb.append('\n');
                sb.append("LAST ERROR " + sdf.format(new Date(exdate)) + '\n');
                sb.append(sExtrace + '\n');
            }
            return sb.toString();
        }
        return null;
    }

    @Override // Fragment
    public void onCreate(Bundle state) {
        super.onCreate(state);
    }

    @Override
    public boolean handleBackPressed() {
        return false;
    }
}
