package com.norvivex.recorder.security;

import com.sun.jna.platform.win32.Crypt32Util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;

/**
 * Keeps the API keys at rest out of sight: on Windows every key is sealed
 * with DPAPI under the current user before it is written to disk, and is
 * readable again on the same user account on the same machine only.
 */
public final class KeyProtection {

    /**
     * Static helpers only, so it is never instantiated.
     */
    private KeyProtection() {
    }

    /** Marks encrypted keys in the settings file; plain keys never carry it. */
    public static final String PREFIX = "dpapi:";

    /** Raised when a stored key cannot be decrypted by the current user. */
    public static final class UnreadableException extends Exception {

        private static final long serialVersionUID = 1L;

        UnreadableException(Throwable cause) {
            super("the stored key cannot be decrypted by this Windows user on this machine", cause);
        }
    }

    /** The encrypt/decrypt pair a facility provides; swappable in tests. */
    public interface Facility {

        byte[] protect(byte[] plain);

        byte[] unprotect(byte[] encrypted);
    }

    /** DPAPI through JNA - available on Windows only. */
    private static final class Dpapi implements Facility {

        @Override
        public byte[] protect(byte[] plain) {
            return Crypt32Util.cryptProtectData(plain);
        }

        @Override
        public byte[] unprotect(byte[] encrypted) {
            return Crypt32Util.cryptUnprotectData(encrypted);
        }
    }

    /**
     * Chosen once from os.name, where an absent value counts as not Windows. Null leaves every key
     * plain. It is volatile so a swap by useForTesting is seen by all threads.
     */
    private static volatile Facility facility =
            System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows")
                    ? new Dpapi() : null;

    /** True when keys can be encrypted at all (Windows hosts). */
    public static boolean available() {
        return facility != null;
    }

    /** @return true when the stored value carries the protection marker */
    public static boolean isProtected(String stored) {
        return stored != null && stored.startsWith(PREFIX);
    }

    /**
     * Encrypts a key for storage; values that are empty, already protected,
     * or not protectable on this system come back unchanged.
     */
    public static String protect(String key) {
        // Read once so a concurrent swap cannot change the facility between the null check and the
        // call.
        Facility local = facility;
        // An already protected value is returned as is, so it is never wrapped twice.
        if (local == null || key == null || key.isEmpty() || isProtected(key)) {
            return key;
        }
        byte[] encrypted = local.protect(key.getBytes(StandardCharsets.UTF_8));
        // The stored form is PREFIX followed by the Base64 of the encrypted UTF-8 bytes of the
        // key.
        return PREFIX + Base64.getEncoder().encodeToString(encrypted);
    }

    /** Decrypts a stored key; unprotected values come back unchanged. */
    public static String unprotect(String stored) throws UnreadableException {
        // Plain values pass through, so a settings file may mix plain and protected keys.
        if (!isProtected(stored)) {
            return stored;
        }
        Facility local = facility;
        if (local == null) {
            // A protected value, but no facility to decrypt it on this system.
            throw new UnreadableException(new UnsupportedOperationException("no key protection on this system"));
        }
        try {
            byte[] encrypted = Base64.getDecoder().decode(stored.substring(PREFIX.length()));
            return new String(local.unprotect(encrypted), StandardCharsets.UTF_8);
        } catch (RuntimeException failure) {
            throw new UnreadableException(failure);
        }
    }

    /** Test seam only - swaps the facility so the round trip works anywhere. */
    public static Facility useForTesting(Facility replacement) {
        // Returns the previous facility so a test can restore it.
        Facility before = facility;
        facility = replacement;
        return before;
    }
}
