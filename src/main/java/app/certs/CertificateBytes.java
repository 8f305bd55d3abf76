package app.certs;

import java.util.Arrays;

/** A certificate that's merely holding an array of bytes.
 */
public final class CertificateBytes extends CertificateHolder
{
    private final byte[] _signature;

    public CertificateBytes(final byte[] sig)
    {
        // Only the first 25 bytes feed the hash. A shorter array is zero-padded by copyOfRange, so
        // it still passes the length check.
        super(Arrays.copyOfRange(sig, 0, 25));
        _signature = sig;
    }

    @Override
    public final byte[] getCertBytes() { return _signature; }
}
