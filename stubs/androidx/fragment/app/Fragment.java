package androidx.fragment.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for androidx.fragment.app.Fragment: a page hosted by a {@link FragmentManager}, which
 * calls its lifecycle callbacks.
 */
public class Fragment {

    /** Set by the lifecycle callbacks. */
    public boolean mCalled;
    public Bundle mArguments;
    /** The view made by onCreateView while the page is shown. */
    public View mView;
    public String mTag;
    public boolean mHasMenu, mAdded, mHidden;
    /** The hosting activity while attached. */
    public FragmentActivity mHost;

    FragmentManager manager;
    FragmentManager childManager;
    int state;
    int containerId;

    public void setArguments(Bundle args) { mArguments = args; }

    public final Bundle getArguments() { return mArguments; }

    public final boolean isVisible() {
        return mAdded && !mHidden && mView != null && mView.getWindowToken() != null && mView.getVisibility() == View.VISIBLE;
    }

    public final FragmentManager getChildFragmentManager() {
        if (childManager == null) {
            if (mHost == null) throw new IllegalStateException("Fragment " + this + " has not been attached yet.");
            childManager = new FragmentManager(mHost, this);
            childManager.dispatch(state);
        }
        return childManager;
    }

    public final FragmentActivity getActivity() { return mHost; }

    public final Context getContext() { return mHost; }

    public final Context requireContext() {
        if (mHost == null) throw new IllegalStateException("Fragment " + this + " not attached to a context.");
        return mHost;
    }

    public final View getView() { return mView; }

    public final String getTag() { return mTag; }

    public final Resources getResources() { return requireContext().getResources(); }

    public final String getString(int resId) { return getResources().getString(resId); }

    public final String getString(int resId, Object... formatArgs) { return getResources().getString(resId, formatArgs); }

    public final CharSequence getText(int resId) { return getResources().getText(resId); }

    /** The result comes back to this fragment's onActivityResult through the host activity. */
    public void startActivityForResult(Intent intent, int requestCode) {
        if (mHost == null) throw new IllegalStateException("Fragment " + this + " not attached to Activity");
        mHost.startActivityFromFragment(this, intent, requestCode);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) { }

    /**
     * mCalled is never checked here; AndroidX throws SuperNotCalledException when an override
     * skips super.
     */
    public void onAttach(Context context) { mCalled = true; }

    public void onCreate(Bundle savedInstanceState) { mCalled = true; }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void onResume() { mCalled = true; }

    public void onPause() { mCalled = true; }

    public void onDestroyView() { mCalled = true; }

    public void onConfigurationChanged(Configuration newConfig) { mCalled = true; }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) { }

    public void onPrepareOptionsMenu(Menu menu) { }

    public boolean onOptionsItemSelected(MenuItem item) { return false; }
}
