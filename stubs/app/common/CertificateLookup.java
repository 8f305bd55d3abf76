package app.common;

import android.os.RemoteException;

import app.remote.Wrapped;

/** Stand-in for play-services' certificate data interface (renamed here): hash and bytes. */
public interface CertificateLookup {

    int getHash() throws RemoteException;

    Wrapped getWrapper() throws RemoteException;
}
