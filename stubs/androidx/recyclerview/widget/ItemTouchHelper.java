package androidx.recyclerview.widget;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewParent;

import androidx.core.view.GestureDetectorCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for androidx.recyclerview.widget.ItemTouchHelper: once attached to a list (the app
 * attaches it itself through these fields), a long press on a row whose movement flags allow a
 * drag picks the row up, the row follows the finger, and each row it passes over is offered to
 * the callback's onMove; lifting the finger drops it (the callback's clearView). No swipes and
 * no animations.
 */
public class ItemTouchHelper extends RecyclerView.ItemDecoration implements RecyclerView.OnChildAttachStateChangeListener {

    public static final int UP = 1;
    public static final int DOWN = 2;

    /** mCallback, mRecyclerView, mOnItemTouchListener, mRecoverAnimations. */
    public final Callback m;
    public RecyclerView r;
    public final RecyclerView.OnItemTouchListener z = new TouchListener();
    public final List<RecoverAnimation> p = new ArrayList<>();
    /** mOverdrawChild, mVelocityTracker, mItemTouchHelperGestureListener, mGestureDetector. */
    public View w;
    public VelocityTracker t;
    public ItemTouchHelperGestureListener y;
    public GestureDetectorCompat x;
    /** mSwipeEscapeVelocity, mMaxSwipeVelocity, mSlop. */
    public float f, g;
    public int q;

    RecyclerView.ViewHolder selected;
    float initialY, selectedStartTop;

    public ItemTouchHelper(Callback callback) {
        m = callback;
    }

    void select(RecyclerView.ViewHolder holder, float touchY) {
        if (selected != null) m.a(selected);
        selected = holder;
        ViewParent parent = r == null ? null : r.getParent();
        if (holder != null) {
            initialY = touchY;
            selectedStartTop = holder.itemView.getTop();
        }
        if (parent != null) parent.requestDisallowInterceptTouchEvent(holder != null);
    }

    /** Follows the finger and offers the row under the dragged row's centre to onMove. */
    void drag(float touchY) {
        View view = selected.itemView;
        view.setTranslationY(selectedStartTop + touchY - initialY - view.getTop());
        if (r.isLayoutRequested()) return;
        float centreY = view.getTop() + view.getTranslationY() + view.getHeight() / 2f;
        for (int i = 0; i < r.getChildCount(); i++) {
            View child = r.getChildAt(i);
            if (child != view && centreY >= child.getTop() && centreY < child.getBottom()) {
                RecyclerView.ViewHolder target = r.getChildViewHolder(child);
                if (target != null) m.onMove(r, selected, target);
                return;
            }
        }
    }

    @Override
    public void onChildViewAttachedToWindow(View view) { }

    @Override
    public void onChildViewDetachedFromWindow(View view) {
        if (selected != null && selected.itemView == view) select(null, 0);
    }

    class TouchListener implements RecyclerView.OnItemTouchListener {
        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            if (x != null) x.onTouchEvent(e);
            int action = e.getActionMasked();
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) select(null, 0);
            return selected != null;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
            if (x != null) x.onTouchEvent(e);
            if (selected == null) return;
            int action = e.getActionMasked();
            if (action == MotionEvent.ACTION_MOVE) {
                drag(e.getY());
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                select(null, 0);
            }
        }
    }

    /** Stand-in for ItemTouchHelper.ItemTouchHelperGestureListener: a long press starts a drag. */
    public class ItemTouchHelperGestureListener extends GestureDetector.SimpleOnGestureListener {
        /** mShouldReactToLongPress */
        public boolean a = true;

        @Override
        public boolean onDown(MotionEvent e) { return true; }

        @Override
        public void onLongPress(MotionEvent e) {
            if (!a || r == null) return;
            View child = r.findChildViewUnder(e.getX(), e.getY());
            RecyclerView.ViewHolder holder = child == null ? null : r.getChildViewHolder(child);
            if (holder != null && (m.e(r, holder) >> 16 & 0xff) != 0) select(holder, e.getY());
        }
    }

    /** Stand-in for ItemTouchHelper.RecoverAnimation (the stand-in runs none). */
    public static class RecoverAnimation {
        /** mViewHolder */
        public RecyclerView.ViewHolder e;
    }

    /** Stand-in for ItemTouchHelper.Callback. */
    public abstract static class Callback {

        /** getMovementFlags: drag directions in bits 16-23, swipe directions in bits 8-15. */
        public abstract int e(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder);

        /** Asked to move the dragged row to the target's position; true if it moved. */
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            return false;
        }

        /** clearView: the dropped row goes back to its place. */
        public void a(RecyclerView.ViewHolder viewHolder) {
            viewHolder.itemView.setTranslationX(0);
            viewHolder.itemView.setTranslationY(0);
        }
    }

    /** Stand-in for ItemTouchHelper.SimpleCallback: default drag and swipe directions. */
    public abstract static class SimpleCallback extends Callback {
        /** mDefaultSwipeDirs, mDefaultDragDirs */
        public int d, e;

        public SimpleCallback(int dragDirs, int swipeDirs) {
            e = dragDirs;
            d = swipeDirs;
        }
    }
}
