package e1;

import java.util.List;

/** Stand-in for Play Billing's ProductDetailsResponseListener (obfuscated e1.g_2). */
public interface g_2 {

    /** onProductDetailsResponse */
    void f(e_2 billingResult, List<f_2> productDetails);
}
