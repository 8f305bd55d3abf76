package androidx.recyclerview.widget;

/** Stand-in for androidx.recyclerview.widget.LinearLayoutManager: rows in one direction
 * (top to bottom; no caller asks for a reversed layout). */
public class LinearLayoutManager extends RecyclerView.LayoutManager {

    final int orientation;

    /**
     * reverseLayout is ignored here, unlike the library.
     */
    public LinearLayoutManager(int orientation, boolean reverseLayout) {
        this.orientation = orientation;
    }

    @Override
    public boolean canScrollVertically() { return orientation == RecyclerView.VERTICAL; }
}
