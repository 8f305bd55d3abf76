package h2;

import android.util.Log;

/** Stand-in for Play Billing's internal logger (obfuscated h2.w_2). */
public final class w_2 {

    public static void d(String tag, String msg) { Log.v(tag, msg); }

    public static void e(String tag, String msg) { Log.w(tag, msg); }

    public static void f(String tag, String msg, Throwable throwable) { Log.w(tag, msg, throwable); }
}
