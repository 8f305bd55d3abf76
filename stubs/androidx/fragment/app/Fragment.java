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
 * Stand-in for androidx.fragment.app.Fragment (obfuscated m_2 in the app's build): a page hosted
 * by a {@link FragmentManager}. Both the real and the obfuscated names of a lifecycle callback are
 * reached by one dispatch: the manager calls the real name, whose default calls the obfuscated one
 * (onAttach -> M, onCreate -> N, onResume -> Y, onPause -> W, onDestroyView -> R).
 */
public class Fragment {

    /** mCalled: set by the lifecycle callbacks. */
    public boolean D;
    /** mArguments. */
    public Bundle f;
    /** mView: the view made by onCreateView while the page is shown. */
    public View F;
    /** mTag */
    public String x;
    /** mHasMenu, mAdded, mHidden. */
    public boolean B, k, y;
    /** mHost: the hosting activity while attached. */
    public p_2 s_3;

    FragmentManager manager;
    FragmentManager childManager;
    int state;
    int containerId;

    /** setArguments */
    public void m0(Bundle args) { f = args; }

    public final Bundle getArguments() { return f; }

    /** isVisible */
    public final boolean K() {
        return k && !y && F != null && F.getWindowToken() != null && F.getVisibility() == View.VISIBLE;
    }

    /** getChildFragmentManager */
    public final FragmentManager m() {
        if (childManager == null) {
            if (s_3 == null) throw new IllegalStateException("Fragment " + this + " has not been attached yet.");
            childManager = new FragmentManager(s_3, this);
            childManager.dispatch(state);
        }
        return childManager;
    }

    /** getActivity */
    public final p_2 k() { return s_3; }

    /** getContext */
    public final Context n() { return s_3; }

    public final Context getContext() { return s_3; }

    public final Context requireContext() {
        if (s_3 == null) throw new IllegalStateException("Fragment " + this + " not attached to a context.");
        return s_3;
    }

    public final View getView() { return F; }

    public final String getTag() { return x; }

    /** getResources */
    public final Resources A() { return requireContext().getResources(); }

    public final Resources getResources() { return A(); }

    /** getString */
    public final String E(int resId) { return A().getString(resId); }

    public final String F(int resId, Object... formatArgs) { return A().getString(resId, formatArgs); }

    public final String getString(int resId) { return E(resId); }

    public final String getString(int resId, Object... formatArgs) { return F(resId, formatArgs); }

    public final CharSequence getText(int resId) { return A().getText(resId); }

    /** The result comes back to this fragment's onActivityResult through the host activity. */
    public void startActivityForResult(Intent intent, int requestCode) {
        if (s_3 == null) throw new IllegalStateException("Fragment " + this + " not attached to Activity");
        s_3.startActivityFromFragment(this, intent, requestCode);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) { }

    public void onAttach(Context context) { M(context); }

    /** onAttach */
    public void M(Context context) { D = true; }

    public void onCreate(Bundle savedInstanceState) { N(savedInstanceState); }

    /** onCreate */
    public void N(Bundle savedInstanceState) { D = true; }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void onResume() { Y(); }

    /** onResume */
    public void Y() { D = true; }

    public void onPause() { W(); }

    /** onPause */
    public void W() { D = true; }

    public void onDestroyView() { R(); }

    /** onDestroyView */
    public void R() { D = true; }

    public void onConfigurationChanged(Configuration newConfig) { D = true; }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) { }

    /** onPrepareOptionsMenu */
    public void X(Menu menu) { }

    /** onOptionsItemSelected */
    public boolean V(MenuItem item) { return false; }
}
