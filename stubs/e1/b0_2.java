package e1;

import android.content.BroadcastReceiver;
import android.content.Context;

/**
 * Stand-in for Play Billing's broadcast manager (obfuscated e1.b0_2): its two receivers, each
 * unregistered by b(Context) if it was registered.
 */
public class b0_2 {

    public Context a;
    public final Receiver f = new Receiver();
    public final Receiver g = new Receiver();

    /** A receiver that knows whether it is registered. */
    public static class Receiver extends BroadcastReceiver {
        boolean registered;

        @Override
        public void onReceive(Context context, android.content.Intent intent) { }

        /** unregister */
        public void b(Context context) {
            if (registered) {
                context.unregisterReceiver(this);
                registered = false;
            }
        }
    }
}
