package s;

/** Stand-in for Play Billing's client set-up parameters (obfuscated s.d_2): pending purchases on or off. */
public class d_2 {

    public final boolean enablePendingPurchases;
    public final boolean enableSecondFlag;
    public final Object listener;

    public d_2(boolean enablePendingPurchases, boolean enableSecondFlag, Object listener) {
        this.enablePendingPurchases = enablePendingPurchases;
        this.enableSecondFlag = enableSecondFlag;
        this.listener = listener;
    }
}
