package androidx.recyclerview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for androidx.recyclerview.widget.RecyclerView: a non-scrolling linear list that makes
 * one ViewHolder per adapter position (onCreateViewHolder for its view type, onBindViewHolder),
 * keeps the rows in step with the adapter's notifications, and hands touches to its item touch
 * listeners (ItemTouchHelper) before its rows.
 */
public class RecyclerView extends LinearLayout {

    public final ArrayList<OnItemTouchListener> mOnItemTouchListeners = new ArrayList<>();
    public OnItemTouchListener mInterceptingOnItemTouchListener;
    public List<OnChildAttachStateChangeListener> mOnChildAttachStateListeners;

    final ArrayList<ViewHolder> holders = new ArrayList<>();
    final ArrayList<ItemDecoration> decorations = new ArrayList<>();
    LayoutManager layoutManager;
    Adapter<?> adapter;
    /** Rows not made yet: as in the real list, a new adapter is shown at the next layout pass. */
    boolean stale;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setLayoutManager(LayoutManager layout) {
        layoutManager = layout;
        if (layout instanceof LinearLayoutManager) setOrientation(((LinearLayoutManager) layout).orientation);
    }

    /**
     * An empty body: the flag has no effect in this stub.
     */
    public void setHasFixedSize(boolean hasFixedSize) { }

    public void setAdapter(Adapter<?> newAdapter) {
        if (adapter != null) adapter.mObservable.observers.remove(this);
        adapter = newAdapter;
        if (adapter != null) adapter.mObservable.observers.add(this);
        stale = true;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (stale) onChanged();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Decorations are only kept in a list. This stub never draws or offsets with them, unlike the
     * library.
     */
    public void addItemDecoration(ItemDecoration decoration) { decorations.add(decoration); }

    public void removeItemDecoration(ItemDecoration decoration) { decorations.remove(decoration); }

    /** The holder whose row holds the view, or null. */
    public ViewHolder getChildViewHolder(View child) {
        for (ViewHolder holder : holders) if (holder.itemView == child) return holder;
        return null;
    }

    /** The row under a point, or null. */
    public View findChildViewUnder(float x, float y) {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            float tx = child.getTranslationX(), ty = child.getTranslationY();
            if (x >= child.getLeft() + tx && x <= child.getRight() + tx && y >= child.getTop() + ty && y <= child.getBottom() + ty) return child;
        }
        return null;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    ViewHolder create(int position) {
        Adapter raw = adapter;
        ViewHolder holder = raw.onCreateViewHolder(this, raw.getItemViewType(position));
        holder.itemViewType = raw.getItemViewType(position);
        holder.position = position;
        raw.onBindViewHolder(holder, position);
        return holder;
    }

    void renumber() {
        for (int i = 0; i < holders.size(); i++) holders.get(i).position = i;
    }

    /** notifyDataSetChanged: every row made and bound again. */
    void onChanged() {
        // Makes and binds a holder for every position at once and never reuses one. The library
        // binds only the rows that fit in view and recycles them.
        stale = false;
        removeAllViews();
        holders.clear();
        int count = adapter == null ? 0 : adapter.getItemCount();
        for (int i = 0; i < count; i++) {
            ViewHolder holder = create(i);
            holders.add(holder);
            addView(holder.itemView);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    void onItemRangeChanged(int start, int count) {
        if (stale) return;
        // Rows are rebound at once inside the notify call, whereas the library puts the rebind off
        // to its next layout pass.
        for (int i = start; i < start + count && i < holders.size(); i++) {
            ViewHolder holder = holders.get(i);
            if (holder.itemViewType == adapter.getItemViewType(i)) {
                ((Adapter) adapter).onBindViewHolder(holder, i);
            } else {
                removeViewAt(i);
                holder = create(i);
                holders.set(i, holder);
                addView(holder.itemView, i);
            }
        }
    }

    void onItemRangeInserted(int start, int count) {
        if (stale) return;
        for (int i = start; i < start + count; i++) {
            ViewHolder holder = create(i);
            holders.add(i, holder);
            addView(holder.itemView, i);
        }
        renumber();
    }

    void onItemRangeRemoved(int start, int count) {
        if (stale) return;
        for (int i = start + count - 1; i >= start; i--) {
            if (i < holders.size()) {
                holders.remove(i);
                removeViewAt(i);
            }
        }
        renumber();
    }

    void onItemMoved(int from, int to) {
        if (stale) return;
        // The row moves at once with no animation, unlike the library's default item animator.
        ViewHolder holder = holders.remove(from);
        holders.add(to, holder);
        detachViewFromParent(from);
        attachViewToParent(holder.itemView, to, holder.itemView.getLayoutParams());
        requestLayout();
        invalidate();
        renumber();
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (mOnChildAttachStateListeners != null) for (OnChildAttachStateChangeListener l : new ArrayList<>(mOnChildAttachStateListeners)) l.onChildViewAttachedToWindow(child);
    }

    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);
        if (mOnChildAttachStateListeners != null) for (OnChildAttachStateChangeListener l : new ArrayList<>(mOnChildAttachStateListeners)) l.onChildViewDetachedFromWindow(child);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) mInterceptingOnItemTouchListener = null;
        if (mInterceptingOnItemTouchListener != null) return true;
        for (OnItemTouchListener listener : new ArrayList<>(mOnItemTouchListeners)) {
            if (listener.onInterceptTouchEvent(this, e)) {
                mInterceptingOnItemTouchListener = listener;
                return true;
            }
        }
        return super.onInterceptTouchEvent(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        for (int i = 0; mInterceptingOnItemTouchListener == null && i < mOnItemTouchListeners.size(); i++) {
            if (mOnItemTouchListeners.get(i).onInterceptTouchEvent(this, e)) mInterceptingOnItemTouchListener = mOnItemTouchListeners.get(i);
        }
        if (mInterceptingOnItemTouchListener == null) return layoutManager != null;
        mInterceptingOnItemTouchListener.onTouchEvent(this, e);
        int action = e.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) mInterceptingOnItemTouchListener = null;
        return true;
    }

    /** Stand-in for RecyclerView.ViewHolder: one row's view and its position. */
    public abstract static class ViewHolder {
        public final View itemView;
        int position = -1;
        int itemViewType;

        public ViewHolder(View itemView) {
            if (itemView == null) throw new IllegalArgumentException("itemView may not be null");
            this.itemView = itemView;
        }

        /**
         * Gives the stored position even while updates are pending, where the library can answer
         * NO_POSITION.
         */
        public final int getAdapterPosition() { return position; }
    }

    /** Stand-in for RecyclerView.Adapter. */
    public abstract static class Adapter<VH extends ViewHolder> {

        public final AdapterDataObservable mObservable = new AdapterDataObservable();

        public abstract int getItemCount();

        public int getItemViewType(int position) { return 0; }

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public final void notifyItemChanged(int position) {
            for (RecyclerView rv : mObservable.observers) rv.onItemRangeChanged(position, 1);
        }

        public final void notifyItemRemoved(int position) {
            for (RecyclerView rv : mObservable.observers) rv.onItemRangeRemoved(position, 1);
        }

        public final void notifyItemMoved(int fromPosition, int toPosition) {
            for (RecyclerView rv : mObservable.observers) rv.onItemMoved(fromPosition, toPosition);
        }
    }

    /** Stand-in for RecyclerView.AdapterDataObservable: the lists that show an adapter. */
    public static class AdapterDataObservable {
        final ArrayList<RecyclerView> observers = new ArrayList<>();

        public void notifyChanged() {
            for (RecyclerView rv : observers) rv.onChanged();
        }

        public void notifyItemRangeInserted(int positionStart, int itemCount) {
            for (RecyclerView rv : observers) rv.onItemRangeInserted(positionStart, itemCount);
        }
    }

    /** Stand-in for RecyclerView.LayoutManager. */
    public abstract static class LayoutManager {
        public boolean canScrollVertically() { return false; }
    }

    /** Stand-in for RecyclerView.ItemDecoration. */
    public abstract static class ItemDecoration {
    }

    /** Stand-in for RecyclerView.OnItemTouchListener. */
    public interface OnItemTouchListener {
        boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e);

        void onTouchEvent(RecyclerView rv, MotionEvent e);
    }

    /** Stand-in for RecyclerView.OnChildAttachStateChangeListener. */
    public interface OnChildAttachStateChangeListener {
        void onChildViewAttachedToWindow(View view);

        void onChildViewDetachedFromWindow(View view);
    }
}
