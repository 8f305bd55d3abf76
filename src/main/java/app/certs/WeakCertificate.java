package app.certs;

import java.lang.ref.WeakReference;

/** Facilitates the computation of certificates
 * only when they are called for.
 */
public abstract class WeakCertificate extends CertificateHolder
{
    public WeakCertificate(final byte[] signature) { super(signature); }

    /**
     * A shared reference whose get() is null, so the first call always computes the bytes.
     */
    public static final WeakReference emptyRef
        = new WeakReference(null);
    public WeakReference _bytesRef = emptyRef;

    /** What varies between implementations of the class. */
    public abstract byte[] computeBytes();

    @Override
    public final byte[] getCertBytes()
    {
        // The bytes are held weakly and may be reclaimed, so they are recomputed on demand. The
        // lock keeps concurrent callers from racing on the reference update.
        synchronized (this) {
            byte[] cert = (byte[]) _bytesRef.get();
            if (cert == null)  {
                cert = computeBytes();
                _bytesRef = new WeakReference(cert);
                return cert;
            }

            return cert;
        }
    }
}
