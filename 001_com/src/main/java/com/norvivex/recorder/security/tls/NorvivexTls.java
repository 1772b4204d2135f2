package com.norvivex.recorder.security.tls;

import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

import org.apache.http.conn.ssl.DefaultHostnameVerifier;

/**
 * Single entry point for TLS: the shared {@link SSLContext} with its {@link PinningTrustManager},
 * the hostname verifier, and the user prompt for certificate exceptions.
 */
public final class NorvivexTls {
    private static final Logger LOGGER = Logger.getLogger(NorvivexTls.class.getName());
    private static final HostnameVerifier DEFAULT_HOSTNAME_VERIFIER = new DefaultHostnameVerifier();

    /** Asks the user about certificate exceptions. */
    public interface TlsTrustPrompt {
        /**
         * @return whether to connect anyway.
         */
        boolean confirm(TlsTrustException failure);

        /**
         * A certificate failed while user exceptions are disabled by policy. Offered once per host
         * from {@link #confirmAndPin}.
         */
        void reportBlocked(TlsTrustException blocked);
    }

    /** Null when nobody can be asked. */
    private static volatile TlsTrustPrompt prompt;

    /** SPKI hashes of keys the platform validated in this JVM. */
    private static final Set<String> caAuthenticatedKeys = ConcurrentHashMap.newKeySet();
    /** Per host, the key that last platform-validated there. */
    private static final Map<String, String> caAuthenticatedKeyByHost = new ConcurrentHashMap<>();
    /** SPKI hashes of keys accepted on a user approval in this JVM. */
    private static final Set<String> userApprovedKeys = ConcurrentHashMap.newKeySet();
    /** Host+channel pairs a key match has already been reported for - one line per session is enough. */
    private static final Set<String> reportedKeyMatches = ConcurrentHashMap.newKeySet();
    /** Host+port+failure+keys already reported as a refusal - a second connection must not add a second line. */
    private static final Set<String> reportedRefusals = ConcurrentHashMap.newKeySet();
    /** Hosts already reported as blocked - one notice per session, not one per attempt. */
    private static final Set<String> reportedBlocks = ConcurrentHashMap.newKeySet();

    /** Serialises approval writes; see {@link #recordApproval}. */
    private static final Object APPROVALS = new Object();

    private static volatile PinStore pinStore = new FilePinStore();
    private static volatile SSLContext context;
    private static volatile X509ExtendedTrustManager trustManager;
    private static volatile X509ExtendedTrustManager testDelegate;

    private NorvivexTls() {
    }

    /** Installs the UI part of the exception handling. */
    public static void setPrompt(TlsTrustPrompt trustPrompt) {
        prompt = trustPrompt;
    }

    public static PinStore pinStore() {
        return pinStore;
    }

    /** Remembers a key that the platform validated, and for which host. */
    static void rememberCaAuthenticatedKey(String host, X509Certificate certificate) {
        if (certificate != null) {
            String key = CertificatePin.spkiSha256(certificate);
            caAuthenticatedKeys.add(key);
            if (host != null) {
                caAuthenticatedKeyByHost.put(host, key);
            }
        }
    }

    /** Remembers a key that was accepted on a user approval. */
    static void rememberUserApprovedKey(X509Certificate certificate) {
        if (certificate != null) {
            userApprovedKeys.add(CertificatePin.spkiSha256(certificate));
        }
    }

    /** True when this exact certificate key was platform-validated earlier in this JVM. */
    static boolean isCaAuthenticatedKey(X509Certificate certificate) {
        return certificate != null && caAuthenticatedKeys.contains(CertificatePin.spkiSha256(certificate));
    }

    /** True when this exact certificate key was the last to platform-validate for this host. */
    static boolean isCaAuthenticatedKeyFor(String host, X509Certificate certificate) {
        return certificate != null && host != null
                && CertificatePin.spkiSha256(certificate).equals(caAuthenticatedKeyByHost.get(host));
    }

    /** True when this exact certificate key was accepted on a user approval earlier. */
    static boolean isUserApprovedKey(X509Certificate certificate) {
        return certificate != null && userApprovedKeys.contains(CertificatePin.spkiSha256(certificate));
    }

    /**
     * Returns a user-approved SPKI pin for the host that matches the presented certificate. Unlike an
     * exact certificate pin, this survives certificate-only changes such as a new serial or expiry.
     */
    static CertificatePin approvalFor(PinStore store, String host, X509Certificate certificate) {
        if (host == null || certificate == null) {
            return null;
        }
        String spki = CertificatePin.spkiSha256(certificate);
        for (CertificatePin approval : store.approved(host.toLowerCase(Locale.ROOT))) {
            if (spki.equals(approval.getSpki())) {
                return approval;
            }
        }
        return null;
    }

    /**
     * Remembers a user acceptance per SPKI and replaces the previously approved SPKI given as
     * {@code replaced}. When that replaced key differs from the new one, it is dropped from the
     * approved keys and cached sessions are invalidated.
     */
    static void recordApproval(String host, int port, X509Certificate certificate, CertificatePin replaced) {
        String normalisedHost = host.toLowerCase(Locale.ROOT);
        CertificatePin approval = CertificatePin.of(certificate, System.currentTimeMillis());
        String replacedSpki = replaced == null ? null : replaced.getSpki();
        synchronized (APPROVALS) {
            List<CertificatePin> keys = new ArrayList<>(pinStore.approved(normalisedHost));
            keys.removeIf(k -> k.getSpki().equals(approval.getSpki()) || k.getSpki().equals(replacedSpki));
            keys.add(approval);
            pinStore.saveApproved(normalisedHost, keys);
            if (port > 0) {
                pinStore.save(normalisedHost, port, approval);
            }
        }
        if (replacedSpki != null && !replacedSpki.equals(approval.getSpki())) {
            userApprovedKeys.remove(replacedSpki);
            invalidateSessions();
        }
    }

    /**
     * Clears the once-per-session block notices, so that the next failure is announced again.
     */
    public static void forgetBlockReports() {
        reportedBlocks.clear();
    }

    /**
     * Throws away every cached client session, so the next connection has to perform a full
     * handshake - and with it a full decision about the certificate.
     */
    public static void invalidateSessions() {
        SSLContext local = context;
        if (local == null) {
            return;
        }
        SSLSessionContext sessions = local.getClientSessionContext();
        Enumeration<byte[]> ids = sessions.getIds();
        int dropped = 0;
        while (ids.hasMoreElements()) {
            SSLSession session = sessions.getSession(ids.nextElement());
            if (session != null) {
                session.invalidate();
                dropped++;
            }
        }
        if (dropped > 0) {
            LOGGER.warning(String.format(
                    "TLS: dropped %d cached session(s) so the trust decision is taken again", dropped));
        }
    }

    /** A failure was overridden by an already known key; log once per endpoint. */
    static void reportKeyMatchOnce(String host, String channel, TlsTrustFailure failure) {
        if (host != null && reportedKeyMatches.add(host + "|" + channel)) {
            LOGGER.warning(String.format("TLS: %s at %s did not validate (%s), "
                    + "but presents the key of a server already authenticated in this session - accepted",
                    channel, host, failure));
        }
    }

    /** Logs one refusal with the certificates involved, once per host, port, failure and keys. */
    static void reportRefusalOnce(TlsTrustException refusal) {
        X509Certificate server = refusal.getServerCertificate();
        CertificatePin stored = refusal.getStoredPin();
        String key = refusal.getHost() + "|" + refusal.getPort() + "|" + refusal.getFailure() + "|"
                + (server == null ? "-" : CertificatePin.spkiSha256(server)) + "|"
                + (stored == null ? "-" : stored.getSpki());
        if (!reportedRefusals.add(key)) {
            return;
        }
        String pinned = stored == null ? ""
                : String.format("; pinned: subject=%s, SPKI=%s, accepted %s",
                stored.getSubject(), stored.getSpki(), Instant.ofEpochMilli(stored.getAcceptedAt()));
        LOGGER.warning(String.format("TLS: refused %s:%d (%s) - presented %s%s",
                refusal.getHost(), refusal.getPort(), refusal.getFailure(), describeChain(refusal.getChain()), pinned));
    }

    /** All certificates the server presented, fingerprinted rather than dumped in full. */
    private static String describeChain(X509Certificate[] chain) {
        if (chain == null || chain.length == 0) {
            return "no certificate";
        }
        StringBuilder presented = new StringBuilder();
        for (int i = 0; i < chain.length; i++) {
            X509Certificate c = chain[i];
            if (i > 0) {
                presented.append("; ");
            }
            presented.append('[').append(i).append("] subject=").append(c.getSubjectX500Principal().getName())
                    .append(", issuer=").append(c.getIssuerX500Principal().getName())
                    .append(", SPKI=").append(CertificatePin.spkiSha256(c))
                    .append(", sha256=").append(CertificatePin.certificateFingerprint(c))
                    .append(", valid ").append(c.getNotBefore().toInstant()).append(" .. ").append(c.getNotAfter().toInstant());
        }
        return presented.toString();
    }

    /** @return the shared context, built on first use. */
    public static SSLContext context() {
        SSLContext local = context;
        if (local == null) {
            synchronized (NorvivexTls.class) {
                local = context;
                if (local == null) {
                    local = build();
                    context = local;
                }
            }
        }
        return local;
    }

    /** @return the active trust manager, building the context on first use. */
    public static X509ExtendedTrustManager trustManager() {
        context();
        return trustManager;
    }

    private static SSLContext build() {
        try {
            SSLContext ctx = SSLContext.getInstance("TLS");
            X509ExtendedTrustManager delegate = testDelegate;
            PinningTrustManager trust = delegate == null
                    ? new PinningTrustManager(pinStore)
                    : new PinningTrustManager(delegate, pinStore);
            // No key managers: the client presents no certificate of its own.
            ctx.init(null, new TrustManager[]{trust}, new SecureRandom());
            trustManager = trust;
            return ctx;
        } catch (Exception e) {
            throw new IllegalStateException("cannot build the TLS context", e);
        }
    }

    /**
     * @return a hostname verifier that runs Apache's default check first and, when that fails,
     * accepts a key that was platform-validated or user-approved.
     */
    public static HostnameVerifier hostnameVerifier() {
        return (hostname, session) -> {
            if (DEFAULT_HOSTNAME_VERIFIER.verify(hostname, session)) {
                return true;
            }
            X509Certificate peer;
            try {
                Certificate[] chain = session.getPeerCertificates();
                peer = chain.length > 0 && chain[0] instanceof X509Certificate
                        ? (X509Certificate) chain[0] : null;
            } catch (SSLPeerUnverifiedException e) {
                return false;
            }
            if (peer == null) {
                return false;
            }
            if (isCaAuthenticatedKey(peer)) {
                reportKeyMatchOnce(hostname, "HTTP endpoint", TlsTrustFailure.HOSTNAME_MISMATCH);
                return true;
            }
            if (!TlsPolicy.allowUserExceptions()) {
                return false;
            }
            // An approval bound to this host overrides the name mismatch.
            if (approvalFor(pinStore, hostname, peer) != null) {
                LOGGER.warning(String.format(
                        "TLS: name mismatch for %s overridden by a user-approved key pin", hostname));
                return true;
            }
            if (isUserApprovedKey(peer)) {
                reportKeyMatchOnce(hostname, "HTTP endpoint", TlsTrustFailure.HOSTNAME_MISMATCH);
                return true;
            }
            return false;
        };
    }

    /**
     * Turns a caught {@link TlsTrustException} into a user decision.
     *
     * <ol>
     *   <li>With user exceptions disabled by policy, nothing is offered; once per host the prompt's
     *       {@link TlsTrustPrompt#reportBlocked} is called.</li>
     *   <li>Without a host, a prompt or a certificate, nobody is asked.</li>
     *   <li>Otherwise the user is asked; on yes the approval is recorded, replacing the stored pin
     *       for a changed key.</li>
     * </ol>
     *
     * @return true when the connection should be attempted again.
     */
    public static boolean confirmAndPin(TlsTrustException failure) {
        if (!TlsPolicy.allowUserExceptions()) {
            LOGGER.warning(String.format(
                    "TLS: not offering an exception for %s:%d (%s) - disabled by policy",
                    failure.getHost(), failure.getPort(), failure.getFailure()));
            // At most once per session and host.
            TlsTrustPrompt blocked = prompt;
            if (blocked != null && reportedBlocks.add(String.valueOf(failure.getHost()))) {
                blocked.reportBlocked(failure);
            }
            return false;
        }
        if (failure.getHost() == null) {
            // A connection without a host has nothing to pin the exception to.
            LOGGER.warning(String.format(
                    "TLS: rejected (%s) on a connection with no host - not asking", failure.getFailure()));
            return false;
        }
        TlsTrustPrompt local = prompt;
        X509Certificate certificate = failure.getServerCertificate();
        if (local == null || certificate == null) {
            LOGGER.warning(String.format("TLS: %s:%d rejected (%s) and there is no one to ask",
                    failure.getHost(), failure.getPort(), failure.getFailure()));
            return false;
        }
        if (!local.confirm(failure)) {
            return false;
        }
        recordApproval(
                failure.getHost(),
                failure.getPort(),
                certificate,
                failure.getFailure() == TlsTrustFailure.PINNED_KEY_CHANGED
                        ? failure.getStoredPin()
                        : null);
        return true;
    }

    /**
     * Test seam: a replacement pin store and chain validation delegate, and a fresh context.
     */
    static synchronized void resetForTesting(PinStore store, X509ExtendedTrustManager delegate) {
        pinStore = store == null ? new FilePinStore() : store;
        testDelegate = delegate;
        context = null;
        prompt = null;
        caAuthenticatedKeys.clear();
        caAuthenticatedKeyByHost.clear();
        userApprovedKeys.clear();
        reportedKeyMatches.clear();
        reportedRefusals.clear();
        reportedBlocks.clear();
        PinningTrustManager.disableForceForTesting(true);
    }
}
