package androidx.fragment.app;

/**
 * Stand-in for androidx.fragment.app.Fragment under its obfuscated name m_2, which the app's base
 * page extends; all members are on {@link Fragment}.
 */
public class m_2 extends Fragment {
}
