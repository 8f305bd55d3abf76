/*
 * Base for certificates identified by a hash of a 25-byte array and compared, once hashes match,
 * by the full bytes from getCertBytes. Equality accepts any CertificateLookup, and the other
 * side's bytes come through getWrapper, which can raise RemoteException.
 */
package app.certs;

import android.util.Log;

import java.util.Arrays;

import app.common.ArgumentChecks;
import app.common.CertificateLookup;
import app.common.SignatureBase;
import app.remote.Wrapped;
import app.remote.Wrapper;

public abstract class CertificateHolder extends SignatureBase
{
    public final int _hash;

    @Override
    public final int  getHash()   { return _hash; }

    public CertificateHolder(final byte[] certificate)
    {
        // The hash comes only from this 25-byte array. CertificateBytes passes the first 25 bytes
        // of its signature, so signatures sharing that prefix share a hash and only equals tells
        // them apart.
        ArgumentChecks.checkArgument(certificate.length == 25);
        _hash = Arrays.hashCode(certificate);
    }

    public static byte[] toLatin1Bytes(final String string)
    {
        try {
            return string.getBytes("ISO-8859-1");
        }
        catch (final java.io.UnsupportedEncodingException egad) {
            // ISO-8859-1 is a charset every Java platform must support, so this branch is not
            // expected to run.
            throw new AssertionError(egad);
        }
    }

    @Override
    public final boolean equals(final Object other)
    {
        if (other == null ||
                !(other instanceof CertificateLookup)) {
            return false;
        }

        try {
            final CertificateLookup otherCert = (CertificateLookup) other;
            // If the hashCodes of the signatures are not
            // equal then the signatures themselves will not
            // be equal but we'll avoid an IPC if we can help it.
            if (otherCert.getHash() != _hash) return false;

            final Wrapped rawBytes = otherCert.getWrapper();
            // Bytes are fetched only after the hashes agree. A null wrapper and a RemoteException
            // both make the result false.
            if (rawBytes == null) return false; // can't compare w/o data.

            final byte[] certBytes = (byte[]) Wrapper.unwrap(rawBytes);
            return Arrays.equals(getCertBytes(), certBytes);
        }
        catch (final android.os.RemoteException e) {
            Log.e("GoogleCertificates",
                  "Failed to get Google certificates from remote",
                  e);

            return false;
        }
    }

    @Override
    public final int hashCode()  { return _hash; }

    public abstract byte[] getCertBytes();

    @Override
    public final Wrapped getWrapper()
    {
        return new Wrapper<>(getCertBytes());
    }
}
