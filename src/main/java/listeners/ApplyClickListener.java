/*
 * Applies the target-apps dialog. The app keys checked in the DVTargetApps list replace the static
 * visible-app list, which is written to the preferences and saved with the other settings. Then
 * the dialog closes and the options menu is redrawn.
 */
package listeners;

import android.content.SharedPreferences;
import android.view.View;

import com.welralio.simplepad.DVTargetApps;
import com.welralio.simplepad.MainActivity;
import com.welralio.simplepad.OptionsFragment;
import com.welralio.simplepad.PrefsHelper;

import java.util.ArrayList;

public final class ApplyClickListener implements View.OnClickListener
{
    private final int kind;
    private final Object owner;
    private final Object source;

    public ApplyClickListener(final Object _owner, final Object _source, final int _kind)
    {
        kind = _kind; owner = _owner; source = _source;
    }

    @Override
    public final void onClick(final View v)
    {
        // Kind 1 is the Apply button of the target-apps dialog: the chosen keys become visAppList,
        // stored in "pad_visapplist" in the format PrefsHelper.loadSettings reads back.
        switch (kind) {
        default: {
            final OptionsFragment fragment = (OptionsFragment) owner;
            final ArrayList<String> keys = ((DVTargetApps) source).getAppKeys();
            // The list is cleared in place rather than replaced, so any other holder of the same
            // list sees the new keys.
            if (PrefsHelper.PadSettings.visAppList == null) {
                PrefsHelper.PadSettings.visAppList = new ArrayList<String>();
            } else {
                PrefsHelper.PadSettings.visAppList.clear();
            }
            if (keys != null) PrefsHelper.PadSettings.visAppList.addAll(keys);
            // Without an activity the preference write is skipped, but saveSettings, dismissDialog
            // and refreshMenu still run.
            final MainActivity activity = fragment.getMainActivity();
            final SharedPreferences prefs = activity == null ? null : activity.getPrefs();
            if (prefs != null) {
                // An empty list is stored as "EMPTY"; the keys a.b and c.d become "a.b/c.d".
                final String list = PrefsHelper.PadSettings.visAppList.isEmpty() ? "EMPTY"
                        : String.join("/", PrefsHelper.PadSettings.visAppList);
                // The fresh timestamp changes "updateoverlay" on every apply, even when the list
                // itself is unchanged.
                prefs.edit().putString("pad_visapplist", list)
                     .putLong("updateoverlay", System.currentTimeMillis()).apply();
            }
            OptionsFragment.saveSettings(fragment);
            fragment.dismissDialog();
            fragment.refreshMenu();
            break;
        }
        } // END switch (kind)
    }
}
