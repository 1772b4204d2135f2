/*
 * Tests for FilePinStore, which keeps per-endpoint certificate pins and per-host approved lists in
 * a JSON file. Each test writes through one store and reads through a new instance on the same
 * path, so only what reached the file counts. Hosts are compared without case, endpoint pins are
 * keyed by host and port, rows without an SPKI are dropped, and an unreadable file yields no pins
 * until the next save rewrites it.
 */
package com.norvivex.recorder.security.tls;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The pins file TlsPins.json that the trust decision reads.
 */
class FilePinStoreTest {

    @TempDir
    Path dir;

    /**
     * Only the SPKI varies; the last value is what getAcceptedAt returns later.
     */
    private static CertificatePin pin(String spki) {
        return new CertificatePin(spki, "CN=a", "CN=b", 10L, 20L);
    }

    @Test
    void pinsSurviveARestartAndHostsIgnoreCase() {
        Path file = dir.resolve("TlsPins.json");
        FilePinStore store = new FilePinStore(file);
        store.save("Recorder.Local", 8082, pin("AAA"));
        store.saveApproved("Recorder.Local", List.of(pin("BBB")));

        // A new instance has only the file to go on.
        FilePinStore reread = new FilePinStore(file);
        assertEquals("AAA", reread.find("recorder.local", 8082).getSpki());
        assertNull(reread.find("recorder.local", 4000), "pins are per port");
        assertEquals("BBB", reread.approved("RECORDER.local").get(0).getSpki());
        assertEquals(20L, reread.approved("recorder.local").get(0).getAcceptedAt());

        // An empty approved list and a removal leave nothing for the next reader.
        reread.saveApproved("recorder.local", List.of());
        reread.remove("recorder.local", 8082);
        FilePinStore emptied = new FilePinStore(file);
        assertNull(emptied.find("recorder.local", 8082));
        assertTrue(emptied.approved("recorder.local").isEmpty());
    }

    @Test
    void rowsWithoutSpkiAreSkippedAndContentAfterTheObjectIsDropped() throws Exception {
        Path file = dir.resolve("TlsPins.json");
        // The file holds a valid row for h:1, a row for h:2 and an approved entry both lacking
        // spki, and trailing text after the object.
        Files.writeString(file, "{\"endpoints\":{\"h:1\":{\"spki\":\"AAA\"},\"h:2\":{\"subject\":\"x\"}},"
                + "\"approved\":{\"h\":[{\"issuer\":\"y\"}]}}\ngarbage", StandardCharsets.UTF_8);

        FilePinStore store = new FilePinStore(file);

        assertEquals("AAA", store.find("h", 1).getSpki());
        // A missing subject reads as an empty string, not null.
        assertEquals("", store.find("h", 1).getSubject());
        assertNull(store.find("h", 2));
        assertTrue(store.approved("h").isEmpty());
        // After loading, the file no longer holds the trailing text and parses as one JSON object.
        assertFalse(Files.readString(file).contains("garbage"));
        new JSONObject(Files.readString(file));
    }

    @Test
    void anUnreadableFileApprovesNothingAndIsReplacedOnTheNextSave() throws Exception {
        Path file = dir.resolve("TlsPins.json");
        // A truncated object cannot be parsed, so the store starts with no pins.
        Files.writeString(file, "{\"endpoints\":", StandardCharsets.UTF_8);

        FilePinStore store = new FilePinStore(file);
        assertNull(store.find("h", 1));

        // The save writes a file that a new instance can read.
        store.save("h", 1, pin("CCC"));
        assertEquals("CCC", new FilePinStore(file).find("h", 1).getSpki());
    }
}
