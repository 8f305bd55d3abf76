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

    public final Callback mCallback;
    public RecyclerView mRecyclerView;
    public final RecyclerView.OnItemTouchListener mOnItemTouchListener = new TouchListener();
    public final List<RecoverAnimation> mRecoverAnimations = new ArrayList<>();
    public View mOverdrawChild;
    public VelocityTracker mVelocityTracker;
    public ItemTouchHelperGestureListener mItemTouchHelperGestureListener;
    public GestureDetectorCompat mGestureDetector;
    public float mSwipeEscapeVelocity, mMaxSwipeVelocity;
    public int mSlop;

    RecyclerView.ViewHolder selected;
    float initialY, selectedStartTop;

    public ItemTouchHelper(Callback callback) {
        mCallback = callback;
    }

    void select(RecyclerView.ViewHolder holder, float touchY) {
        if (selected != null) mCallback.clearView(selected);
        selected = holder;
        ViewParent parent = mRecyclerView == null ? null : mRecyclerView.getParent();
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
        if (mRecyclerView.isLayoutRequested()) return;
        float centreY = view.getTop() + view.getTranslationY() + view.getHeight() / 2f;
        for (int i = 0; i < mRecyclerView.getChildCount(); i++) {
            View child = mRecyclerView.getChildAt(i);
            // The target here is the row under the dragged row's centre. The library picks targets
            // by overlap, through the callback's chooseDropTarget.
            if (child != view && centreY >= child.getTop() && centreY < child.getBottom()) {
                RecyclerView.ViewHolder target = mRecyclerView.getChildViewHolder(child);
                if (target != null) mCallback.onMove(mRecyclerView, selected, target);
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
            if (mGestureDetector != null) mGestureDetector.onTouchEvent(e);
            int action = e.getActionMasked();
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) select(null, 0);
            return selected != null;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
            if (mGestureDetector != null) mGestureDetector.onTouchEvent(e);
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
        public boolean mShouldReactToLongPress = true;

        @Override
        public boolean onDown(MotionEvent e) { return true; }

        @Override
        public void onLongPress(MotionEvent e) {
            if (!mShouldReactToLongPress || mRecyclerView == null) return;
            View child = mRecyclerView.findChildViewUnder(e.getX(), e.getY());
            RecyclerView.ViewHolder holder = child == null ? null : mRecyclerView.getChildViewHolder(child);
            // Only the drag bits of the flags are checked here. The library's helper also asks the
            // callback's isLongPressDragEnabled and calls onSelectedChanged, which this stub never
            // does.
            if (holder != null && (mCallback.getMovementFlags(mRecyclerView, holder) >> 16 & 0xff) != 0) select(holder, e.getY());
        }
    }

    /** Stand-in for ItemTouchHelper.RecoverAnimation (the stand-in runs none). */
    public static class RecoverAnimation {
        public RecyclerView.ViewHolder mViewHolder;
    }

    /** Stand-in for ItemTouchHelper.Callback. */
    public abstract static class Callback {

        /** Drag directions in bits 16-23, swipe directions in bits 8-15. */
        public abstract int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder);

        /** Asked to move the dragged row to the target's position; true if it moved. */
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            // Returns false by default in this stub, whereas in the library onMove is abstract.
            return false;
        }

        /** The dropped row goes back to its place. */
        public void clearView(RecyclerView.ViewHolder viewHolder) {
            // This stub's clearView takes only the holder; the library's version also takes the
            // RecyclerView.
            viewHolder.itemView.setTranslationX(0);
            viewHolder.itemView.setTranslationY(0);
        }
    }

    /** Stand-in for ItemTouchHelper.SimpleCallback: default drag and swipe directions. */
    public abstract static class SimpleCallback extends Callback {
        public int mDefaultSwipeDirs, mDefaultDragDirs;

        public SimpleCallback(int dragDirs, int swipeDirs) {
            mDefaultDragDirs = dragDirs;
            mDefaultSwipeDirs = swipeDirs;
        }
    }
}
