package e1;

/** Stand-in for Play Billing's BillingClientStateListener (obfuscated e1.c). */
public interface c {

    /** onBillingSetupFinished */
    void a(e_2 billingResult);
}
