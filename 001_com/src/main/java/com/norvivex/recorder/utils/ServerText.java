package com.norvivex.recorder.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns a name or alias from the recorder server into text for display.
 *
 * Literal unicode escapes in the text are decoded into the characters they
 * stand for.
 */
public final class ServerText {

    /**
     * A backslash-u escape with four hex digits that is not preceded by another backslash.
     */
    private static final Pattern UNICODE_ESCAPE = Pattern.compile("(?<!\\\\)\\\\u([0-9a-fA-F]{4})");

    private ServerText() {}

    /**
     * Replaces the unicode escapes with the code units they stand for.
     */
    public static String decode(String value) {
        // Quick exit when the text holds no backslash-u at all.
        if (value == null || value.indexOf("\\u") < 0) {
            return value;
        }
        Matcher matcher = UNICODE_ESCAPE.matcher(value);
        // Each escape becomes one UTF-16 code unit, so a pair of surrogate escapes rebuilds one
        // character. quoteReplacement stops a decoded "$" or backslash from being read as a group
        // reference.
        return matcher.replaceAll(escape -> Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(escape.group(1), 16))));
    }

}
