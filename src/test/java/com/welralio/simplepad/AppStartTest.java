/*
 * Checks that the application object the manifest creates starts locked and that its preference
 * listener relays only changes to the "lastunlocked" key of "appstatus".
 */
package com.welralio.simplepad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void applicationFromManifestRelaysOnlyUnlockChanges() {
        StrApplication app = (StrApplication) RuntimeEnvironment.getApplication();
        assertFalse(app.deviceUnlocked);

        List<String> heard = new ArrayList<>();
        app.addPreferenceListener((prefs, key) -> heard.add(key));
        SharedPreferences status = app.getSharedPreferences("appstatus", Context.MODE_PRIVATE);
        // This write comes first so that a listener passing on every key would put "lastchecked"
        // into heard and fail the list comparison.
        status.edit().putLong("lastchecked", 5).commit();
        status.edit().putBoolean("lastunlocked", true).commit();

        assertEquals(List.of("lastunlocked"), heard);
    }
}
