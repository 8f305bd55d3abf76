package androidx.core.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

/** Stand-in for androidx.core.content.ContextCompat: receiver registration with export flags. */
public final class ContextCompat {

    public static final int RECEIVER_NOT_EXPORTED = 4;

    public static Intent registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        if (Build.VERSION.SDK_INT >= 33) return context.registerReceiver(receiver, filter, flags);
        // Flags dropped below 33; AndroidX protects not-exported receivers with a permission.
        return context.registerReceiver(receiver, filter);
    }
}
