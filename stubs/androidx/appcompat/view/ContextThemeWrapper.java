package androidx.appcompat.view;

import android.content.Context;

/** Stand-in for androidx.appcompat.view.ContextThemeWrapper: the platform's theme wrapper. */
public class ContextThemeWrapper extends android.view.ContextThemeWrapper {

    public ContextThemeWrapper(Context base, int themeResId) { super(base, themeResId); }
}
