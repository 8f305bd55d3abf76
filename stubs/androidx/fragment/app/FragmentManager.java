package androidx.fragment.app;

import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for androidx.fragment.app.FragmentManager: keeps the pages added to containers and the
 * back stack of transactions, executes transactions at once, and moves each page through the
 * lifecycle callbacks in Android's order (attach, create, create view, resume; pause, destroy
 * view) as far as its host allows. States: 0 none, 1 created, 2 view shown, 3 resumed.
 */
public class FragmentManager {

    final FragmentActivity host;
    final Fragment parent;
    final ArrayList<Fragment> added = new ArrayList<>();
    final ArrayList<BackStackRecord> backStack = new ArrayList<>();
    int state;

    FragmentManager(FragmentActivity host, Fragment parent) {
        this.host = host;
        this.parent = parent;
    }

    /** The added pages first, then those kept by the back stack. */
    public Fragment findFragmentByTag(String tag) {
        if (tag == null) return null;
        for (int i = added.size() - 1; i >= 0; i--) {
            if (tag.equals(added.get(i).mTag)) return added.get(i);
        }
        for (BackStackRecord record : backStack) {
            for (Fragment fragment : record.removed) {
                if (tag.equals(fragment.mTag)) return fragment;
            }
        }
        return null;
    }

    /** The last page added to the container. */
    public Fragment findFragmentById(int id) {
        for (int i = added.size() - 1; i >= 0; i--) {
            if (added.get(i).containerId == id) return added.get(i);
        }
        return null;
    }

    public List<Fragment> getFragments() { return new ArrayList<>(added); }

    public int getBackStackEntryCount() { return backStack.size(); }

    /**
     * Pops at once through enqueueAction; AndroidX's popBackStack() only queues the pop for the
     * main thread.
     */
    public void popBackStack(String name, int flags) { enqueueAction(new PopBackStackState(name, -1, flags), false); }

    public boolean popBackStackImmediate(String name, int id, int flags) { return pop(name, id, flags); }

    /** Runs the action at once. */
    public void enqueueAction(PopBackStackState action, boolean allowStateLoss) { pop(action.name, action.id, action.flags); }

    /** Pops down to the named entry (all entries for a null name with flag 1, else the top one). */
    boolean pop(String name, int id, int flags) {
        int index;
        if (name == null && id < 0 && (flags & 1) == 0) {
            index = backStack.size() - 1;
            if (index < 0) return false;
        } else if (name == null && id < 0) {
            index = 0;
        } else {
            // An id without a name matches no entry here; AndroidX pops down to the entry with
            // that id.
            index = backStack.size() - 1;
            while (index >= 0 && !(name != null && name.equals(backStack.get(index).mName))) index--;
            if (index < 0) return false;
            if ((flags & 1) == 0) index++;
        }
        if (index >= backStack.size()) return false;
        while (backStack.size() > index) {
            BackStackRecord record = backStack.remove(backStack.size() - 1);
            remove(record.fragment);
            for (Fragment fragment : record.removed) add(fragment, fragment.containerId, fragment.mTag);
        }
        return true;
    }

    /** Executes a replace: the other pages of the container go, the record's page comes. */
    void execute(BackStackRecord record) {
        record.removed.clear();
        if (record.mAddToBackStack) backStack.add(record);
        for (Fragment fragment : new ArrayList<>(added)) {
            if (fragment.containerId == record.containerId && fragment != record.fragment) {
                record.removed.add(fragment);
                remove(fragment);
            }
        }
        add(record.fragment, record.containerId, record.tag);
    }

    void add(Fragment fragment, int containerId, String tag) {
        if (!added.contains(fragment)) added.add(fragment);
        fragment.containerId = containerId;
        fragment.mTag = tag;
        fragment.mAdded = true;
        moveToState(fragment);
    }

    void remove(Fragment fragment) {
        added.remove(fragment);
        fragment.mAdded = false;
        moveToState(fragment);
    }

    /** Brings every page to what this manager's host allows. */
    void dispatch(int newState) {
        state = newState;
        for (Fragment fragment : new ArrayList<>(added)) moveToState(fragment);
    }

    void dispatchConfigurationChanged(Configuration newConfig) {
        for (Fragment fragment : new ArrayList<>(added)) {
            fragment.onConfigurationChanged(newConfig);
            if (fragment.childManager != null) fragment.childManager.dispatchConfigurationChanged(newConfig);
        }
    }

    /** Lists the pages here and in child managers. */
    void collect(List<Fragment> out) {
        for (Fragment fragment : added) {
            out.add(fragment);
            if (fragment.childManager != null) fragment.childManager.collect(out);
        }
    }

    boolean kept(Fragment fragment) {
        for (BackStackRecord record : backStack) {
            if (record.fragment == fragment || record.removed.contains(fragment)) return true;
        }
        return false;
    }

    void moveToState(Fragment f) {
        // Only attach, create, create-view, resume, pause and destroy-view are called; AndroidX
        // also calls onViewCreated, onStart, onStop, onDestroy and onDetach.
        int target = f.mAdded ? state : (kept(f) ? Math.min(state, 1) : 0);
        while (f.state < target) {
            if (f.state == 0) {
                f.manager = this;
                f.mHost = host;
                f.onAttach(host);
                // Always null saved state; AndroidX passes the saved bundle when a page is
                // restored.
                f.onCreate(null);
            } else if (f.state == 1) {
                ViewGroup container = findContainer(f.containerId);
                View view = f.onCreateView(host.getLayoutInflater(), container, null);
                f.mView = view;
                if (view != null && container != null && view.getParent() == null) container.addView(view);
            } else {
                f.onResume();
            }
            f.state++;
            if (f.childManager != null) f.childManager.dispatch(f.state);
        }
        while (f.state > target) {
            if (f.childManager != null) f.childManager.dispatch(f.state - 1);
            if (f.state == 3) {
                f.onPause();
            } else if (f.state == 2) {
                f.onDestroyView();
                View view = f.mView;
                if (view != null && view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
                f.mView = null;
            } else {
                f.manager = null;
                f.mHost = null;
                f.childManager = null;
            }
            f.state--;
        }
    }

    ViewGroup findContainer(int id) {
        View view = parent == null ? host.findViewById(id) : parent.mView == null ? null : parent.mView.findViewById(id);
        return view instanceof ViewGroup ? (ViewGroup) view : null;
    }

    /** Stand-in for FragmentManager.PopBackStackState, the pending pop of popBackStack(). */
    public class PopBackStackState {
        final String name;
        final int id, flags;

        public PopBackStackState(String name, int id, int flags) {
            this.name = name;
            this.id = id;
            this.flags = flags;
        }
    }
}
