package com.norvivex.recorder.security.tls;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * Thrown when a server certificate fails validation and no pin or approval overrides it.
 *
 * <p>The connection layer can catch this type and decide between a user prompt and a hard
 * refusal - see {@link NorvivexTls#confirmAndPin(TlsTrustException)}.
 */
public class TlsTrustException extends CertificateException {
    private static final long serialVersionUID = 1L;

    private final TlsTrustFailure failure;
    private final String host;
    private final int port;
    private final X509Certificate[] chain;
    private final CertificatePin storedPin;

    public TlsTrustException(TlsTrustFailure failure, String host, int port,
                             X509Certificate[] chain, CertificatePin storedPin, Throwable cause) {
        super(String.format("%s while connecting to %s:%d", failure, host, port), cause);
        this.failure = failure;
        this.host = host;
        this.port = port;
        this.chain = chain;
        this.storedPin = storedPin;
    }

    public TlsTrustFailure getFailure() {
        return failure;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    /** The certificates presented by the server, leaf first. */
    public X509Certificate[] getChain() {
        return chain;
    }

    /** The certificate the user is asked about - the leaf. */
    public X509Certificate getServerCertificate() {
        return chain != null && chain.length > 0 ? chain[0] : null;
    }

    /** Only set for {@link TlsTrustFailure#PINNED_KEY_CHANGED}. */
    public CertificatePin getStoredPin() {
        return storedPin;
    }

    /** Walks the cause chain looking for a {@link TlsTrustException}. */
    public static TlsTrustException unwrap(Throwable t) {
        for (Throwable c = t; c != null; c = c.getCause()) {
            if (c instanceof TlsTrustException) {
                return (TlsTrustException) c;
            }
            if (c.getCause() == c) {
                break;
            }
        }
        return null;
    }
}
