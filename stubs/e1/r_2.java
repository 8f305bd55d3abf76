package e1;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Stand-in for Play Billing's BillingServiceConnection (obfuscated e1.r_2): once the billing
 * service binds, the client is connected and the state listener is told OK.
 */
public class r_2 implements ServiceConnection {

    /** lock, disconnected flag, state listener */
    public final Object a = new Object();
    public boolean b;
    public c c;

    final b_2 client;

    public r_2(b_2 client, c listener) {
        this.client = client;
        this.c = listener;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        c listener;
        synchronized (a) {
            if (b) return;
            listener = c;
        }
        client.g = service;
        client.a = 2;
        client.l = true;
        if (listener != null) listener.a(v.i);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        client.g = null;
        client.a = 0;
    }
}
