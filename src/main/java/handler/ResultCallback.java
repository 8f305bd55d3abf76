/*
 * Finishes a purchase once the billing library reports back on it. On failure it tells the
 * helper's callback. On success it records the purchase, recomputes whether the app is unlocked,
 * stores that in the "appstatus" preferences and reports the purchase. UpdateCallback also runs it
 * directly for purchases already marked acknowledged.
 */
package handler;

import android.content.SharedPreferences;

import com.android.billingclient.api.Purchase;
import com.welralio.simplepad.BillingHelper;
import com.welralio.simplepad.R;
import com.welralio.simplepad.StrApplication;

public final class ResultCallback implements e1.i_2
{
    private final int kind;
    private final Object owner;
    private final Object purchase;

    public ResultCallback(final Object _owner, final Object _purchase, final int _kind)
    {
        kind = _kind; owner = _owner; purchase = _purchase;
    }

    @Override
    public final void a(final e1.e_2 result)
    {
        // Kind 3 is told how BillingHelper.consumePurchase ended. An acknowledged purchase counts
        // as bought, and the unlock state is rebuilt from the tokens as PurchaseRestoreTask does.
        switch (kind) {
        default: {
            final BillingHelper helper = (BillingHelper) owner;
            final BillingHelper.BillingCallback callback = helper.callback;
            // A nonzero result.a stops before markPurchased, so nothing is recorded, and a missing
            // callback makes the failure silent.
            if (result.a != 0) {
                if (callback != null) callback.onError(R.string.billing_flow_failed, result.a);
                return;
            }
            helper.markPurchased((Purchase) purchase);
            // The helper's listener must be a StrApplication or null; any other type throws here.
            final StrApplication app = (StrApplication) helper.listener;
            if (app != null) {
                app.deviceUnlocked = helper.purchaseTokens.contains("unlock_key");
                final SharedPreferences prefs = app.getSharedPreferences("appstatus", 0);
                prefs.edit().putBoolean("lastunlocked", app.deviceUnlocked)
                     .putLong("lastchecked", System.currentTimeMillis()).apply();
            }
            if (callback != null) callback.onResult(R.string.billing_flow_purchased);
            break;
        }
        } // END switch (kind)
    }
}
