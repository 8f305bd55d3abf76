package e1;

/** Stand-in for Play Billing's consume time-out task (obfuscated e1.c0_2): tells the listener. */
public class c0_2 implements Runnable {

    final b_2 client;
    final i_2 listener;

    public c0_2(b_2 client, i_2 listener) {
        this.client = client;
        this.listener = listener;
    }

    @Override
    public void run() {
        client.w(t.a(24, 4, v.timeout));
        listener.a(v.timeout);
    }
}
