package com.norvivex.recorder.security.tls;

/**
 * Why a TLS certificate was rejected.
 */
public enum TlsTrustFailure {
    /** Not signed by anything this client trusts. */
    UNTRUSTED_ISSUER,

    /** The certificate's validity period has ended. */
    EXPIRED,

    /** The certificate's validity period has not begun yet. */
    NOT_YET_VALID,

    /** The certificate does not cover the host we connected to. */
    HOSTNAME_MISMATCH,

    /**
     * The key for this endpoint differs from the one last seen there. Never pinned silently.
     */
    PINNED_KEY_CHANGED
}
