// Stand-in for the gate ("microservices pool") HTTPS API: sessions (login and token), GPS
// positions, emergency GPS, journal, maptool config, call converter and message attachments.
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;
import java.util.stream.Collectors;

final class GateApi {
    private static final Logger LOGGER = Logger.getLogger(GateApi.class.getName());

    private final Store store;
    private final Records records;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private volatile boolean storeGps;

    GateApi(Store store, Records records) {
        this.store = store;
        this.records = records;
        this.storeGps = store.data.get("maptool_store_gps").getAsBoolean();
    }

    void answer(Req r) throws Exception {
        String path = String.join("/", r.path);
        if (path.equals("api/sessions") && r.ex.getRequestMethod().equals("POST")) {
            login(r, new String(r.ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            return;
        }
        String auth = r.header("Authorization");
        if (auth == null || !auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7))) {
            r.status(401);
            return;
        }
        if (path.equals("api/sessions") && r.ex.getRequestMethod().equals("DELETE")) {
            tokens.remove(auth.substring(7));
            r.status(200);
        } else {
            answer(r, path);
        }
    }

    /** The gate user's id, server id and password: plain for server version 5.4, else its SHA-1 hex. */
    private void login(Req r, String body) throws IOException, NoSuchAlgorithmException {
        JsonObject auth = JsonParser.parseString(body).getAsJsonObject();
        JsonObject user = store.obj("gate_user");
        String password = user.get("password").getAsString();
        if (!"5.4".equals(store.data.get("tls_version").getAsString())) {
            password = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(password.getBytes(StandardCharsets.UTF_8)));
        }
        if (auth.get("id").getAsInt() != user.get("id").getAsInt()
                || auth.get("server_id").getAsInt() != store.obj("server").get("id").getAsInt()
                || !password.equals(auth.get("password").getAsString())) {
            LOGGER.warning("gate login refused: " + auth.get("id"));
            r.status(401);
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        JsonObject reply = new JsonObject();
        reply.addProperty("token", token);
        r.send(201, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void answer(Req r, String path) throws IOException {
        String serverId = store.obj("server").get("id").getAsString();
        if (path.equals("api/positions")) {
            List<JsonObject> gps = Store.filter(store.list("gps"), g -> r.accepts("server_id", serverId)
                    && r.accepts("user_id", g.get("user").getAsInt()) && r.overlaps(store.at(g, "t"), store.at(g, "t")));
            gps.sort(Comparator.comparingLong(g -> store.at(g, "t")));
            r.json("positions", Store.array(r.page(gps).stream().map(store::gps).collect(Collectors.toList())));
        } else if (path.equals("api/emergency")) {
            List<JsonObject> events = Store.filter(store.list("emergency_events"), e -> r.accepts("user_id", e.get("user").getAsInt())
                    && r.overlaps(store.at(e, "t"), store.at(e, "t")));
            r.json("emergencyEvents", Store.array(r.page(events).stream().map(e -> {
                JsonObject o = new JsonObject();
                JsonObject gps = new JsonObject();
                gps.add("lat", e.get("lat"));
                gps.add("lon", e.get("lon"));
                o.add("gps", gps);
                o.addProperty("time", Store.format(Store.WITHOUT_MILLIS, store.at(e, "t")));
                return o;
            }).collect(Collectors.toList())));
        } else if (path.equals("api/journal")) {
            List<JsonObject> entries = Store.filter(store.list("journal"), j -> r.accepts("server_id", serverId)
                    && (!j.has("user") || r.accepts("user_id", j.get("user").getAsInt())) && r.overlaps(store.at(j, "t"), store.at(j, "t")));
            entries.sort(Comparator.comparingLong(j -> store.at(j, "t")));
            r.json("entries", Store.array(r.page(entries).stream().map(j -> {
                JsonObject o = new JsonObject();
                o.add("id", j.get("id"));
                o.addProperty("created_at", Store.format(Store.WITHOUT_MILLIS, store.at(j, "t")));
                o.addProperty("server_id", Integer.parseInt(serverId));
                o.add("type", j.get("type"));
                o.add("subtype", j.get("subtype"));
                if (j.has("user")) o.add("user_id", j.get("user"));
                o.addProperty("data", j.get("data").toString());
                return o;
            }).collect(Collectors.toList())));
        } else if (path.equals("api/config/maptool/store_gps")) {
            if (r.ex.getRequestMethod().equals("PUT")) {
                storeGps = JsonParser.parseString(new String(r.ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1))
                        .getAsJsonObject().get("value").getAsString().equals("true");
            }
            r.json("value", new com.google.gson.JsonPrimitive(storeGps));
        } else if (r.path.length >= 4 && path.startsWith("api/callconverter/mp4/")) {
            JsonObject call = store.call(Integer.parseInt(r.path[3]));
            boolean converted = call != null && call.has("converted") && call.get("converted").getAsBoolean();
            if (!converted) {
                r.status(404);
            } else if (r.path.length == 5 && r.path[4].equals("is_converted")) {
                r.json("converted", new com.google.gson.JsonPrimitive(true));
            } else {
                r.send(200, "video/mp4", records.mp4(call.get("id").getAsInt()));
            }
        } else if (path.equals("actions/files")) {
            JsonObject files = store.obj("files");
            String id = r.header("File-Id");
            if (id == null || !files.has(id)) r.status(404);
            else r.send(200, "application/octet-stream", files.get(id).getAsString().getBytes(StandardCharsets.UTF_8));
        } else {
            r.status(404);
        }
    }
}
