package com.norvivex.recorder.security.tls;

import java.io.File;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Locale;
import java.util.logging.Logger;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;

/**
 * User-pinning trust layer over the platform default trust manager.
 *
 * <p>Chain validation is always delegated to {@code delegate}; the pin store and the user
 * approvals are consulted only once that has failed. A failure that no approval covers is thrown
 * as a {@link TlsTrustException}, which the connection owner can hand to
 * {@link NorvivexTls#confirmAndPin(TlsTrustException)}.
 */
public class PinningTrustManager extends X509ExtendedTrustManager {
    private static final Logger LOGGER = Logger.getLogger(PinningTrustManager.class.getName());
    private final X509ExtendedTrustManager delegate;
    private final PinStore pins;

    public PinningTrustManager(PinStore pins) {
        this(defaultTrustManager(), pins);
    }

    /** Test seam: replace the chain validation delegate. */
    PinningTrustManager(X509ExtendedTrustManager delegate, PinStore pins) {
        this.delegate = delegate;
        this.pins = pins;
    }

    private static X509ExtendedTrustManager defaultTrustManager() {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);   // null = the platform default trust material
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509ExtendedTrustManager) {
                    return (X509ExtendedTrustManager) tm;
                }
            }
            throw new IllegalStateException("no X509ExtendedTrustManager in the default TrustManagerFactory");
        } catch (Exception e) {
            throw new IllegalStateException("cannot initialise the default trust manager", e);
        }
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
        String host = null;
        int port = -1;
        if (socket instanceof SSLSocket) {
            SSLSocket sslSocket = (SSLSocket) socket;
            host = sslSocket.getHandshakeSession() != null ? sslSocket.getHandshakeSession().getPeerHost() : null;
            port = sslSocket.getPort();
        }
        decide(chain, host, port, () -> delegate.checkServerTrusted(chain, authType, socket));
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
        String host = engine != null ? engine.getPeerHost() : null;
        int port = engine != null ? engine.getPeerPort() : -1;
        decide(chain, host, port, () -> delegate.checkServerTrusted(chain, authType, engine));
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // No host or port is known here, so only the platform check applies.
        delegate.checkServerTrusted(chain, authType);
    }

    private void decide(X509Certificate[] chain, String host, int port, PlatformCheck validate) throws CertificateException {
        CertificateException chainFailure = null;
        try {
            validate.run();
        } catch (CertificateException e) {
            chainFailure = e;
        }

        if (chainFailure == null && forceUntrusted()) {
            chainFailure = new CertificateException("treated as untrusted because " + FORCE_UNTRUSTED_MARKER + " is present");
        }

        X509Certificate server = (chain != null && chain.length > 0) ? chain[0] : null;
        String normalisedHost = host == null ? null : host.toLowerCase(Locale.ROOT);

        if (chainFailure == null) {
            // Platform-validated: trust it, and refresh a stored pin that no longer matches.
            NorvivexTls.rememberCaAuthenticatedKey(normalisedHost, server);
            if (server != null && normalisedHost != null && port > 0) {
                CertificatePin known = pins.find(normalisedHost, port);
                if (known != null && !known.matches(server)) {
                    pins.save(normalisedHost, port, CertificatePin.of(server, System.currentTimeMillis()));
                }
            }
            return;
        }

        TlsTrustFailure failure = classify(chainFailure);

        // A key that platform-validated earlier in this JVM for this host is accepted when only the
        // issuer could not be verified.
        if (failure == TlsTrustFailure.UNTRUSTED_ISSUER && NorvivexTls.isCaAuthenticatedKeyFor(normalisedHost, server)) {
            NorvivexTls.reportKeyMatchOnce(host, "server", failure);
            return;
        }

        // User exceptions disabled: the platform decision stands and the pin store is not consulted.
        if (!TlsPolicy.allowUserExceptions()) {
            LOGGER.warning(String.format(
                    "TLS: rejecting %s:%d (%s) - user exceptions are disabled by policy", host, port, failure));
            throw refused(new TlsTrustException(failure, host, port, chain, null, chainFailure));
        }

        if (server != null && normalisedHost != null) {
            CertificatePin lastSeen = port > 0 ? pins.find(normalisedHost, port) : null;

            // Explicit approvals by SPKI survive certificate replacement.
            CertificatePin approval = NorvivexTls.approvalFor(pins, normalisedHost, server);
            if (approval != null) {
                LOGGER.warning(String.format(
                        "TLS: %s:%d accepted on a user-approved key pin (%s); chain check said %s",
                        host, port, approval.getSubject(), failure));
                NorvivexTls.rememberUserApprovedKey(server);
                remember(normalisedHost, port, lastSeen, server);
                return;
            }
            if (lastSeen != null && lastSeen.matches(server) && NorvivexTls.isUserApprovedKey(server)) {
                NorvivexTls.reportKeyMatchOnce(host, "server", failure);
                remember(normalisedHost, port, lastSeen, server);
                return;
            }

            // The endpoint presents a different key than the one last seen there.
            if (lastSeen != null && !lastSeen.matches(server)) {
                throw refused(new TlsTrustException(TlsTrustFailure.PINNED_KEY_CHANGED, host, port, chain, lastSeen, chainFailure));
            }

            throw refused(new TlsTrustException(failure, host, port, chain, null, chainFailure));
        }
        throw refused(new TlsTrustException(failure, host, port, chain, null, chainFailure));
    }

    private void remember(String host, int port, CertificatePin lastSeen, X509Certificate server) {
        if (port > 0 && (lastSeen == null || !lastSeen.matches(server))) {
            pins.save(host, port, CertificatePin.of(server, System.currentTimeMillis()));
        }
    }

    /** Records a refusal (once) on its way out. */
    private static TlsTrustException refused(TlsTrustException failure) {
        NorvivexTls.reportRefusalOnce(failure);
        return failure;
    }

    /**
     * Opt-in debug switch: a file named {@code _debug.tls-untrusted} in the working directory of the
     * JVM. While it exists, every server certificate that passed the platform check is treated as
     * untrusted.
     */
    static final String FORCE_UNTRUSTED_MARKER = "_debug.tls-untrusted";
    private static volatile Boolean forcedReported;
    /** Tests only: the production marker is a file, and a JVM-wide switch would leak into other tests. */
    private static volatile boolean forceDisabledForTesting;

    static void disableForceForTesting(boolean disabled) {
        forceDisabledForTesting = disabled;
        forcedReported = null;
    }

    private static boolean forceUntrusted() {
        if (forceDisabledForTesting) {
            return false;
        }
        File found = new File(System.getProperty("user.dir", "."), FORCE_UNTRUSTED_MARKER);
        boolean present;
        try {
            present = found.exists();
        } catch (SecurityException notReadable) {
            present = false;
        }
        if (present && !Boolean.TRUE.equals(forcedReported)) {
            forcedReported = Boolean.TRUE;
            LOGGER.warning(String.format(
                    "TLS: %s found - every server certificate will be treated as untrusted. Delete the file to go back to real validation.",
                    found.getAbsolutePath()));
        }
        return present;
    }

    /** Maps the platform failure to something the UI can phrase. */
    static TlsTrustFailure classify(Throwable failure) {
        for (Throwable c = failure; c != null; c = c.getCause()) {
            if (c instanceof CertificateExpiredException) {
                return TlsTrustFailure.EXPIRED;
            }
            if (c instanceof CertificateNotYetValidException) {
                return TlsTrustFailure.NOT_YET_VALID;
            }
            if (c instanceof CertPathValidatorException) {
                CertPathValidatorException.Reason reason = ((CertPathValidatorException) c).getReason();
                if (reason == CertPathValidatorException.BasicReason.EXPIRED) {
                    return TlsTrustFailure.EXPIRED;
                }
                if (reason == CertPathValidatorException.BasicReason.NOT_YET_VALID) {
                    return TlsTrustFailure.NOT_YET_VALID;
                }
            }
            // A hostname mismatch is recognised by its message text.
            if (isHostnameComplaint(c.getMessage())) {
                return TlsTrustFailure.HOSTNAME_MISMATCH;
            }
            if (c.getCause() == c) {
                break;
            }
        }
        return TlsTrustFailure.UNTRUSTED_ISSUER;
    }

    private static boolean isHostnameComplaint(String message) {
        if (message == null) {
            return false;
        }
        String m = message.toLowerCase(Locale.ROOT);
        return m.contains("no subject alternative names")
                || m.contains("no name matching")
                || m.contains("does not match")
                || m.contains("doesn't match");
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        delegate.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
        delegate.checkClientTrusted(chain, authType, socket);
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
        delegate.checkClientTrusted(chain, authType, engine);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return delegate.getAcceptedIssuers();
    }

    private interface PlatformCheck {
        void run() throws CertificateException;
    }
}
