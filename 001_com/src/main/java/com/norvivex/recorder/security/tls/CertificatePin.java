package com.norvivex.recorder.security.tls;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Base64;

/**
 * A pinned TLS certificate: the stored SPKI hash is what is matched,
 * the remaining fields make the pin file hand-readable.
 */
public class CertificatePin {

    /**
     * Only spki takes part in matching. The other fields are informational.
     */
    private String spki;
    private String subject;
    private String issuer;
    private long notAfter;
    private long acceptedAt;

    public CertificatePin(
            String spki,
            String subject,
            String issuer,
            long notAfter,
            long acceptedAt) {
        this.spki = spki;
        this.subject = subject;
        this.issuer = issuer;
        this.notAfter = notAfter;
        this.acceptedAt = acceptedAt;
    }

    /** Pins the certificate the user is about to approve. */
    public static CertificatePin of(X509Certificate certificate, long acceptedAt) {
        // Names use the default RFC 2253 form of X500Principal. notAfter is in epoch milliseconds.
        return new CertificatePin(
                spkiSha256(certificate),
                certificate.getSubjectX500Principal().getName(),
                certificate.getIssuerX500Principal().getName(),
                certificate.getNotAfter().getTime(),
                acceptedAt);
    }

    /**
     * The Base64 SHA-256 of the certificate's public key - stable across
     * renewals that reuse the key.
     */
    public static String spkiSha256(X509Certificate certificate) {
        try {
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            // Hashes the encoded public key (its SubjectPublicKeyInfo), so 32 digest bytes give a
            // 44-character Base64 string.
            return Base64.getEncoder().encodeToString(
                    sha256.digest(certificate.getPublicKey().getEncoded()));
        } catch (NoSuchAlgorithmException e) {
            // Every spec-compliant JRE ships SHA-256.
            throw new IllegalStateException("SHA-256 missing from the JRE", e);
        }
    }

    /** Colon-separated hex SHA-256 of the whole certificate. */
    public static String certificateFingerprint(X509Certificate certificate) {
        try {
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            byte[] digest = sha256.digest(certificate.getEncoded());
            // Three characters per byte: two hex digits and a separator. No colon leads, so 32
            // bytes give 95 characters.
            StringBuilder hex = new StringBuilder(digest.length * 3);
            for (byte b : digest) {
                if (hex.length() > 0) {
                    hex.append(':');
                }
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | CertificateEncodingException e) {
            // A failure yields a placeholder text rather than an exception.
            return "<unavailable>";
        }
    }

    /** @return true when the candidate certificate carries the pinned public key */
    public boolean matches(X509Certificate certificate) {
        // A pin without spki never matches. The candidate's hash is computed afresh on each call.
        return spki != null && spki.equals(spkiSha256(certificate));
    }

    public String getSpki() {
        return spki;
    }

    public String getSubject() {
        return subject;
    }

    public String getIssuer() {
        return issuer;
    }

    public long getNotAfter() {
        return notAfter;
    }

    public long getAcceptedAt() {
        return acceptedAt;
    }
}
