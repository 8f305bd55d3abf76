/*
 * Reacts to every preference change, whatever the key. It copies the application's deviceUnlocked
 * into the service's calibrated field. If the glass pad is attached to a window, it also
 * recomputes slot availability from the service's records and posts a refresh on the service
 * handler.
 */
package app.ui;

import android.content.SharedPreferences;

import com.welralio.simplepad.AccService;
import com.welralio.simplepad.OverlayGlassPad;
import com.welralio.simplepad.StrApplication;

public final class PrefsChangeListener
    implements SharedPreferences.OnSharedPreferenceChangeListener
{
    private final AccService service;

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sharedPref,
                                                String key)
    {
        final AccService service = this.service;
        // update app data as well
        final StrApplication app = (StrApplication) service.getApplication();
        if (app != null) {
            // A null application leaves calibrated unchanged.
            service.calibrated = app.deviceUnlocked;
        }
        // refresh the glass pad if it is shown
        final OverlayGlassPad glassPad;
        // A pad that is missing or detached is skipped entirely for this change.
        if ((glassPad = service.glassPad) != null
            && glassPad.isAttachedToWindow()) {
            glassPad.updateSlotAvailability(service.savedRecords,
                                            service.getMaxRecordIndex(),
                                            service.selectedRecord);
            glassPad.postRefresh(service.handler);
        }
    }

    public PrefsChangeListener(final AccService _service) { service = _service; }
}
