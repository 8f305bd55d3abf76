package e1;

/** Stand-in for Play Billing's BillingResult (obfuscated e1.e_2): response code and message. */
public class e_2 {

    /** responseCode: 0 OK, 1 user canceled, 3 billing unavailable, 5 developer error, -1 disconnected. */
    public final int a;
    /** debugMessage */
    public final String b;

    public e_2(int responseCode, String debugMessage) {
        a = responseCode;
        b = debugMessage;
    }

    @Override
    public String toString() { return "Response Code: " + a + ", Debug Message: " + b; }
}
