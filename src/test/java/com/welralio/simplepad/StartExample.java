/*
 * Drives the app's start the way the host would, inside Robolectric: settings grant overlays and
 * enable AccService, MainActivity is built and resumed, the service is created and its connect
 * callback invoked by reflection, and taps on the set-up screen save a pad. The main looper is
 * idled after each step so posted work has run before the next step is taken or drawn. write turns
 * a view into a PNG, giving a view that was never laid out a size first; touch sends one synthetic
 * MotionEvent straight to a view.
 */
package com.welralio.simplepad;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.List;

/**
 * The start: does the host's part and no more. Android (here Robolectric) creates the app from its
 * manifest; the user grants the overlay permission and enables the accessibility service; the
 * launcher starts MainActivity; the system connects AccService; the user sets up a pad on the
 * app's first run. Each screen is written as a PNG into target/. Run it with the README's start command; it is kept out of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // ShadowSettings makes Settings.canDrawOverlays report true.
        ShadowSettings.setCanDrawOverlays(true);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        // The enabled-services value names the service as package/class, the flattened
        // component-name form.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                app.getPackageName() + "/" + AccService.class.getName());

        // setup() runs create, start, postCreate, resume and visible in turn.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        write(activity.getWindow().getDecorView(), "start-activity.png");

        AccService service = Robolectric.setupService(AccService.class);
        // setupService only creates the service; onServiceConnected is protected in
        // AccessibilityService and normally called by the system on binding, so it is reached by
        // reflection.
        Method connected = AccService.class.getDeclaredMethod("onServiceConnected");
        connected.setAccessible(true);
        connected.invoke(service);
        shadowOf(Looper.getMainLooper()).idle();

        // The user's first run: Start opens the pad set-up; a drawn area and two "done" taps save the pad.
        activity.findViewById(R.id.tv_start).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View preview = activity.findViewById(R.id.iv_preview);
        // A drag from (40, 60) to (260, 320), in the preview's own coordinates.
        touch(preview, MotionEvent.ACTION_DOWN, 40, 60);
        touch(preview, MotionEvent.ACTION_MOVE, 260, 320);
        touch(preview, MotionEvent.ACTION_UP, 260, 320);
        activity.findViewById(R.id.tv_donesize).performClick();
        activity.findViewById(R.id.tv_donebutton).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        WindowManager wm = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        // The shadow lists the views added to this window manager; the activity's decor view is
        // skipped if listed, because it was already written as start-activity.png.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
        for (int i = 0; i < windows.size(); i++) {
            if (windows.get(i) != activity.getWindow().getDecorView()) {
                write(windows.get(i), "start-window" + i + ".png");
            }
        }
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same instant and meta state is 0; recycle returns the
        // event to the pool after dispatch.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void write(View view, String name) throws Exception {
        int w = view.getWidth(), h = view.getHeight();
        // A window never laid out has zero size: it is measured within 1080 by 1920 and laid out
        // at its measured size, at least 1 by 1.
        if (w <= 0 || h <= 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
            view.layout(0, 0, Math.max(1, view.getMeasuredWidth()), Math.max(1, view.getMeasuredHeight()));
            w = view.getWidth(); h = view.getHeight();
        }
        // createBitmap throws on a zero width or height, hence the floor of 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, w), Math.max(1, h), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // Relative to the working directory; mkdirs creates target/ when missing.
        File file = new File("target", name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote " + file.getAbsolutePath());
    }
}
