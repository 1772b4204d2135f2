package com.norvivex.recorder.security.tls;

import java.util.List;

/**
 * Persistence for certificate pins.
 */
public interface PinStore {

    /** The pin for an endpoint, or null when none is stored. */
    CertificatePin find(String host, int port);

    /** Pins the certificate's public key for an endpoint, replacing any pin. */
    void save(String host, int port, CertificatePin pin);

    /** Forgets an endpoint's pin. */
    void remove(String host, int port);

    /** Every certificate the user has approved for a host. */
    List<CertificatePin> approved(String host);

    /** Replaces a host's approved list. */
    void saveApproved(String host, List<CertificatePin> keys);
}
