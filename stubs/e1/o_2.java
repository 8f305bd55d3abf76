package e1;

import java.util.concurrent.Callable;

/**
 * Stand-in for Play Billing's request tasks (obfuscated e1.o_2): kind 0 queries the purchases of a
 * product type, kind 1 consumes a purchase; the answer is posted to the client's handler.
 */
public class o_2 implements Callable<Void> {

    final b_2 client;
    final Object request;
    final Object listener;
    final int kind;

    public o_2(b_2 client, a_2 consumeParams, i_2 listener, int kind) {
        this.client = client;
        this.request = consumeParams;
        this.listener = listener;
        this.kind = kind;
    }

    public o_2(b_2 client, String productType, j_2 listener, int kind) {
        this.client = client;
        this.request = productType;
        this.listener = listener;
        this.kind = kind;
    }

    @Override
    public Void call() {
        if (kind == 1) {
            client.consume(((a_2) request).a);
            client.q().post(() -> ((i_2) listener).a(v.i));
        } else {
            final java.util.List<com.android.billingclient.api.Purchase> found =
                    "inapp".equals(request) ? client.purchases() : new java.util.ArrayList<>();
            client.q().post(() -> ((j_2) listener).a(v.i, found));
        }
        return null;
    }
}
