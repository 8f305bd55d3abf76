/*
 * Wraps a billing client to connect to the billing service, query in-app purchases, consume
 * purchases and end the connection, while tracking purchase tokens and a numeric connection state.
 * The constructor builds the client with an UpdateCallback bound to this helper. connectAndQuery
 * then either queries at once or binds the service and queries from its connection listener, and
 * PurchaseRestoreTask receives the query outcome. Failures in connectAndQuery, and every call to
 * f, clear the ready flag on the listener, which is cast to StrApplication. endConnection leaves
 * the client in state 3, after which connectAndQuery reports it as closed instead of reconnecting.
 */
package com.welralio.simplepad;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.text.TextUtils;

import com.android.billingclient.api.Purchase;

import app.ui.PurchaseRestoreTask;

import listeners.UpdateCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

/**
 * Implementing e1.g_2 lets the client hand results to f, which updates connectionState and
 * skuDetails.
 */
public class BillingHelper implements e1.g_2 {

    /**
     * markPurchased and markPending move a token between these two lists and add it at most once
     * to either.
     */
    public final List<String> purchaseTokens = new ArrayList<>();
    public final List<String> pendingTokens = new ArrayList<>();
    public final List<e1.f_2> skuDetails = new ArrayList<>();
    public androidx.fragment.app.u_2 billingClient;
    /**
     * Starts at 0. The connection listener sets 1 or 65537, f sets 4 or 5, and 65536 marks a query
     * that could not be started.
     */
    public int connectionState;
    public BillingStateListener listener;
    public BillingCallback callback;

    public BillingHelper(Context listener, BillingStateListener activity) {
        this.connectionState = 0;
        this.listener = activity;
        s.d_2 params = new s.d_2(true, false, null);
        billingClient = new e1.b_2(params, listener, new UpdateCallback(this, 10));
    }

    public final void consumePurchase(final Purchase p) {
        androidx.fragment.app.u_2 billingClient = this.billingClient;
        final JSONObject json = p.c;
        // Uses the "token" field and falls back to "purchaseToken" when it is absent.
        final String token = json.optString("token", json.optString("purchaseToken"));
        if (token == null) {
            throw new IllegalArgumentException("Purchase token must be set");
        }
        final e1.a_2 consumeParams = new e1.a_2();
        consumeParams.a = token;
        // Each early exit below passes its result to this callback through listener.a. The same
        // callback also goes to the scheduled request and its timeout handler, so results arrive
        // here rather than as a return value.
        final handler.ResultCallback listener = new handler.ResultCallback(this, p, 3);
        final e1.b_2 client = (e1.b_2) billingClient;
        // Three guards run in order: the client.i() check, an empty token, then the client.l flag.
        // Each logs through client.w with its own code, reports the result and returns.
        if (!client.i()) {
            final e1.e_2 result = e1.v.j;
            client.w(e1.t.a(2, 3, result));
            listener.a(result);
            return;
        }
        if (TextUtils.isEmpty(consumeParams.a)) {
            h2.w_2.e("BillingClient", "Please provide a valid purchase token.");
            final e1.e_2 result = e1.v.g;
            client.w(e1.t.a(26, 3, result));
            listener.a(result);
            return;
        }
        if (!client.l) {
            final e1.e_2 result = e1.v.b;
            client.w(e1.t.a(27, 3, result));
            listener.a(result);
            return;
        }
        // a null future means the request could not be scheduled
        if (client.v(new e1.o_2(client, consumeParams, listener, 1), 30000L, new e1.c0_2(client, listener),
                client.q()) == null) {
            // When scheduling fails, client.s() supplies the result that is logged and reported.
            final e1.e_2 result = client.s();
            client.w(e1.t.a(25, 3, result));
            listener.a(result);
        }
    }

    /**
     * Returns false only when billingClient.i() is false on entry. Every other path returns true,
     * even when a failure is passed to the task, and connectAndQuery treats only false as a query
     * that could not start.
     */
    public final boolean queryInAppPurchases(boolean restore) {
        if (!this.billingClient.i()) {
            return false;
        }
        // The task receives either the query outcome or a failure result paired with h2.m_2.e
        // through task.a. restore is passed to it unchanged.
        PurchaseRestoreTask task = new PurchaseRestoreTask(this, restore);
        e1.b_2 client = (e1.b_2) this.billingClient;
        int code;
        e1.e_2 result;
        if (!client.i()) {
            code = 2;
            result = e1.v.j;
        } else {
            if (!TextUtils.isEmpty("inapp")) {
                // a null future means the request could not be scheduled
                if (client.v(new e1.o_2(client, "inapp", task, 0), 30000L, new e1.k_2(client, task, 0),
                        client.q()) == null) {
                    e1.e_2 failure = client.s();
                    client.w(e1.t.a(25, 9, failure));
                    task.a(failure, h2.m_2.e);
                }
                return true;
            }
            h2.w_2.e("BillingClient", "Please provide a valid product type.");
            code = 50;
            result = e1.v.e;
        }
        // Only the failure branches reach here, with code 2 or 50 and the matching result.
        client.w(e1.t.a(code, 9, result));
        task.a(result, h2.m_2.e);
        return true;
    }

    /**
     * Tears down in a fixed order: unregister through client.d, mark the connection h under its
     * lock, unbind the service, drop g and stop the executor. Nothing happens unless billingClient
     * is non-null and i() returns true.
     */
    public void endConnection() {
        if (this.callback != null) {
            this.callback = null;
        }
        androidx.fragment.app.u_2 billingClient = this.billingClient;
        if (billingClient != null && billingClient.i()) {
            e1.b_2 client = (e1.b_2) this.billingClient;
            client.x(e1.t.b(12));
            try {
                if (client.d != null) {
                    e1.b0_2 receiver = client.d;
                    receiver.f.b(receiver.a);
                    receiver.g.b(receiver.a);
                }
                if (client.h != null) {
                    e1.r_2 connection = client.h;
                    // Both fields change inside one lock on connection.a, so code that locks the
                    // same object sees them updated together.
                    synchronized (connection.a) {
                        connection.c = null;
                        connection.b = true;
                    }
                }
                // Unbinds only when both h and g are set. Clearing h afterwards means a second
                // pass finds nothing to unbind.
                if (client.h != null && client.g != null) {
                    h2.w_2.d("BillingClient", "Unbinding from service.");
                    client.e.unbindService(client.h);
                    client.h = null;
                }
                client.g = null;
                ExecutorService executor = client.v_2;
                if (executor != null) {
                    // shutdownNow interrupts running tasks and drops queued ones. Clearing the
                    // field stops the stopped executor from being reused.
                    executor.shutdownNow();
                    client.v_2 = null;
                }
            } catch (Exception e) {
                h2.w_2.f("BillingClient", "There was an exception while ending connection!", e);
            } finally {
                // The finally block sets state 3 even if a step above throws. connectAndQuery
                // treats a client in state 3 as closed and will not rebind it.
                client.a = 3;
            }
        }
    }

    /**
     * Result callback. connectionState becomes 4, or 5 when the response code is 0. skuDetails is
     * replaced only on success with a non-empty list, so an empty success keeps the previous
     * entries. The ready flag is cleared in every case.
     */
    @Override
    public void f(e1.e_2 billingResult, List<e1.f_2> purchases) {
        int responseCode = billingResult.a;
        this.connectionState = 4;
        if (responseCode == 0) {
            this.connectionState = 5;
            if (purchases.size() > 0) {
                this.skuDetails.clear();
                this.skuDetails.addAll(purchases);
            }
        }
        ((StrApplication) this.listener).ready = false;
    }

    /**
     * A ready client is queried at once. Otherwise the service is bound and connectionListener
     * runs the query after a successful connect. Every failure clears ready so nothing
     * waits on billing.
     */
    public void connectAndQuery(final boolean restore) {
        if (this.billingClient.i()) {
            if (!queryInAppPurchases(restore)) {
                // The client passed the i() check but the query still did not start, so the state
                // becomes 65536 and ready is cleared.
                connectionState = 65536;
                BillingStateListener stateListener = this.listener;
                if (stateListener != null) {
                    ((StrApplication) stateListener).ready = false;
                }
            }
            return;
        }
        androidx.fragment.app.u_2 billingClient = this.billingClient;
        // Runs once per attempt with the connect result. Code 0 gives state 1 and starts the
        // query. Any other code gives 65537 and clears ready.
        e1.c connectionListener = new e1.c() {
            @Override
            public void a(e1.e_2 billingResult) {
                BillingHelper billingHelper = BillingHelper.this;
                billingHelper.connectionState = billingResult.a == 0 ?
                        1 : 65537;

                if (billingResult.a != 0) {
                    BillingStateListener stateListener = billingHelper.listener;
                    if (stateListener != null) {
                        ((StrApplication) stateListener).ready = false;
                    }
                } else if (!billingHelper.queryInAppPurchases(restore)) {
                    BillingHelper callback = BillingHelper.this;
                    callback.connectionState = 65536;
                    BillingStateListener stateListener = callback.listener;
                    if (stateListener != null) {
                        ((StrApplication) stateListener).ready = false;
                    }
                }
            }
        };

        e1.b_2 client = (e1.b_2) billingClient;

        // When i() is true, the listener gets e1.v.i at once and no bind is attempted.
        if (client.i()) {
            h2.w_2.d("BillingClient", "Service connection is valid. No need to re-initialize.");
            client.x(e1.t.b(6));
            connectionListener.a(e1.v.i);
        } else {
            // In client.a, 1 means a connect is already under way and 3 means closed by
            // endConnection. Any other value starts a new bind.
            int clientState = client.a;

            if (clientState == 1) {
                h2.w_2.e("BillingClient", "Client is already in the process of connecting to billing service.");
                e1.e_2 resp = e1.v.d;
                client.w(e1.t.a(37, 6, resp));
                connectionListener.a(resp);

            } else if (clientState == 3) {
                h2.w_2.e("BillingClient", "Client was already closed and can't be reused. Please create another instance.");
                e1.e_2 resp = e1.v.j;
                client.w(e1.t.a(38, 6, resp));
                connectionListener.a(resp);

            } else {
                // The state is set to 1 before binding so that a second call during setup takes
                // the in-progress branch. Each failure below resets it to 0 so that a later call
                // can retry.
                client.a = 1;
                h2.w_2.d("BillingClient", "Starting in-app billing setup.");
                // The new e1.r_2 wraps connectionListener. It is both the bind target here and
                // what endConnection later unbinds.
                client.h = new e1.r_2(client, connectionListener);

                Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
                intent.setPackage("com.android.vending");

                // Flag 0 adds no matching flags. Only the first resolved service is considered.
                List<ResolveInfo> list =
                        client.e.getPackageManager().queryIntentServices(intent, 0);

                if (list == null || list.isEmpty()) {
                    client.a = 0;
                    h2.w_2.d("BillingClient", "Billing service unavailable on device.");
                    e1.e_2 resp = e1.v.c;
                    client.w(e1.t.a(41, 6, resp));
                    connectionListener.a(resp);

                } else {
                    ResolveInfo r = list.get(0);
                    ServiceInfo serviceInfo = r.serviceInfo;

                    if (serviceInfo == null) {
                        client.a = 0;
                        h2.w_2.d("BillingClient", "Billing service unavailable on device.");
                        e1.e_2 resp = e1.v.c;
                        client.w(e1.t.a(1, 6, resp));
                        connectionListener.a(resp);

                    } else {
                        String pkg = serviceInfo.packageName;
                        String name = serviceInfo.name;

                        // Binding goes ahead only when the resolved service belongs to the
                        // com.android.vending package and has a class name. Anything else is
                        // reported as unavailable with code 40.
                        if (!"com.android.vending".equals(pkg) || name == null) {
                            client.a = 0;
                            h2.w_2.e("BillingClient", "The device doesn't have valid Play Store.");
                            h2.w_2.d("BillingClient", "Billing service unavailable on device.");
                            e1.e_2 resp = e1.v.c;
                            client.w(e1.t.a(40, 6, resp));
                            connectionListener.a(resp);

                        } else {
                            // Copies the intent and pins the exact component that was checked
                            // above, so the bind targets that service.
                            Intent bind = new Intent(intent);
                            ComponentName cn = new ComponentName(pkg, name);
                            bind.setComponent(cn);
                            bind.putExtra("playBillingLibraryVersion", client.b);

                            // Flag 1 is Context.BIND_AUTO_CREATE. On a true return this method
                            // makes no listener call.
                            if (client.e.bindService(bind, client.h, 1)) {
                                h2.w_2.d("BillingClient", "Service was bonded successfully.");
                            } else {
                                client.a = 0;
                                h2.w_2.e("BillingClient", "Connection to Billing service is blocked.");
                                h2.w_2.d("BillingClient", "Billing service unavailable on device.");
                                e1.e_2 resp = e1.v.c;
                                client.w(e1.t.a(39, 6, resp));
                                connectionListener.a(resp);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Moves each token of the purchase from pendingTokens to purchaseTokens, and null is ignored.
     * Example: pending [t1] and purchased [] become pending [] and purchased [t1]; repeating the
     * call changes nothing.
     */
    public final void markPurchased(Purchase purchase) {
        if (purchase != null) {
            for (String token : purchase.a()) {
                pendingTokens.remove(token);
                if (!purchaseTokens.contains(token)) {
                    purchaseTokens.add(token);
                }
            }
        }
    }

    /**
     * Mirror of markPurchased: each token leaves purchaseTokens and is added once to
     * pendingTokens.
     */
    public final void markPending(Purchase purchase) {
        if (purchase != null) {
            for (String token : purchase.a()) {
                purchaseTokens.remove(token);
                if (!pendingTokens.contains(token)) {
                    pendingTokens.add(token);
                }
            }
        }
    }

    /**
     * Has no methods. The helper casts it to StrApplication to clear the ready flag.
     */
    public interface BillingStateListener {
    }

    /**
     * endConnection drops the helper's reference to this callback before closing.
     */
    public interface BillingCallback {
        void onError(int resid, int nTry);

        void onResult(int resid);
    }
}
