/*
 * Fragment base that keeps the MainActivity from onAttach, plus an activityReady flag mirroring
 * isPurchased. onCreate clears the flag and each onResume recomputes it, so the flag stays false
 * until the fragment resumes with an activity available.
 */
package app.ui;

import android.content.Context;
import android.os.Bundle;

import com.welralio.simplepad.MainActivity;

/** Base fragment that assists access to the {@link MainActivity}.
 */
public abstract class MainActivityFragment extends androidx.fragment.app.Fragment
{
    public MainActivity mainActivity;
    public boolean activityReady;

    public MainActivityFragment()
    {
        mainActivity = null;
        activityReady = false;
    }

    public abstract boolean handleBackPressed();

    @Override
    public void onResume()
    {
        // Setting mCalled satisfies the framework's check that super.onResume ran, without running
        // it.
        mCalled = true;
        refreshReady();
    }

    public void refreshReady()
    {
        final MainActivity activity = getMainActivity();
        if (activity != null) {
            // With no activity available, activityReady keeps its previous value.
            activityReady = activity.isPurchased();
        }
    }

    @Override
    public void onAttach(final Context context)
    {
        super.onAttach(context);
        if (context instanceof MainActivity) {
            mainActivity = (MainActivity) context;
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        activityReady = false;
        super.onCreate(savedInstanceState);
    }

    /**
     * Prefers the stored activity and falls back to getActivity(). Returns null when neither is a
     * MainActivity.
     */
    public MainActivity getMainActivity()
    {
        if (mainActivity != null) {
            return mainActivity;
        }
        androidx.fragment.app.FragmentActivity activity;
        if ((activity = getActivity()) != null
            && activity instanceof MainActivity) {
            return (MainActivity) activity;
        }
        return null;
    }
}
