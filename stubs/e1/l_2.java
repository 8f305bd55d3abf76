package e1;

import com.android.billingclient.api.Purchase;

import java.util.List;

/** Stand-in for Play Billing's PurchasesUpdatedListener: told how a purchase flow ended. */
public interface l_2 {

    void a(e_2 billingResult, List<Purchase> purchases);
}
