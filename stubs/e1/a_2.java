package e1;

/** Stand-in for Play Billing's ConsumeParams (obfuscated e1.a_2). */
public class a_2 {

    /** purchaseToken */
    public String a;
}
