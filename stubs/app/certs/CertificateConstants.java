package app.certs;

/**
 * Stand-in for play-services' known-certificate constants. The certificate data is not part of
 * this project, so both holders are null.
 */
public final class CertificateConstants {

    /**
     * Both are null in this stub, unlike the library's holders.
     */
    public static final CertificateHolder primary = null;
    public static final CertificateHolder secondary = null;
}
