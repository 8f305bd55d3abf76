package h2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/** Stand-in for the billing library's immutable-list factory (obfuscated h2.h_2): copyOf. */
public final class h_2 {

    public static <E> List<E> p(Collection<? extends E> items) {
        return Collections.unmodifiableList(new ArrayList<E>(items));
    }
}
