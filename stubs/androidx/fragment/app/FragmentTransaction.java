package androidx.fragment.app;

/** Stand-in for androidx.fragment.app.FragmentTransaction: replace a container's page, commit. */
public abstract class FragmentTransaction {

    /** replace(containerViewId, fragment, tag) */
    public abstract FragmentTransaction e(int containerViewId, Fragment fragment, String tag);

    /** commit */
    public abstract int c();
}
