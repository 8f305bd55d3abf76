package androidx.fragment.app;

import android.app.Activity;

/**
 * Stand-in for Play Billing's BillingClient (obfuscated u_2, placed in this package by the
 * shrinker); e1.b_2 is the client.
 */
public abstract class u_2 {

    /** isReady */
    public abstract boolean i();

    /** queryProductDetailsAsync */
    public abstract void p(e1.h_2 params, e1.g_2 listener);

    /** launchBillingFlow: the stand-in's flow always ends unpaid. */
    public abstract e1.e_2 launchBillingFlow(Activity activity, e1.f_2 productDetails);
}
