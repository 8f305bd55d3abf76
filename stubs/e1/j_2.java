package e1;

import com.android.billingclient.api.Purchase;

import java.util.List;

/** Stand-in for Play Billing's PurchasesResponseListener: told the purchases a query found. */
public interface j_2 {

    void a(e_2 billingResult, List<Purchase> purchases);
}
