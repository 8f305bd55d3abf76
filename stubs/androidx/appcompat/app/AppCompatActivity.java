package androidx.appcompat.app;

/**
 * Stand-in for androidx.appcompat.app.AppCompatActivity: a FragmentActivity
 * whose back press pops the page back stack before the platform's default.
 */
public class AppCompatActivity extends androidx.fragment.app.p_2 {

    @Override
    public void onBackPressed() {
        if (q().J() > 0) {
            q().Z(null, -1, 0);
        } else {
            super.onBackPressed();
        }
    }
}
