package e1;

/** Stand-in for Play Billing's purchase-query time-out task (obfuscated e1.k_2): tells the listener. */
public class k_2 implements Runnable {

    final b_2 client;
    final j_2 listener;

    public k_2(b_2 client, j_2 listener, int kind) {
        this.client = client;
        this.listener = listener;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void run() {
        client.w(t.a(24, 9, v.timeout));
        listener.a(v.timeout, h2.m_2.e);
    }
}
