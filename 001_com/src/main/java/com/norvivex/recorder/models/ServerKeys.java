package com.norvivex.recorder.models;

import com.norvivex.recorder.security.KeyProtection;

import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Connection key handling for the server list file. The key is stored
 * wrapped by {@link KeyProtection} when protection is available, in clear
 * otherwise.
 */
final class ServerKeys {

    private static final Logger LOGGER = Logger.getLogger(ServerKeys.class.getName());

    private ServerKeys() {
    }

    /**
     * Write the key wrapped for this machine.
     */
    static void write(JSONObject server, String field, String key) {
        server.put(field, KeyProtection.protect(key));
    }

    /**
     * Read a server entry's key. A key that this user cannot decrypt is left
     * empty and logged, so the user knows which key to enter again.
     */
    static String read(JSONObject server, String field, String name) {
        // A missing field is read as the empty string.
        String stored = server.has(field) ? server.optString(field, "") : "";
        try {
            return KeyProtection.unprotect(stored);
        } catch (KeyProtection.UnreadableException unreadable) {
            LOGGER.severe(String.format(
                    "The key of server %s in the file of the servers cannot be decrypted by this Windows user on this machine: it has to be entered again. %s",
                    name, unreadable.getCause()));
            // Loading goes on with an empty key. wantsProtecting returns false for such a file, so
            // the stored key is not overwritten by this empty one.
            return "";
        }
    }

    /**
     * True when the file should be written back: when protection is
     * available and the file still holds clear keys. False in every other
     * case - protection unavailable, no keys, protected keys only, or a
     * protected key that this user cannot decrypt, so the file is never
     * overwritten because of it.
     */
    static boolean wantsProtecting(JSONObject root, String serversField, String keyField) {
        if (!KeyProtection.available()) {
            return false;
        }
        JSONArray servers = root.optJSONArray(serversField);
        boolean clear = false;
        // A missing servers array and entries that aren't objects add no clear key, so they never
        // cause a rewrite on their own.
        for (int i = 0; servers != null && i < servers.length(); i++) {
            JSONObject server = servers.optJSONObject(i);
            if (server == null) {
                continue;
            }
            String stored = server.optString(keyField, "");
            if (KeyProtection.isProtected(stored)) {
                try {
                    // This is a trial decryption. A single unreadable key blocks the whole
                    // rewrite, because writing back would replace that key with the empty one read
                    // returns.
                    KeyProtection.unprotect(stored);
                } catch (KeyProtection.UnreadableException unreadable) {
                    return false;
                }
                continue;
            }
            if (!stored.isEmpty()) {
                clear = true;
            }
        }
        return clear;
    }
}
