package app.ui;

import android.content.Context;
import android.os.Bundle;

import com.welralio.simplepad.MainActivity;

/** Base fragment that assists access to the {@link MainActivity}.
 */
public abstract class MainActivityFragment extends androidx.fragment.app.m_2
{
    public MainActivity mainActivity;
    public boolean activityReady;

    public MainActivityFragment()
    {
        mainActivity = null;
        activityReady = false;
    }

    public abstract boolean isMainScreen();

    @Override
    public void Y()
    {
        D = true;
        refreshReady();
    }

    /**
     * activityReady follows isPurchased. Without an activity, it keeps its last value.
     */
    public void refreshReady()
    {
        final MainActivity activity = getMainActivity();
        if (activity != null) {
            activityReady = activity.isPurchased();
        }
    }

    @Override
    public void M(final Context context)
    {
        super.M(context);
        // Only a MainActivity context is stored; any other kind leaves the field unchanged.
        if (context instanceof MainActivity) {
            mainActivity = (MainActivity) context;
        }
    }

    @Override
    public void N(final Bundle savedInstanceState)
    {
        // Cleared before the superclass call, so it stays false until refreshReady sets it.
        activityReady = false;
        super.N(savedInstanceState);
    }

    /**
     * Prefers the stored activity and falls back to k(). Returns null when neither is a
     * MainActivity.
     */
    public MainActivity getMainActivity()
    {
        if (mainActivity != null) {
            return mainActivity;
        }
        androidx.fragment.app.p_2 activity;
        if ((activity = k()) != null
            && activity instanceof MainActivity) {
            return (MainActivity) activity;
        }
        return null;
    }
}
