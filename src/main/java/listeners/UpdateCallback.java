/*
 * Handles the outcome of a purchase flow for the BillingHelper it was given. Each purchase is
 * sorted by state: pending, needing acknowledgement through consumePurchase, or already done. The
 * helper's callback is then told what happened.
 */
package listeners;

import com.android.billingclient.api.Purchase;
import com.welralio.simplepad.BillingHelper;
import com.welralio.simplepad.R;

import handler.ResultCallback;

import java.util.List;

public final class UpdateCallback implements e1.l_2
{
    private final int kind;
    private final Object owner;

    public UpdateCallback(final Object _owner, final int _kind)
    {
        kind = _kind; owner = _owner;
    }

    @Override
    public final void a(final e1.e_2 result, final List<Purchase> purchases)
    {
        // Kind 10 is told how a purchase flow ended. A bought purchase is acknowledged first
        // (ResultCallback then unlocks and reports); a pending one waits; anything else is shown
        // as an error with its response code.
        switch (kind) {
        default: {
            final BillingHelper helper = (BillingHelper) owner;
            final BillingHelper.BillingCallback callback = helper.callback;
            // A zero result.a with a null list skips both branches and reaches onError with 0.
            if (result.a == 0 && purchases != null) {
                for (Purchase p : purchases) {
                    // purchaseState 4 is a pending payment in the purchase JSON
                    if (p.c.optInt("purchaseState", 0) == 4) {
                        helper.markPending(p);
                        if (callback != null) callback.onResult(R.string.billing_flow_pending);
                    } else if (!p.c.optBoolean("acknowledged", true)) {
                        helper.consumePurchase(p);
                    } else {
                        // result.a is 0 in this branch, so ResultCallback always takes its success
                        // path. With several purchases, the callback may be told once per
                        // purchase.
                        new ResultCallback(helper, p, 3).a(result);
                    }
                }
            } else if (result.a == 7) {
                // ITEM_ALREADY_OWNED: the owned purchase is restored by a new query
                helper.connectAndQuery(false);
                if (callback != null) callback.onResult(R.string.billing_flow_alreadyowned);
            } else if (callback != null) {
                callback.onError(R.string.billing_flow_failed, result.a);
            }
            break;
        }
        } // END switch (kind)
    }
}
