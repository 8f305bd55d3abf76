package app.common;

/** Stand-in for play-services' Preconditions (renamed here). */
public final class ArgumentChecks {

    public static void checkArgument(boolean expression) {
        if (!expression) throw new IllegalArgumentException();
    }
}
