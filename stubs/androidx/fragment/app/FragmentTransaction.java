package androidx.fragment.app;

/** Stand-in for androidx.fragment.app.FragmentTransaction: replace a container's page, commit. */
public abstract class FragmentTransaction {

    public abstract FragmentTransaction replace(int containerViewId, Fragment fragment, String tag);

    public abstract int commit();
}
