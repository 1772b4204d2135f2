package com.norvivex.recorder.utils;

import org.json.JSONObject;

/**
 * Turns a server entry into text that can be shown or logged.
 */
public final class ServerEntryText {

    private ServerEntryText() {}

    /**
     * The entry without its {@code user} field and with its remaining credentials
     * masked.
     */
    public static String withoutCredentials(JSONObject entry) {
        // A round-trip copy, so removing the user field leaves the caller's entry untouched.
        JSONObject shown = new JSONObject(entry.toString());
        shown.remove("user");

        // Only the top-level user field is removed. A nested one stays.
        return LogMask.text(shown.toString());
    }

}
