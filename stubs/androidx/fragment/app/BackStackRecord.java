package androidx.fragment.app;

import java.util.ArrayList;

/**
 * Stand-in for androidx.fragment.app.BackStackRecord: one replace, committed at once on its
 * manager, and kept on the back stack when added to it (so popping it brings the replaced pages
 * back).
 */
public class BackStackRecord extends FragmentTransaction {

    public boolean mAllowAddToBackStack = true;
    public boolean mAddToBackStack;
    public String mName;

    final FragmentManager manager;
    final ArrayList<Fragment> removed = new ArrayList<>();
    Fragment fragment;
    int containerId;
    String tag;
    boolean committed;

    public BackStackRecord(FragmentManager manager) {
        this.manager = manager;
    }

    @Override
    public FragmentTransaction replace(int containerViewId, Fragment fragment, String tag) {
        if (containerViewId == 0) throw new IllegalArgumentException("Must use non-zero containerViewId");
        this.containerId = containerViewId;
        this.fragment = fragment;
        this.tag = tag;
        return this;
    }

    @Override
    public int commit() {
        if (committed) throw new IllegalStateException("commit already called");
        committed = true;
        mAllowAddToBackStack = false;
        // Runs at once; AndroidX's commit() only schedules the transaction on the main thread.
        if (fragment != null) manager.execute(this);
        return mAddToBackStack ? manager.backStack.size() - 1 : -1;
    }

    public int commitAllowingStateLoss() { return commit(); }
}
