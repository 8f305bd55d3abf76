package com.welralio.simplepad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.app.AppOpsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.RectF;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import app.ui.ButtonOverlayPrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAccessibilityService;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.time.Duration;
import java.util.List;

/**
 * AccService as Android runs it: the system connects it once the user enables it, then touches on
 * its pad window, its broadcasts and preference changes drive it.
 */
@RunWith(RobolectricTestRunner.class)
public class AccServiceTest {

    private StrApplication app;
    private SharedPreferences prefs;
    private AccService service;

    @Before
    public void setUp() {
        ShadowSettings.setCanDrawOverlays(true);
        PrefsHelper.PadSettings.recPlayCount = 6;    // settings holders are static and outlive one test
        app = (StrApplication) RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("accserv", Context.MODE_PRIVATE);
        prefs.edit().putString("pad_visapp", "0").putString("pad_visapplist", "EMPTY").commit();
        // the pad as the set-up page saves it
        PadConfig pad = PrefsHelper.PadSettings.copyCurrentPad();
        pad.resetItems(4);
        pad.state.setPositions(1, 2, 3);
        pad.recordTime = System.currentTimeMillis();
        PrefsHelper.PadSettings.savePad(pad, prefs);
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.onDestroy();
        }
    }

    private void connect() {
        service = Robolectric.setupService(AccService.class);
        service.onServiceConnected();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<View> windows() {
        ShadowWindowManagerImpl shadow = Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));
        return shadow.getViews();
    }

    private void send(String action) {
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()));
        idle();
    }

    private void tapPad() {
        OverlayGlassPad pad = service.glassPad;
        int x = pad.layoutParams.x + pad.layoutParams.width / 2;
        int y = pad.layoutParams.y + pad.layoutParams.height / 2;
        long t = SystemClock.uptimeMillis();
        pad.onTouch(pad, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        pad.onTouch(pad, MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Waits for the gesture thread to hand over its n-th gesture, and lets it complete. */
    private GestureDescription gesture(int n) throws InterruptedException {
        ShadowAccessibilityService shadow = shadowOf(service);
        for (int i = 0; i < 500 && shadow.getGesturesDispatched().size() < n; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertTrue("gesture " + n + " dispatched", shadow.getGesturesDispatched().size() >= n);
        ShadowAccessibilityService.GestureDispatch dispatch = shadow.getGesturesDispatched().get(n - 1);
        dispatch.callback().onCompleted(dispatch.description());
        for (int i = 0; i < 500 && service.gestureDispatcher.running; i++) {
            Thread.sleep(10);
        }
        return dispatch.description();
    }

    @Test
    public void connectAddsThePadWindowBuiltFromTheSavedPad() {
        connect();

        OverlayGlassPad pad = service.glassPad;
        assertTrue(windows().contains(pad));
        assertTrue(windows().contains(service.accCursor));
        assertEquals(2038, pad.layoutParams.type);
        // the default position puts the pad at the bottom right of the screen
        assertEquals(service.screenSize.x - pad.layoutParams.width, pad.layoutParams.x);
        assertEquals(service.screenSize.y - pad.layoutParams.height, pad.layoutParams.y);
    }

    @Test
    public void withoutOverlayPermissionTheServiceShowsNoPad() {
        ShadowSettings.setCanDrawOverlays(false);
        connect();

        assertNull(service.glassPad);
        assertTrue(windows().isEmpty());
    }

    @Test
    public void switchBroadcastRemovesAndRestoresThePadWindow() {
        connect();
        OverlayGlassPad pad = service.glassPad;

        send("com.x0.welralio.simplepad.ACTION_SWITCH_ACTIVE");
        assertFalse(windows().contains(pad));
        assertFalse(AccService.active);

        send("com.x0.welralio.simplepad.ACTION_SWITCH_ACTIVE");
        assertTrue(AccService.active);
        assertTrue(windows().contains(service.glassPad));
    }

    @Test
    public void screenOffRemovesThePadAndUnlockBringsItBack() {
        // the pad was left switched on in the last session
        ButtonOverlayPrefs.saveButtonOverlay(prefs, true, true);
        connect();
        OverlayGlassPad pad = service.glassPad;

        send(Intent.ACTION_SCREEN_OFF);
        assertFalse(windows().contains(pad));

        send(Intent.ACTION_USER_PRESENT);
        assertNotNull(service.glassPad);
        assertTrue(windows().contains(service.glassPad));
    }

    @Test
    public void tapOnThePadDispatchesATapAtTheCursor() throws Exception {
        connect();

        tapPad();

        GestureDescription gesture = gesture(1);
        assertEquals(1, gesture.getStrokeCount());
        RectF bounds = new RectF();
        gesture.getStroke(0).getPath().computeBounds(bounds, true);
        assertEquals(service.cursorPos.x, bounds.left, 1.5f);
        assertEquals(service.cursorPos.y, bounds.top, 1.5f);
    }

    @Test
    public void backButtonOfTheMenuPerformsTheGlobalBackAction() throws Exception {
        connect();

        service.glassPad.findViewById(R.id.iv_menu9lb).performClick();

        ShadowAccessibilityService shadow = shadowOf(service);
        for (int i = 0; i < 500 && shadow.getGlobalActionsPerformed().isEmpty(); i++) {
            Thread.sleep(10);
        }
        assertEquals(List.of(AccessibilityService.GLOBAL_ACTION_BACK), shadow.getGlobalActionsPerformed());
    }

    @Test
    public void flickFromTheFirstButtonShowsTheListAndRunsThePickedAction() throws Exception {
        PadConfig config = PrefsHelper.PadSettings.copyCurrentPad();
        config.items = null;   // the list then offers the built-in actions
        PrefsHelper.PadSettings.savePad(config, prefs);
        connect();
        OverlayGlassPad pad = service.glassPad;
        View first = pad.padViews.getFirstButton();
        long t = SystemClock.uptimeMillis();

        pad.onTouch(first, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        pad.onTouch(first, MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, 150, 0));
        idle();
        assertTrue(windows().contains(pad.oshinagakiView));

        pad.onTouch(first, MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 100, 150, 0));
        idle();
        assertFalse(windows().contains(pad.oshinagakiView));
        ShadowAccessibilityService shadow = shadowOf(service);
        for (int i = 0; i < 500 && shadow.getGlobalActionsPerformed().isEmpty(); i++) {
            Thread.sleep(10);
        }
        assertEquals(List.of(AccessibilityService.GLOBAL_ACTION_BACK), shadow.getGlobalActionsPerformed());
    }

    @Test
    public void recordedMacroIsSavedAndReplayed() throws Exception {
        connect();
        OverlayGlassPad pad = service.glassPad;

        pad.findViewById(R.id.iv_menu9rm).performClick();   // record into slot 1
        tapPad();
        gesture(1);
        pad.findViewById(R.id.iv_menu9rt).performClick();   // save

        SharedPreferences records = app.getSharedPreferences("saverecords", Context.MODE_PRIVATE);
        assertNotNull(records.getString("s0", null));

        pad.findViewById(R.id.iv_menu9rt).performClick();   // play slot 1
        assertEquals(1, gesture(2).getStrokeCount());
        assertEquals(0, records.getInt("selectrecord", -1));
    }

    @Test
    public void slotsPastTheFirstStayLockedUntilTheAppIsUnlocked() {
        connect();
        OverlayGlassPad pad = service.glassPad;

        pad.findViewById(R.id.iv_recplay2).performClick();
        assertFalse(service.recording);

        pad.findViewById(R.id.iv_recplay1).performClick();
        assertTrue(service.recording);
    }

    @Test
    public void rotationSavesTheSizeOfTheOldRotationAndTurnsTheWindow() {
        connect();
        OverlayGlassPad pad = service.glassPad;
        int width = pad.nativeWidth;
        int height = pad.nativeHeight;

        WindowManager wm = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        shadowOf(wm.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        send(Intent.ACTION_CONFIGURATION_CHANGED);

        assertEquals(1, pad.rotationIndex);
        assertEquals(width, prefs.getInt("padwidth0", -1));
        assertEquals(height, prefs.getInt("padheight0", -1));
        assertEquals(height, pad.layoutParams.width);
        assertEquals(width, pad.layoutParams.height);
    }

    @Test
    public void padHidesForAppsOffTheTargetListAndComesBackForListedOnes() {
        prefs.edit().putString("pad_visapp", "1").putString("pad_visapplist", "com.example.target")
                .putString("pad_appinterval", "200").commit();
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        UsageStatsManager usage = app.getSystemService(UsageStatsManager.class);
        shadowOf(usage).addEvent("com.example.other", System.currentTimeMillis() - 1000,
                UsageEvents.Event.MOVE_TO_FOREGROUND);
        connect();
        OverlayGlassPad pad = service.glassPad;

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertFalse(windows().contains(pad));

        shadowOf(usage).addEvent("com.example.target", System.currentTimeMillis() - 10,
                UsageEvents.Event.MOVE_TO_FOREGROUND);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertNotNull(service.glassPad);
        assertTrue(windows().contains(service.glassPad));
    }

    @Test
    public void savedPadSettingsRebuildTheRunningPad() {
        connect();
        OverlayGlassPad pad = service.glassPad;

        PadConfig changed = PrefsHelper.PadSettings.copyCurrentPad();
        changed.state.setPositions(7, 8, 9);
        PrefsHelper.PadSettings.savePad(changed, prefs);
        idle();

        assertNotSame(pad, service.glassPad);
        assertFalse(windows().contains(pad));
        assertTrue(windows().contains(service.glassPad));
        assertEquals(7, service.glassPad.padViews.menuSlot);
    }
}
