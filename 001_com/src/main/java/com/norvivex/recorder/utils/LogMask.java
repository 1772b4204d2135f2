package com.norvivex.recorder.utils;

import java.util.regex.Pattern;

/**
 * Removes secrets from text that goes to a log or a notification.
 *
 * The text keeps everything else, only the secret value is replaced by a mask.
 */
public final class LogMask {

    /**
     * The patterns keep their captured prefixes, so only the value itself is replaced by this.
     */
    private static final String MASK = "***";

    /** A {@code key} URL parameter. */
    private static final Pattern KEY_PARAMETER = Pattern.compile("([?&]key=)[^&\\s,\"'}\\])]*");

    /** An {@code Authorization} header, or any echo of a bearer token. */
    private static final Pattern BEARER_TOKEN = Pattern.compile("(?i)(\\bBearer\\s+)[A-Za-z0-9._~+/=-]+");

    /** A password, token or key string value inside a JSON object. */
    private static final Pattern JSON_SECRET = Pattern.compile("(?s)(\"(?:password|token|key)\"\\s*:\\s*\")(?:[^\"\\\\]++|\\\\.?)*+(\"|\\z)");

    private LogMask() {}

    /** The text with its credentials masked. */
    public static String text(String text) {
        // Null and empty text are returned unchanged.
        if (text == null || text.isEmpty()) {
            return text;
        }

        // The value ends at &, whitespace, a comma, a quote, a closing brace or bracket. For
        // example, "?key=abc&x=1" becomes "?key=***&x=1".
        String masked = KEY_PARAMETER.matcher(text).replaceAll("$1" + MASK);
        // Matched case-insensitively. For example, "bearer abc.def" becomes "bearer ***".
        masked = BEARER_TOKEN.matcher(masked).replaceAll("$1" + MASK);
        // $2 restores the closing quote, or nothing when the text ends inside the string. Only the
        // exact names password, token and key are masked, and only string values.
        masked = JSON_SECRET.matcher(masked).replaceAll("$1" + MASK + "$2");

        return masked;
    }

}
