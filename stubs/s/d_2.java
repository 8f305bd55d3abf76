package s;

/** Stand-in for Play Billing's client set-up parameters (obfuscated s.d_2): pending purchases on or off. */
public class d_2 {

    /** The client stand-in reads none of them: it has no pending purchases to hold. */
    public d_2(boolean enablePendingPurchases, boolean enableSecondFlag, Object listener) {
    }
}
