package androidx.fragment.app;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.SparseArray;

import java.util.ArrayList;

/**
 * Stand-in for androidx.fragment.app.FragmentActivity: an Activity whose own
 * lifecycle drives the pages of its {@link FragmentManager} (created on start, resumed and paused
 * with it, destroyed with it), and that hands configuration changes and activity results that a
 * page asked for to that page.
 */
public class FragmentActivity extends Activity {

    final FragmentManager fragments = new FragmentManager(this, null);
    final SparseArray<Fragment> resultTargets = new SparseArray<>();

    public FragmentManager getSupportFragmentManager() { return fragments; }

    public void supportInvalidateOptionsMenu() { invalidateOptionsMenu(); }

    void startActivityFromFragment(Fragment fragment, Intent intent, int requestCode) {
        if (requestCode >= 0) resultTargets.put(requestCode, fragment);
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Fragment target = resultTargets.get(requestCode);
        resultTargets.remove(requestCode);
        ArrayList<Fragment> pages = new ArrayList<>();
        fragments.collect(pages);
        if (target != null && pages.contains(target)) {
            target.onActivityResult(requestCode, resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragments.dispatch(1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        fragments.dispatch(2);
    }

    @Override
    protected void onResume() {
        super.onResume();
        fragments.dispatch(3);
    }

    @Override
    protected void onPause() {
        // Nothing is dispatched on stop, so pages stay at state 2 with no onStop call, which
        // AndroidX makes.
        fragments.dispatch(2);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        fragments.dispatch(0);
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        fragments.dispatchConfigurationChanged(newConfig);
    }
}
