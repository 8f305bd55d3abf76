package e1;

/** Stand-in for Play Billing's ProductDetails (obfuscated e1.f_2): the product asked about. */
public class f_2 {

    public final String productId;
    public final String productType;

    public f_2(String productId, String productType) {
        this.productId = productId;
        this.productType = productType;
    }
}
