package androidx.appcompat.app;

import android.content.Context;

/**
 * Stand-in for androidx.appcompat.app.AlertDialog under its obfuscated name b_2, with its Builder
 * as a_2; both work as {@link AlertDialog}.
 */
public class b_2 extends AlertDialog {

    protected b_2(Context context, int themeResId) {
        super(context, themeResId);
    }

    /** Stand-in for AlertDialog.Builder (obfuscated b_2.a_2). */
    public static class a_2 extends AlertDialog.Builder {
        public a_2(Context context, int themeResId) {
            super(context, themeResId);
        }
    }
}
