package e1;

/** Stand-in for Play Billing's log-entry factory (obfuscated e1.t): one line per logged call. */
public final class t {

    /** A failed call: its reason, operation and result. */
    public static String a(int reason, int operation, e_2 result) {
        return "failure reason=" + reason + " op=" + operation + " " + result;
    }

    /** A call made. */
    public static String b(int operation) {
        return "api call op=" + operation;
    }
}
