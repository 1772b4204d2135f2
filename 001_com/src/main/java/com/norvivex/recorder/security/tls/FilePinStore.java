/*
 * Keeps certificate pins for host:port endpoints and per-host lists of approved certificates in
 * two in-memory maps, backed by one JSON file with an endpoints object and an approved object.
 * Every public method is synchronized and first calls load, which fills both maps from the file
 * only once. save and saveApproved always rewrite the whole file from the maps through write,
 * while remove rewrites only when a pin was actually removed. Host names are lower-cased before
 * use as keys, so lookups ignore the case of the host.
 */
package com.norvivex.recorder.security.tls;

import com.norvivex.recorder.utils.AtomicFiles;
import com.norvivex.recorder.utils.JsonFiles;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stores pins in one JSON file, by default TlsPins.json in the working directory.
 */
public final class FilePinStore implements PinStore {

    private static final Logger LOGGER = Logger.getLogger(FilePinStore.class.getName());

    /**
     * This is the default file name, which the no-argument constructor resolves against the
     * working directory.
     */
    static final String FILE_NAME = "TlsPins.json";

    private static final String ENDPOINTS = "endpoints";
    private static final String APPROVED = "approved";

    private final Path path;

    /** Null until the first access. */
    private Map<String, CertificatePin> endpoints;
    /**
     * Approved lists are keyed by lower-cased host, and load creates and resets this map together
     * with endpoints.
     */
    private Map<String, List<CertificatePin>> approved;

    public FilePinStore() {
        this(Paths.get(FILE_NAME));
    }

    public FilePinStore(Path path) {
        this.path = path;
    }

    /**
     * For host Example.com and port 443 the key is example.com:443, so only the host part ignores
     * case.
     */
    private static String key(String host, int port) {
        return host.toLowerCase(Locale.ROOT) + ":" + port;
    }

    private static String normalised(String host) {
        return host.toLowerCase(Locale.ROOT);
    }

    @Override
    public synchronized CertificatePin find(String host, int port) {
        load();
        return endpoints.get(key(host, port));
    }

    @Override
    public synchronized void save(String host, int port, CertificatePin pin) {
        load();
        endpoints.put(key(host, port), pin);
        write();
    }

    @Override
    public synchronized void remove(String host, int port) {
        load();
        // The file is rewritten only when a pin was present for the key.
        if (endpoints.remove(key(host, port)) != null) {
            write();
        }
    }

    @Override
    public synchronized List<CertificatePin> approved(String host) {
        load();
        List<CertificatePin> keys = approved.get(normalised(host));
        // A copy is returned, so callers can change the list without touching the store, and an
        // unknown host gives an empty list.
        return keys == null ? new ArrayList<>() : new ArrayList<>(keys);
    }

    @Override
    public synchronized void saveApproved(String host, List<CertificatePin> keys) {
        load();
        // An empty list deletes the host's entry instead of storing it, matching load, which never
        // keeps empty lists. The copy keeps later changes to the caller's list out of the store.
        if (keys.isEmpty()) {
            approved.remove(normalised(host));
        } else {
            approved.put(normalised(host), new ArrayList<>(keys));
        }
        write();
    }

    /**
     * Loads lazily and once. A missing file means nothing was approved yet; an
     * unreadable one also means nothing is approved (the next write replaces
     * it), but the failure is logged loudly.
     */
    private void load() {
        // A non-null endpoints map marks a finished load. Both maps are created before reading, so
        // they are usable even when the file is missing, blank or broken.
        if (endpoints != null) {
            return;
        }
        endpoints = new LinkedHashMap<>();
        approved = new LinkedHashMap<>();
        if (!Files.exists(path)) {
            return;
        }
        try {
            String text = new String(Files.readAllBytes(path), Charset.forName("UTF-8"));
            if (text.trim().isEmpty()) {
                return;
            }
            JSONObject root = JsonFiles.parseAndDropTail(path, text, Charset.forName("UTF-8"));
            // Keys read from the file are used as written and are not lower-cased again.
            JSONObject endpointRows = root.optJSONObject(ENDPOINTS);
            if (endpointRows != null) {
                for (String endpoint : endpointRows.keySet()) {
                    // Rows that are not objects or that lack spki come back null from pinOf and
                    // are skipped.
                    CertificatePin pin = pinOf(endpointRows.optJSONObject(endpoint));
                    if (pin != null) {
                        endpoints.put(endpoint, pin);
                    }
                }
            }
            JSONObject approvedRows = root.optJSONObject(APPROVED);
            if (approvedRows != null) {
                for (String host : approvedRows.keySet()) {
                    JSONArray rows = approvedRows.optJSONArray(host);
                    List<CertificatePin> keys = new ArrayList<>();
                    // A host whose value is not an array yields no pins and is then dropped by the
                    // emptiness check below.
                    for (int i = 0; rows != null && i < rows.length(); i++) {
                        CertificatePin pin = pinOf(rows.optJSONObject(i));
                        if (pin != null) {
                            keys.add(pin);
                        }
                    }
                    if (!keys.isEmpty()) {
                        approved.put(host, keys);
                    }
                }
            }
        } catch (IOException | RuntimeException unreadable) {
            LOGGER.severe(String.format(
                    "TLS: %s cannot be read, so no server is approved: %s",
                    path, unreadable));
            // Fresh maps discard whatever was filled before the failure, so a half-read file never
            // counts as approved.
            endpoints = new LinkedHashMap<>();
            approved = new LinkedHashMap<>();
        }
    }

    /** Writes all pins to the file atomically. */
    private void write() {
        // The whole document is rebuilt from both maps on every call, so pins dropped from memory
        // also disappear from the file.
        JSONObject endpointRows = new JSONObject();
        endpoints.forEach((endpoint, pin) -> endpointRows.put(endpoint, rowOf(pin)));
        JSONObject approvedRows = new JSONObject();
        approved.forEach((host, keys) -> {
            JSONArray rows = new JSONArray();
            keys.forEach(pin -> rows.put(rowOf(pin)));
            approvedRows.put(host, rows);
        });
        JSONObject root = new JSONObject()
                .put(ENDPOINTS, endpointRows)
                .put(APPROVED, approvedRows);
        try {
            AtomicFiles.writeString(path, root.toString(), Charset.forName("UTF-8"));
        } catch (IOException failure) {
            // The session keeps the approval; the next change rewrites the file.
            LOGGER.severe(String.format(
                    "TLS: %s cannot be written, the approval holds until the client is closed: %s",
                    path, failure));
        }
    }

    /**
     * These field names must match the ones pinOf reads back.
     */
    private static JSONObject rowOf(CertificatePin pin) {
        return new JSONObject()
                .put("spki", pin.getSpki())
                .put("subject", pin.getSubject())
                .put("issuer", pin.getIssuer())
                .put("notAfter", pin.getNotAfter())
                .put("acceptedAt", pin.getAcceptedAt());
    }

    /**
     * spki is required, a missing subject or issuer becomes an empty string, and a missing time
     * becomes 0.
     */
    private static CertificatePin pinOf(JSONObject row) {
        if (row == null || !row.has("spki")) {
            return null;
        }
        return new CertificatePin(
                row.getString("spki"),
                row.optString("subject", ""),
                row.optString("issuer", ""),
                row.optLong("notAfter"),
                row.optLong("acceptedAt"));
    }
}
