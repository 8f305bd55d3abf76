/*
 * Exercises the pad's storage and helper code under Robolectric: pad settings and positions
 * written to SharedPreferences and loaded back into the static PadSettings, the target-app list, a
 * recorded gesture stored as Base64 bytes in its own preferences file, point rotation and stroke
 * splitting, and the app-info cache with its listener. Most tests write through the app's own
 * savers and read back, either with loadSettings or by decoding the stored bytes by hand, so a
 * change to a stored format fails here. PadSettings holds process-wide statics that the tests
 * change, which is why restoreDefaults runs after each test.
 */
package com.welralio.simplepad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Looper;
import android.util.Base64;

import com.welralio.simplepad.PrefsHelper.PadSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import app.ui.AccessibilityUtils;
import app.ui.StoredItem;

@RunWith(RobolectricTestRunner.class)
public class SharedLayerTest {

    /**
     * Robolectric creates the application named in the manifest; the cast throws
     * ClassCastException if that is not a StrApplication.
     */
    private static StrApplication app() {
        return (StrApplication) RuntimeEnvironment.getApplication();
    }

    /** The settings are process-wide statics: put back the defaults for the next test. */
    @After
    public void restoreDefaults() {
        PadSettings.currentPad.copyFrom(new PadConfig());
        PadSettings.visRotation = 15;
        PadSettings.visAppList = null;
    }

    /**
     * Saves an edited copy of the pad, a position for rotation 1 and a visibility mask, then
     * resets the in-memory pad and expects loadSettings with true to bring all of it back from the
     * same preferences.
     */
    @Test
    public void padSettingsSavedAndLoadedBackPerRotation() {
        StrApplication app = app();
        SharedPreferences prefs = PrefsHelper.loadSettings(app, false);
        PadConfig edited = PadSettings.copyCurrentPad();
        edited.cursorAlpha = 100;
        edited.colorHue = 36;
        edited.lastConfigTime = 1234L;
        edited.state.setPositions(3, 6, 9);
        // After the reload five items are expected, with the two added below at indexes 3 and 4,
        // so the reset with 2 is expected to leave three items ahead of them.
        edited.resetItems(2);
        edited.items.add(StoredItem.create(0x1001, false, "Mail", "intent:#Intent;component=com.example.mail/.Main;end"));
        edited.items.add(StoredItem.create(0x1002, true, null, "Note\tTo do"));
        PadSettings.savePad(edited, prefs);
        // Stored for rotation 1 only; loadPosition for rotation 0 is later expected to give null.
        PadConfig.savePosition(prefs, 1, 40, 50);
        // The mask is put straight under its key as the string 2; after the reload rotation 1 is
        // expected visible and rotation 0 hidden.
        prefs.edit().putString("pad_visrot", "2").commit();

        // A fresh process starts from the defaults and reads everything back.
        PadSettings.currentPad.copyFrom(new PadConfig());
        PrefsHelper.loadSettings(app, true);

        PadConfig pad = PadSettings.currentPad;
        assertEquals(100, pad.cursorAlpha);
        assertEquals(36, pad.colorHue);
        assertTrue(pad.hasLastConfigTime());
        assertArrayEquals(new int[]{3, 6, 9}, pad.state.positions);
        assertEquals(5, pad.items.size());
        assertEquals(2, pad.countUnplacedItems());
        StoredItem mail = pad.items.get(3);
        assertEquals(0x1001, mail.id);
        assertEquals("Mail", mail.label);
        // The expected package is the one named in the component= part of the item's intent text.
        assertEquals("com.example.mail", AppInfoLoader.getPackagePart(PadConfig.getItemKey(mail)));
        // A text with a tab and no label comes back whole.
        assertNull(pad.items.get(4).label);
        assertEquals("Note\tTo do", pad.items.get(4).text);
        // Positions are kept per rotation, and the pad shows only in the rotations of the mask.
        assertEquals(new Point(40, 50), PadConfig.loadPosition(prefs, 1));
        assertNull(PadConfig.loadPosition(prefs, 0));
        assertTrue(PadSettings.isOptionVisible(1));
        assertFalse(PadSettings.isOptionVisible(0));
    }

    @Test
    public void targetAppListSavedAndReadBack() {
        StrApplication app = app();
        SharedPreferences prefs = PrefsHelper.loadSettings(app, false);
        // Entries are split on '/' and a space around one is expected to be trimmed: this value
        // gives exactly the two entries below, with no empty entry for the trailing slash.
        prefs.edit().putString("pad_visapplist", "@com.example.mail/ @com.example.maps /").commit();
        PrefsHelper.loadSettings(app, true);
        ArrayList<String> list = PadSettings.visAppList;
        assertEquals(Arrays.asList("@com.example.mail", "@com.example.maps"), list);
        // The service asks with "@" + the foreground package.
        assertTrue(PadSettings.isAppHidden("@com.example.maps"));
        assertFalse(PadSettings.isAppHidden("@com.example.music"));

        // EMPTY is expected to clear the list in place: visAppList keeps the same ArrayList
        // object, now empty, so a holder of the earlier reference sees the change.
        prefs.edit().putString("pad_visapplist", "EMPTY").commit();
        PrefsHelper.loadSettings(app, true);
        assertSame(list, PadSettings.visAppList);
        assertTrue(list.isEmpty());
        assertFalse(PadSettings.isAppHidden("@com.example.maps"));
    }

    @Test
    public void recordedGestureStoredAndDecoded() {
        StrApplication app = app();
        GestureTrace.StrokePoints stroke = new GestureTrace.StrokePoints(3);
        stroke.startTime = 0;
        stroke.endTime = 300;
        stroke.setPoint(0, 10f, 20f);
        stroke.setPoint(1, 30f, 40f);
        stroke.setPoint(2, 50f, 60f);
        ArrayList<GestureTrace.StrokePoints> points = new ArrayList<>();
        points.add(stroke);
        ArrayList<GestureTrace.StrokeRecord> records = new ArrayList<>();
        records.add(new GestureTrace.StrokeRecord(points));
        // Saved to slot 2 with a repeat delay of 120; the slot is also expected to become the
        // selected record.
        RecordStore.saveRecords(app, 2, records, 120);

        // saveRecords is expected to write the chosen slot under selectrecord and the encoded slot
        // under s plus the slot number, in the saverecords file.
        SharedPreferences saved = app.getSharedPreferences("saverecords", Context.MODE_PRIVATE);
        assertEquals(2, saved.getInt("selectrecord", -1));
        // Decoded the way the service loads its slots: version, repeat delay, count, records.
        ByteBuffer buffer = ByteBuffer.wrap(Base64.decode(saved.getString("s2", null), Base64.NO_WRAP | Base64.NO_PADDING))
                .order(ByteOrder.LITTLE_ENDIAN);
        // The fields are read little-endian to match the writer; this first int, the version, is
        // skipped unchecked.
        buffer.getInt();
        assertEquals(120, buffer.getInt());
        assertEquals(1, buffer.getInt());
        GestureTrace.StrokeRecord record = GestureTrace.StrokeRecord.read(buffer);
        assertNotNull(record);
        // maxEnd is expected to be the latest stroke end time, 300 for this single stroke.
        assertEquals(300, record.maxEnd);
        GestureTrace.StrokePoints read = record.points.get(0);
        assertEquals(3, read.count);
        assertArrayEquals(new float[]{10f, 30f, 50f}, read.xs, 0f);
        assertArrayEquals(new float[]{20f, 40f, 60f}, read.ys, 0f);

        // A recording without any timed stroke, like a deleted slot, removes the stored slot.
        ArrayList<GestureTrace.StrokeRecord> empty = new ArrayList<>();
        empty.add(new GestureTrace.StrokeRecord(0));
        RecordStore.saveRecords(app, 2, empty, 120);
        assertFalse(saved.contains("s2"));
    }

    @Test
    public void swipeEndsTurnBackAndTwoFingerRecordingsSplitWhereAFingerHeldStill() {
        // A point turned into a rotated display and back lands where it was, on a phone-shaped area.
        for (int rotation = 1; rotation <= 3; rotation++) {
            // Each rotation from 1 to 3 on a 100 by 200 area must be undone exactly by
            // rotatePointInverse; rotation 0 is not part of the loop.
            Point point = new Point(10, 20);
            AccessibilityUtils.rotatePoint(point, rotation, 100, 200, 0);
            AccessibilityUtils.rotatePointInverse(point, rotation, 100, 200, 0);
            assertEquals(new Point(10, 20), point);
        }
        // The first finger rests, then moves; the second touches down later.
        StrokeUtil.StrokeRecorder recorder = new StrokeUtil.StrokeRecorder(1);
        recorder.addPoint(1, 0, 0, 10, 10, false);
        recorder.addPoint(1, 0, 220, 20, 10, false);
        recorder.addPoint(1, 0, 300, 100, 10, false);
        recorder.addPoint(1, 1, 300, 50, 50, false);
        recorder.addPoint(1, 1, 350, 60, 60, false);
        recorder.addPoint(1, 0, 400, 200, 10, true);
        recorder.addPoint(1, 1, 400, 70, 70, true);
        assertEquals(2, recorder.buildStrokes().size());
    }

    @Test
    public void appCacheLoadsLabelsAndNotifiesListener() throws InterruptedException {
        StrApplication app = app();
        AppInfoLoader cache = app.getAppCache();
        AtomicInteger updates = new AtomicInteger();
        // app.listenerRef holds the listener only weakly; the count below expects exactly one call
        // for one load.
        AppInfoLoader.CacheListener listener = updates::incrementAndGet;
        app.listenerRef = new WeakReference<>(listener);
        String own = AppInfoLoader.makeComponentKey(null, app.getPackageName());
        String missing = AppInfoLoader.makeComponentKey(null, "com.example.notinstalled");

        // The misses before loading are expected to leave both keys queued, so startLoading finds
        // work and returns true.
        assertNull(cache.getLabel(own));
        assertNull(cache.getIcon(missing));
        assertTrue(cache.startLoading());
        // join waits for the load thread to end, and idle then runs whatever it posted to the main
        // looper before the listener count is read.
        cache.loadThread.join();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, updates.get());
        assertEquals(app.getText(R.string.app_name).toString(), cache.getLabel(own).toString());
        // An unknown package is cached as "no label" and not queued again.
        assertTrue(cache.labelCache.containsKey(missing));
        assertNull(cache.getIcon(missing));
        assertFalse(cache.startLoading());
    }
}
