/*
 * Drives the accessibility service under Robolectric the way the system and the user would. setUp
 * stores a set-up pad in the "accserv" preferences, and connect creates and connects the service.
 * Each test then sends broadcasts, touches or clicks, and asserts on the windows the window
 * manager holds, the gestures and global actions the shadow service recorded, and values written
 * back to preferences. Posted work runs only when a helper idles the main looper, and gestures
 * come from another thread, so gesture() polls and completes each dispatch itself.
 */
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
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PathMeasure;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import app.ui.ButtonOverlayPrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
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
    /**
     * Null until connect(); tearDown checks it.
     */
    private AccService service;

    @Before
    public void setUp() {
        // Overlay permission is granted unless a test revokes it before connecting, as
        // withoutOverlayPermissionTheServiceShowsNoPad does.
        ShadowSettings.setCanDrawOverlays(true);
        PrefsHelper.PadSettings.recPlayCount = 6;    // settings holders are static and outlive one test
        PrefsHelper.PadSettings.visRotation = 15;
        app = (StrApplication) RuntimeEnvironment.getApplication();
        // The service writes to this same file; later tests read padwidth0, padpinchmode and
        // padrepeathistory from it.
        prefs = app.getSharedPreferences("accserv", Context.MODE_PRIVATE);
        // commit() writes synchronously, so the values are in place before a test connects.
        prefs.edit().putString("pad_visapp", "0").putString("pad_visapplist", "EMPTY").commit();
        // the pad as the set-up page saves it
        PadConfig pad = PrefsHelper.PadSettings.copyCurrentPad();
        // Four items and positions 1, 2, 3 give a known layout;
        // savedPadSettingsRebuildTheRunningPad expects the first position to become
        // padViews.menuSlot.
        pad.resetItems(4);
        pad.state.setPositions(1, 2, 3);
        pad.lastConfigTime = System.currentTimeMillis();
        // The pad is stored before any service exists, so connect builds from it.
        PrefsHelper.PadSettings.savePad(pad, prefs);
    }

    @After
    public void tearDown() {
        // Only a connected service is destroyed.
        if (service != null) {
            service.onDestroy();
        }
    }

    private void connect() {
        // setupService creates the service. onServiceConnected is called directly, as the system
        // would call it once the user enables the service, and idle then runs what it posted.
        service = Robolectric.setupService(AccService.class);
        service.onServiceConnected();
        idle();
    }

    private static void idle() {
        // Runs the main-looper tasks that are due without moving the clock; tests that need time
        // to pass use idleFor instead.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<View> windows() {
        ShadowWindowManagerImpl shadow = Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));
        // Lists the views currently added through this window manager, so contains() tells whether
        // a window is on screen.
        return shadow.getViews();
    }

    private void send(String action) {
        // The broadcast is addressed to this package and followed by idle, so the receiver has run
        // before the caller asserts.
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()));
        idle();
    }

    private void tapPad() {
        OverlayGlassPad pad = service.glassPad;
        // Takes the window's centre in screen coordinates: x 680 and width 400 give 880.
        int x = pad.layoutParams.x + pad.layoutParams.width / 2;
        int y = pad.layoutParams.y + pad.layoutParams.height / 2;
        long t = SystemClock.uptimeMillis();
        pad.onTouch(pad, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Down and up at the same point, 40 ms apart and with no move between them, make a tap.
        pad.onTouch(pad, MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Waits for the gesture thread to hand over its n-th gesture, and lets it complete. */
    private GestureDescription gesture(int n) throws InterruptedException {
        ShadowAccessibilityService shadow = shadowOf(service);
        // Polls up to 500 times at 10 ms, also moving the main looper 10 ms on each pass, because
        // the gesture is dispatched from another thread.
        for (int i = 0; i < 500 && shadow.getGesturesDispatched().size() < n; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertTrue("gesture " + n + " dispatched", shadow.getGesturesDispatched().size() >= n);
        ShadowAccessibilityService.GestureDispatch dispatch = shadow.getGesturesDispatched().get(n - 1);
        // The test itself reports the gesture as completed to the callback the service passed.
        dispatch.callback().onCompleted(dispatch.description());
        // Then waits until the dispatcher stops running or a further gesture is recorded, again
        // for at most about 5 s.
        for (int i = 0; i < 500 && service.gestureDispatcher.running && shadow.getGesturesDispatched().size() == n; i++) {
            Thread.sleep(10);
        }
        return dispatch.description();
    }

    @Test
    public void connectAddsThePadWindowBuiltFromTheSavedPad() {
        connect();

        OverlayGlassPad pad = service.glassPad;
        // The pad and the cursor are separate windows.
        assertTrue(windows().contains(pad));
        assertTrue(windows().contains(service.accCursor));
        assertEquals(2038, pad.layoutParams.type);
        // the default position puts the pad at the bottom right of the screen
        assertEquals(service.screenSize.x - pad.layoutParams.width, pad.layoutParams.x);
        assertEquals(service.screenSize.y - pad.layoutParams.height, pad.layoutParams.y);
    }

    @Test
    public void withoutOverlayPermissionTheServiceShowsNoPad() {
        // Revoked before connect, so the service meets it at connection, and not even the cursor
        // window is added.
        ShadowSettings.setCanDrawOverlays(false);
        connect();

        assertNull(service.glassPad);
        assertTrue(windows().isEmpty());
    }

    @Test
    public void switchBroadcastRemovesAndRestoresThePadWindow() {
        connect();
        OverlayGlassPad pad = service.glassPad;

        // The first switch removes the pad window and clears the static AccService.active.
        send("com.x0.welralio.simplepad.ACTION_SWITCH_ACTIVE");
        assertFalse(windows().contains(pad));
        assertFalse(AccService.active);

        send("com.x0.welralio.simplepad.ACTION_SWITCH_ACTIVE");
        assertTrue(AccService.active);
        // Compared with service.glassPad rather than pad, since the restored window may be a new
        // instance.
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
        // After unlock, glassPad is read again and must exist, whether or not it is the old
        // instance.
        assertNotNull(service.glassPad);
        assertTrue(windows().contains(service.glassPad));
    }

    @Test
    public void tapOnThePadDispatchesATapAtTheCursor() throws Exception {
        connect();
        assertEquals(service.cursorPos, service.accCursor.getWindowPos());   // the cursor shows where the tap lands
        // A tap the system refuses to dispatch doesn't hold up the next one.
        shadowOf(service).setCanDispatchGestures(false);
        tapPad();
        // Waits until the refused tap is marked cancelled and the dispatcher has stopped, so the
        // next tap starts clean.
        for (int i = 0; i < 500 && (!service.gestureCancelled || service.gestureDispatcher.running); i++) {
            Thread.sleep(10);
        }
        shadowOf(service).setCanDispatchGestures(true);

        tapPad();

        GestureDescription gesture = gesture(1);
        assertEquals(1, gesture.getStrokeCount());
        RectF bounds = new RectF();
        gesture.getStroke(0).getPath().computeBounds(bounds, true);
        // A tap path sits at one point, so the left and top of its bounds are that point; the 1.5
        // px margin allows for float rounding.
        assertEquals(service.cursorPos.x, bounds.left, 1.5f);
        assertEquals(service.cursorPos.y, bounds.top, 1.5f);
    }

    @Test
    public void afterTheFirstRunSetUpTheCursorShowsWhereTheFirstTapLands() throws Exception {
        prefs.edit().clear().commit();   // no pad set up yet
        PrefsHelper.PadSettings.currentPad = new PadConfig();
        // Marks the service as enabled in the secure settings, so the set-up page treats it as
        // running.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                app.getPackageName() + "/" + AccService.class.getName());
        connect();
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the set-up page: start, then a drag on the preview from (40, 60) to (260, 320),
        // then both done buttons.
        act.findViewById(R.id.tv_start).performClick();
        idle();
        View preview = act.findViewById(R.id.iv_preview);
        long t = SystemClock.uptimeMillis();
        preview.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40, 60, 0));
        preview.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 260, 320, 0));
        preview.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 260, 320, 0));
        act.findViewById(R.id.tv_donesize).performClick();
        act.findViewById(R.id.tv_donebutton).performClick();
        idle();

        // The cursor is read after set-up finishes, and the first tap must land on it.
        Point cursor = service.accCursor.getWindowPos();
        tapPad();
        float[] tap = strokePoint(gesture(1), 0, 0);
        assertEquals(cursor.x, tap[0], 1.5f);
        assertEquals(cursor.y, tap[1], 1.5f);
    }

    @Test
    public void backButtonOfTheMenuPerformsTheGlobalBackAction() throws Exception {
        connect();

        // The menu view is clicked directly, without opening the menu first.
        service.glassPad.findViewById(R.id.iv_menu9lb).performClick();

        ShadowAccessibilityService shadow = shadowOf(service);
        // The global action may arrive after the click returns, so the loop waits up to about 5 s
        // for it.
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

        // A down on the first button and a 50 px move down open the list window. The up at that
        // point closes the window and runs the entry picked, here back.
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
        // The recorded tap is dispatched as well, as gesture 1; the replay is gesture 2.
        gesture(1);
        pad.findViewById(R.id.iv_menu9rt).performClick();   // save

        SharedPreferences records = app.getSharedPreferences("saverecords", Context.MODE_PRIVATE);
        // Saving writes slot 1 under "s0" in the "saverecords" file.
        assertNotNull(records.getString("s0", null));

        pad.findViewById(R.id.iv_menu9rt).performClick();   // play slot 1
        assertEquals(1, gesture(2).getStrokeCount());
        // Playing slot 1 also stores its index, 0, as the selected record.
        assertEquals(0, records.getInt("selectrecord", -1));
    }

    @Test
    public void slotsPastTheFirstStayLockedUntilTheAppIsUnlocked() {
        connect();
        OverlayGlassPad pad = service.glassPad;

        // Record-pad keys are clicked without opening that panel. Slot 2 starts nothing while the
        // app is locked, and slot 1 starts recording.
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
        // Turns the display to 90 degrees, then sends the configuration broadcast.
        shadowOf(wm.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        send(Intent.ACTION_CONFIGURATION_CHANGED);

        assertEquals(1, pad.rotationIndex);
        // The size of the old rotation, index 0, is saved under the indexed keys, and the window's
        // width and height swap.
        assertEquals(width, prefs.getInt("padwidth0", -1));
        assertEquals(height, prefs.getInt("padheight0", -1));
        assertEquals(height, pad.layoutParams.width);
        assertEquals(width, pad.layoutParams.height);
    }

    /** Usage access granted and show/hide set to this mode for one listed app; the service connects with pkg in front. */
    private void connectWithAppInFront(String visApp, String pkg) {
        // An interval of "200" keeps each check within the 250 ms idles these tests use.
        prefs.edit().putString("pad_visapp", visApp).putString("pad_visapplist", "com.example.target")
                .putString("pad_appinterval", "200").commit();
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // The usage event from one second ago makes pkg the app in front at connection.
        shadowOf(app.getSystemService(UsageStatsManager.class)).addEvent(pkg, System.currentTimeMillis() - 1000,
                UsageEvents.Event.MOVE_TO_FOREGROUND);
        connect();
    }

    /** Another app comes to the front, and the next foreground check runs. */
    private void bringToFront(String pkg) {
        // The event is 10 ms old, so it is newer than the one added at connect.
        shadowOf(app.getSystemService(UsageStatsManager.class)).addEvent(pkg, System.currentTimeMillis() - 10,
                UsageEvents.Event.MOVE_TO_FOREGROUND);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
    }

    @Test
    public void padHidesForAppsOffTheTargetListAndComesBackForListedOnes() {
        // Mode "1" with an unlisted app in front: one check removes the pad, and bringing the
        // listed app forward adds it back.
        connectWithAppInFront("1", "com.example.other");
        OverlayGlassPad pad = service.glassPad;

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertFalse(windows().contains(pad));

        bringToFront("com.example.target");
        assertNotNull(service.glassPad);
        assertTrue(windows().contains(service.glassPad));
    }

    @Test
    public void withTheDefaultFlickListThePadHidesOnListedAppsAndComesBackOffThem() {
        PadConfig config = PrefsHelper.PadSettings.copyCurrentPad();
        config.items = null;   // the default flick list, no item slots
        PrefsHelper.PadSettings.savePad(config, prefs);
        // Mode "2" with the listed app in front: after one check glassPad is null, and an unlisted
        // app in front brings a pad back.
        connectWithAppInFront("2", "com.example.target");

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertNull(service.glassPad);

        bringToFront("com.example.other");
        assertTrue(windows().contains(service.glassPad));
    }

    @Test
    public void savedPadSettingsRebuildTheRunningPad() {
        connect();
        OverlayGlassPad pad = service.glassPad;

        PadConfig changed = PrefsHelper.PadSettings.copyCurrentPad();
        // Only the positions change, to 7, 8, 9. Saving alone replaces the running pad, and the
        // new pad puts the menu in slot 7.
        changed.state.setPositions(7, 8, 9);
        PrefsHelper.PadSettings.savePad(changed, prefs);
        idle();

        assertNotSame(pad, service.glassPad);
        assertFalse(windows().contains(pad));
        assertTrue(windows().contains(service.glassPad));
        assertEquals(7, service.glassPad.padViews.menuSlot);
    }

    /** One finger down at (x, y) of the view, moved by (dx, dy) and lifted, as the pad window gets it. */
    private void drag(View view, int x, int y, int dx, int dy) {
        OverlayGlassPad pad = service.glassPad;
        long t = SystemClock.uptimeMillis();
        // x and y are in the given view's coordinates, and (0, 0) moves make a tap.
        pad.onTouch(view, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        pad.onTouch(view, MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        pad.onTouch(view, MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        idle();
    }

    /** Where a dispatched stroke starts (at 0) or ends (at 1). */
    private static float[] strokePoint(GestureDescription gesture, int stroke, int at) {
        // approximate() returns triples of fraction, x and y. An 'at' of 0 reads the first triple
        // and anything else reads the last, so six values give i = 3 and x is points[4].
        float[] points = gesture.getStroke(stroke).getPath().approximate(0.5f);
        int i = at == 0 ? 0 : points.length - 3;
        return new float[] {points[i + 1], points[i + 2]};
    }

    @Test
    public void swipeModeShowsTheArrowAndSwipesAcrossTheScreen() throws Exception {
        connect();
        OverlayGlassPad pad = service.glassPad;
        pad.findViewById(R.id.iv_menu9lm).performClick();   // swipe mode
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));   // a swipe spans the last 300 ms
        int x = pad.getWidth() / 2;   // the middle ninth of the pad swipes through the middle of the screen
        int y = pad.getHeight() / 2;
        long t = SystemClock.uptimeMillis();

        pad.onTouch(pad, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // A move of a full pad width to the right shows the right arrow in the preview window.
        pad.onTouch(pad, MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x + pad.getWidth(), y, 0));
        idle();
        assertTrue(windows().contains(service.preview));
        assertEquals(R.drawable.ol_arrow_r, service.preview.iconRes);

        pad.onTouch(pad, MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x + pad.getWidth(), y, 0));
        GestureDescription gesture = gesture(1);
        float[] start = strokePoint(gesture, 0, 0);
        float[] end = strokePoint(gesture, 0, 1);
        // The swipe starts a fifth of the screen width in and ends at the last pixel column, at
        // mid height.
        assertEquals(service.screenSize.x / 5, start[0], 1.5f);
        assertEquals(service.screenSize.x - 1, end[0], 1.5f);
        assertEquals(service.screenSize.y / 2, start[1], 1.5f);
        assertEquals(service.screenSize.y / 2, end[1], 1.5f);
        // 400 ms later the preview window is gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertFalse(windows().contains(service.preview));
    }

    @Test
    public void pinchModeShowsItsPreviewAndATapPinchesWithTwoFingers() throws Exception {
        connect();
        OverlayGlassPad pad = service.glassPad;
        // Entering pinch mode shows its preview at once.
        pad.findViewById(R.id.iv_menu9cm).performClick();   // pinch mode
        idle();
        assertTrue(windows().contains(service.preview));

        tapPad();
        GestureDescription gesture = gesture(1);
        assertEquals(2, gesture.getStrokeCount());
        // the two fingers spread apart (pinch out) on either side of the cursor
        float startGap = Math.abs(strokePoint(gesture, 1, 0)[0] - strokePoint(gesture, 0, 0)[0]);
        float endGap = Math.abs(strokePoint(gesture, 1, 1)[0] - strokePoint(gesture, 0, 1)[0]);
        assertTrue(startGap > 0 && endGap > startGap);
        assertEquals(service.cursorPos.x, (strokePoint(gesture, 0, 0)[0] + strokePoint(gesture, 1, 0)[0]) / 2, 1.5f);

        // a tap on the second button turns it into a pinch in, kept for the next pad
        drag(pad.padViews.getSecondButton(), 5, 5, 0, 0);
        assertTrue(OverlayGlassPad.isPinchIn(prefs.getInt("padpinchmode", 0)));
    }

    @Test
    public void numberPadSetsHowOftenTheNextTapRepeats() throws Exception {
        connect();
        OverlayGlassPad pad = service.glassPad;

        drag(pad.padViews.getFirstButton(), 5, 5, 0, 0);   // a tap on the first button opens the 3x3 menu
        assertEquals(View.VISIBLE, pad.menuLayouts.menuPad.getVisibility());
        pad.findViewById(R.id.iv_menu9ct).performClick();   // the number pad, at the last count used
        assertEquals(View.VISIBLE, pad.menuLayouts.numPad.getVisibility());
        // Backspace, then 4 and enter, leave a count of 4, as the four gestures below check.
        pad.findViewById(R.id.iv_bs).performClick();
        pad.findViewById(R.id.tv_4).performClick();
        pad.findViewById(R.id.iv_enter).performClick();

        tapPad();
        // Each gesture is completed before the next one is awaited; a fifth would fail the size
        // check.
        for (int n = 1; n <= 4; n++) {
            gesture(n);
        }
        assertEquals(4, shadowOf(service).getGesturesDispatched().size());
        // The count just used is stored first in "padrepeathistory".
        assertTrue(prefs.getString("padrepeathistory", "").startsWith("4,"));
    }

    @Test
    public void portraitMenuShowsTheIconOfEveryButton() {
        connect();
        OverlayGlassPad pad = service.glassPad;

        drag(pad.padViews.getFirstButton(), 5, 5, 0, 0);   // a tap on the first button opens the 3x3 menu
        for (int id : OverlayMenu.MENU_IDS) {
            assertNotNull(((ImageView) pad.findViewById(id)).getDrawable());
        }
        ImageView back = pad.findViewById(R.id.iv_menu9lb);
        // In portrait the back button sits at iv_menu9lb, with the icon ActionHelper.getIconRes
        // maps to command 1.
        assertEquals(R.drawable.icol_backkey, shadowOf(back.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void padWindowMovesResizesUndoesAndMinimizes() {
        PadConfig config = PrefsHelper.PadSettings.copyCurrentPad();
        config.items = null;   // the flick list offers the built-in actions
        PrefsHelper.PadSettings.savePad(config, prefs);
        connect();
        OverlayGlassPad pad = service.glassPad;
        WindowManager.LayoutParams params = pad.layoutParams;
        // two entries sideways from the first button is the move mode
        drag(pad.padViews.getFirstButton(), 100, 100, -(pad.dragThreshold + pad.itemSizePx), 0);
        assertEquals(2, pad.touchMode);
        int x = params.x;
        int y = params.y;
        int width = params.width;
        int height = params.height;

        drag(pad, width / 2, height / 2, -30, -40);   // the middle moves the window
        assertEquals(x - 30, params.x);
        assertEquals(y - 40, params.y);

        drag(pad, 5, 5, -20, -30);   // the top left corner resizes it
        // Dragging the corner up and left by (20, 30) grows the window by the same amounts.
        assertEquals(width + 20, params.width);
        assertEquals(height + 30, params.height);

        drag(pad.padViews.getSecondButton(), 5, 5, 0, 0);   // undo
        assertEquals(width, params.width);
        assertEquals(height, params.height);
        // Undo restores the size but keeps the move, so x stays at x - 30.
        assertEquals(x - 30, params.x);

        drag(pad.padViews.getThirdButton(), 5, 5, 0, 0);   // minimize to a square
        // The minimized square's side is minimizedSizeDp converted with density and truncated to
        // int.
        assertEquals((int) (pad.minimizedSizeDp * pad.density), params.width);
        assertEquals(params.width, params.height);

        drag(pad, 5, 5, 0, 0);   // a tap on the square restores the pad
        assertEquals(width, params.width);
        assertEquals(x - 30, params.x);
        // The tap restores both the size and the moved position.
        assertEquals(y - 40, params.y);
        assertTrue(windows().contains(pad));
    }

    @Test
    public void recentAppsFillTheItemSlotsAndTheFlickListLaunchesThem() throws Exception {
        // Usage access lets the service read the history, and the mail app gets a launcher
        // activity so it can be started.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mail);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mail, launcher);
        UsageStatsManager usage = app.getSystemService(UsageStatsManager.class);
        long now = System.currentTimeMillis();
        shadowOf(usage).addEvent("com.example.mail", now - 1000, UsageEvents.Event.MOVE_TO_FOREGROUND);
        // the app in front is left out of the history
        shadowOf(usage).addEvent("com.example.browser", now - 500, UsageEvents.Event.MOVE_TO_FOREGROUND);
        connect();
        OverlayGlassPad pad = service.glassPad;

        // the first entry after the head of the flick list is history slot 1 (item id -1)
        drag(pad.padViews.getFirstButton(), 100, 100, 0, pad.dragThreshold + 1);

        // Slot 1 of the current pad now holds the mail app's package with "@" in front, and the
        // flick started the mail app's activity.
        assertEquals("@com.example.mail", PrefsHelper.PadSettings.currentPad.items.get(1).text);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(mail, started.getComponent());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void inLandscapeTheCursorShowsWhereTapsLandAndSwipesGoTheFingersWay() throws Exception {
        // xhdpi is 2 px per dp, so the screen is 720 x 1280 px; in landscape it is 1280 wide, and
        // 640 is the middle.
        connect();
        // The qualifiers and the display rotation both change before the broadcast, so the service
        // sees a full landscape turn.
        RuntimeEnvironment.setQualifiers("+land");
        WindowManager wm = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        shadowOf(wm.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        send(Intent.ACTION_CONFIGURATION_CHANGED);
        OverlayGlassPad pad = service.glassPad;
        int x = pad.getWidth() / 2;
        int y = pad.getHeight() / 2;

        drag(pad, x, y, 20, 0);
        Point cursor = service.accCursor.getWindowPos();
        assertTrue(cursor.x > 640);   // right of the middle, as the finger went
        tapPad();
        float[] tap = strokePoint(gesture(1), 0, 0);
        assertEquals(cursor.x, tap[0], 1.5f);
        assertEquals(cursor.y, tap[1], 1.5f);

        drag(pad.padViews.getFirstButton(), 5, 5, 0, 0);   // the 3x3 menu, turned with the screen
        // At rotation 1, iv_menu9cb is slot 7, and OverlayMenu.rotate90Order[7] is 3, the same
        // action iv_menu9lm sends unturned.
        pad.findViewById(R.id.iv_menu9cb).performClick();   // its swipe mode entry
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        long t = SystemClock.uptimeMillis();
        pad.onTouch(pad, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        pad.onTouch(pad, MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x + pad.getWidth(), y, 0));
        idle();
        // The arrow's window position is read while it shows, before the up ends the swipe.
        WindowManager.LayoutParams arrow = service.preview.layoutParams;
        assertEquals(R.drawable.ol_arrow_r, service.preview.iconRes);
        pad.onTouch(pad, MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x + pad.getWidth(), y, 0));
        GestureDescription swipe = gesture(2);
        float[] start = strokePoint(swipe, 0, 0);
        float[] end = strokePoint(swipe, 0, 1);
        // The swipe covers more than half the landscape width and stays level within 1.5 px.
        assertTrue(end[0] - start[0] > 640);   // rightward on screen
        assertEquals(start[1], end[1], 1.5f);
        assertEquals(arrow.x, start[0], 1.5f);   // the arrow lies on the swipe's path
        assertTrue(arrow.y < start[1] && start[1] < arrow.y + arrow.height);
    }
}
