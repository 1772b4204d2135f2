package com.norvivex.recorder.security.tls;

import com.norvivex.recorder.Globals;
import com.norvivex.recorder.settings.TlsExceptionsSettings;

/**
 * Whether a failed server certificate may be overridden by a user exception.
 *
 * <p>The value is stored in the settings and consulted again on every handshake; changing it
 * discards cached TLS sessions so the next connection decides afresh.
 *
 * <p>Tests bypass the settings with {@link #overrideForTesting(Boolean)}.
 */
public final class TlsPolicy {
    /** Non-null only inside tests; see {@link #overrideForTesting(Boolean)}. */
    private static Boolean override;

    private TlsPolicy() {
    }

    /** True when a failed certificate may be overridden - otherwise it simply stays failed. */
    public static boolean allowUserExceptions() {
        if (override != null) {
            return override;
        }
        return resolve(Globals.SETTINGS_MANAGER.getSettings(TlsExceptionsSettings.class).getValue());
    }

    /**
     * Only a stored {@code "true"} means ON; a missing or empty value means OFF.
     */
    static boolean resolve(String stored) {
        return stored != null && !stored.isEmpty() && Boolean.parseBoolean(stored);
    }

    public static void setAllowUserExceptions(boolean allow) {
        Globals.SETTINGS_MANAGER.getSettings(TlsExceptionsSettings.class).setValue(Boolean.toString(allow));
        Globals.SETTINGS_MANAGER.save();
        // A resumed session would never present its certificate again.
        NorvivexTls.invalidateSessions();
        // Announce the next blocked failure again.
        NorvivexTls.forgetBlockReports();
    }

    /**
     * Tests only: sets the policy without touching the settings; null falls back to the settings.
     */
    public static void overrideForTesting(Boolean value) {
        override = value;
        NorvivexTls.invalidateSessions();
        NorvivexTls.forgetBlockReports();
    }
}
