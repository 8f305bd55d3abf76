package androidx.appcompat.app;

/**
 * Stand-in for androidx.appcompat.app.AppCompatActivity: a FragmentActivity
 * whose back press pops the page back stack before the platform's default.
 */
public class AppCompatActivity extends androidx.fragment.app.FragmentActivity {

    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStackImmediate(null, -1, 0);
        } else {
            super.onBackPressed();
        }
    }
}
