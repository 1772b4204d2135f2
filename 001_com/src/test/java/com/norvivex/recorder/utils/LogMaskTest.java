/*
 * Tests for LogMask.text and ServerEntryText.withoutCredentials, which hide secrets in text and
 * server entries before they are shown. Values of keys, bearer tokens and JSON secret fields
 * become *** while everything around them stays as it was.
 */
package com.norvivex.recorder.utils;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Secrets never reach logs or notices.
 */
class LogMaskTest {

    @Test
    void keysTokensAndJsonSecretsAreMaskedAndTheRestKept() {
        // Only the key value is masked, percent-encoded characters included; the parameters before
        // and after it are kept.
        assertEquals("https://h:8082/users.json?server_id=1&key=***&x=1",
                LogMask.text("https://h:8082/users.json?server_id=1&key=s3cr%3Dt&x=1"));
        // The scheme word keeps its case; only the token after it is masked.
        assertEquals("Authorization: bearer ***", LogMask.text("Authorization: bearer abc.def-1"));
        // The escaped quote inside the password does not end the masked value early.
        assertEquals("{\"id\":1,\"password\":\"***\",\"token\":\"***\"}",
                LogMask.text("{\"id\":1,\"password\":\"p\\\"w\",\"token\":\"t\"}"));
        // An unterminated value is masked to the end of the text, with no closing quote added.
        assertEquals("{\"key\":\"***", LogMask.text("{\"key\":\"cut off"));
        assertNull(LogMask.text(null));
    }

    @Test
    void aServerEntryIsShownWithoutItsUserAndWithItsKeyMasked() {
        JSONObject entry = new JSONObject("{\"host\":\"127.0.0.1\",\"key\":\"K\",\"user\":{\"login\":\"l\",\"password\":\"p\"}}");

        // The user object is dropped and the key masked, while the entry passed in keeps its user.
        String shown = ServerEntryText.withoutCredentials(entry);

        assertEquals(new JSONObject("{\"host\":\"127.0.0.1\",\"key\":\"***\"}").similar(new JSONObject(shown)), true, shown);
        assertTrue(entry.has("user"), "the caller's entry is untouched");
    }
}
