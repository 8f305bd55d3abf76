package h2;

import java.util.Collections;
import java.util.List;

/** Stand-in for the billing library's immutable list type (obfuscated h2.m_2): its empty list. */
public final class m_2 {

    @SuppressWarnings("rawtypes")
    public static final List e = Collections.emptyList();
}
