/*
 * Holds the two certificate constants, primary then secondary, in one shared array.
 */
package app.certs;

public final class KnownCertificates
{
    public static final CertificateHolder[] knownCertificates = {
        CertificateConstants.primary,
        CertificateConstants.secondary };
}
