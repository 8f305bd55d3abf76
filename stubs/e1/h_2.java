package e1;

import java.util.List;

/** Stand-in for Play Billing's QueryProductDetailsParams (obfuscated e1.h_2). */
public class h_2 {

    final List<b_2> products;

    public h_2(a_2 builder) {
        products = builder.a;
    }

    /** Stand-in for QueryProductDetailsParams.Builder. */
    public static class a_2 {
        /** productList */
        public List<b_2> a;
    }

    /** Stand-in for QueryProductDetailsParams.Product. */
    public static class b_2 {
        /** productId, productType */
        public final String a, b;

        public b_2(a_2 builder) {
            a = builder.a;
            b = builder.b;
        }

        /** Stand-in for QueryProductDetailsParams.Product.Builder. */
        public static class a_2 {
            /** productId, productType */
            public String a, b;
        }
    }
}
