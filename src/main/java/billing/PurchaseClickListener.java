/*
 * Serves two buttons through one click listener: kind 1 cancels a dialog, and any other kind
 * starts the in-app purchase from the main activity. For a purchase, the billing helper comes from
 * the application's usageMonitor, a new SnackbarPresenter becomes the helper's callback, and the
 * flow is launched with the first product details the helper holds.
 */
package billing;

import android.app.Dialog;
import android.view.View;

import com.welralio.simplepad.BillingHelper;
import com.welralio.simplepad.MainActivity;
import com.welralio.simplepad.R;
import com.welralio.simplepad.SnackbarPresenter;
import com.welralio.simplepad.StrApplication;

public final class PurchaseClickListener implements View.OnClickListener
{
    private final int kind;
    private final Object owner;

    public PurchaseClickListener(final Object _owner, final int _kind)
    {
        kind = _kind; owner = _owner;
    }

    @Override
    public final void onClick(final View v)
    {
        // Kind 1 expects a Dialog and cancels it (Cancel of the screen-size dialog). Kind 2 expects
        // the MainActivity and starts the purchase of "unlock_key"; SnackbarPresenter shows how it
        // ends.
        switch (kind) {
        case 1:
            ((Dialog) owner).cancel();
            break;
        default: {
            final MainActivity activity = (MainActivity) owner;
            final StrApplication app = activity.getStrApplication();
            final BillingHelper helper = app == null ? null : app.usageMonitor;
            // With no application or no helper, the already-owned snackbar is shown and nothing
            // else happens; no callback is set.
            if (helper == null) {
                activity.showSnackbar(R.string.billing_flow_alreadyowned, 0, 0);
                break;
            }
            final SnackbarPresenter presenter = new SnackbarPresenter(activity);
            helper.callback = presenter;
            if (helper.skuDetails.isEmpty()) {
                // The product details are not known yet: ask for them again and report
                // ITEM_UNAVAILABLE (4) for this tap.
                helper.connectAndQuery(true);
                presenter.onError(R.string.billing_flow_failed, 4);
                break;
            }
            final e1.e_2 result = helper.billingClient.launchBillingFlow(activity, helper.skuDetails.get(0));
            // A zero result reports nothing here; later reports reach the presenter set above
            // through helper.callback.
            if (result.a != 0) presenter.onError(R.string.billing_flow_failed, result.a);
            break;
        }
        } // END switch (kind)
    }
}
