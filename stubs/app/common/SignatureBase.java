package app.common;

/** Stand-in for play-services' certificate base class (renamed here). */
public abstract class SignatureBase implements CertificateLookup {
}
