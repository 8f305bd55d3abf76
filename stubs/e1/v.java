package e1;

/** Stand-in for Play Billing's table of fixed BillingResults (obfuscated e1.v). */
public final class v {

    public static final e_2 b = new e_2(-2, "Consume is not supported.");
    public static final e_2 c = new e_2(3, "Billing service unavailable on device.");
    public static final e_2 d = new e_2(5, "Client is already in the process of connecting to billing service.");
    public static final e_2 e = new e_2(5, "Invalid product type.");
    public static final e_2 g = new e_2(5, "Invalid purchase token.");
    public static final e_2 i = new e_2(0, "");
    public static final e_2 j = new e_2(-1, "Service connection is disconnected.");
    public static final e_2 timeout = new e_2(-3, "Timeout communicating with service.");
    public static final e_2 error = new e_2(6, "An internal error occurred.");
    public static final e_2 canceled = new e_2(1, "User canceled the purchase flow.");
}
