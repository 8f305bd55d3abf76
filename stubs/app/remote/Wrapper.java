package app.remote;

/** Stand-in for play-services' ObjectWrapper (renamed here): wraps a local object. */
public final class Wrapper<T> implements Wrapped {

    final T object;

    public Wrapper(T object) { this.object = object; }

    public static Object unwrap(Wrapped wrapped) {
        return wrapped instanceof Wrapper ? ((Wrapper<?>) wrapped).object : null;
    }
}
