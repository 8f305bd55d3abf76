package app.remote;

/** Stand-in for play-services' IObjectWrapper (renamed here): an object handed across a binder. */
public interface Wrapped {
}
