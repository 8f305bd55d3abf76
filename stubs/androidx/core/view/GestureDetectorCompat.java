package androidx.core.view;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

/** Stand-in for androidx.core.view.GestureDetectorCompat: the platform's GestureDetector. */
public final class GestureDetectorCompat {

    final GestureDetector detector;

    public GestureDetectorCompat(Context context, GestureDetector.OnGestureListener listener) {
        detector = new GestureDetector(context, listener);
    }

    public boolean onTouchEvent(MotionEvent event) { return detector.onTouchEvent(event); }
}
