package e1;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * Stand-in for Play Billing's BillingClientImpl (obfuscated e1.b_2); Play Billing is not rebuilt.
 * It connects through the Play Store's billing service when one binds (state listener told OK),
 * finds no purchase, answers a product query with the products asked for, and ends every
 * purchase flow unpaid (cancelled). Only a test's own call to setTestPurchases puts a purchase
 * in the query's answer. Requests run at once on the caller's thread; their answers are posted
 * to the main thread.
 */
public class b_2 extends androidx.fragment.app.u_2 {

    static final List<Purchase> testPurchases = new ArrayList<>();

    /** Client state: 0 disconnected, 1 connecting, 2 connected, 3 closed. */
    public int a;
    /** playBillingLibraryVersion */
    public String b = "stand-in";
    /** Broadcast manager (the stand-in registers none). */
    public b0_2 d;
    /** Application context. */
    public Context e;
    /** The bound billing service. */
    public Object g;
    /** The service connection. */
    public r_2 h;
    /** Consume supported (set once connected). */
    public boolean l;
    /** Executor (the stand-in runs requests on the caller's thread). */
    public ExecutorService v_2;

    final l_2 purchasesUpdatedListener;
    final Handler mainHandler = new Handler(Looper.getMainLooper());

    public b_2(s.d_2 params, Context context, l_2 purchasesUpdatedListener) {
        this.e = context.getApplicationContext();
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    /** For tests only: the purchases that a purchase query finds from now on. */
    public static void setTestPurchases(Purchase... purchases) {
        synchronized (testPurchases) {
            testPurchases.clear();
            testPurchases.addAll(Arrays.asList(purchases));
        }
    }

    @Override
    public boolean i() { return a == 2 && h != null; }

    /** The handler answers are posted to. */
    public Handler q() { return mainHandler; }

    /** The result of a request that could not be made. */
    public e_2 s() { return a == 0 || a == 3 ? v.j : v.error; }

    /** executeAsync: runs the request, posting onTimeout if it has not finished in time. */
    public Future<?> v(Callable<?> callable, long timeoutMs, final Runnable onTimeout, Handler handler) {
        final FutureTask<?> task = new FutureTask<>(callable);
        Runnable watchdog = () -> {
            if (!task.isDone()) {
                task.cancel(true);
                onTimeout.run();
            }
        };
        try {
            handler.postDelayed(watchdog, (long) (timeoutMs * 0.95));
            // When handler's looper is the calling thread, the watchdog cannot run before run
            // returns, and it is removed then, so onTimeout never fires in that case.
            task.run();
            handler.removeCallbacks(watchdog);
            return task;
        } catch (Exception ex) {
            h2.w_2.f("BillingClient", "Async task throws exception!", ex);
            return null;
        }
    }

    /** Logs a failed call. */
    public void w(String entry) { h2.w_2.d("BillingClient", entry); }

    /** Logs a call. */
    public void x(String entry) { h2.w_2.d("BillingClient", entry); }

    List<Purchase> purchases() {
        synchronized (testPurchases) {
            return new ArrayList<>(testPurchases);
        }
    }

    void consume(String token) {
        synchronized (testPurchases) {
            for (Purchase purchase : new ArrayList<>(testPurchases)) {
                if (token.equals(purchase.c.optString("token", purchase.c.optString("purchaseToken")))) {
                    testPurchases.remove(purchase);
                }
            }
        }
    }

    @Override
    public void p(h_2 params, final g_2 listener) {
        final e_2 result = i() ? v.i : v.j;
        final ArrayList<f_2> details = new ArrayList<>();
        if (i()) {
            for (h_2.b_2 product : params.products) details.add(new f_2(product.a, product.b));
        }
        mainHandler.post(() -> listener.f(result, details));
    }

    @Override
    public e_2 launchBillingFlow(Activity activity, f_2 productDetails) {
        if (!i()) return v.j;
        // Unlike the library, no purchase screen is started from activity, and the listener hears
        // a cancel with a null purchase list.
        mainHandler.post(() -> purchasesUpdatedListener.a(v.canceled, null));
        return v.i;
    }
}
