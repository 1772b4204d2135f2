// Stand-in for the recorder server's HTTPS API (own servers, version, users, user data, calls,
// streams, messages, emergencies, logger state, call records), answered from the data file.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

final class RecorderApi {
    private final Store store;
    private final Records records;
    private int loggerState;

    RecorderApi(Store store, Records records) {
        this.store = store;
        this.records = records;
        this.loggerState = store.data.get("logger_state").getAsInt();
    }

    void answer(Req r) throws IOException {
        if (!store.data.get("recorder_key").getAsString().equals(r.q.get("key"))) {
            r.status(401);
            return;
        }
        answer(r, String.join("/", r.path));
    }

    private void answer(Req r, String path) throws IOException {
        String[] p = r.path;
        boolean ourServer = r.num("server_id") < 0 || r.num("server_id") == store.port();
        if (path.equals("own_servers.json")) {
            JsonObject server = new JsonObject();
            server.add("id", store.obj("server").get("id"));
            server.addProperty("port", store.port());
            JsonObject user = store.obj("gate_user").deepCopy();
            server.add("user", user);
            r.json("servers", Store.array(List.of(server)));
        } else if (path.equals("version.json")) {
            r.json("version", store.data.get("version"));
        } else if (path.equals("users.json")) {
            List<JsonObject> users = Store.filter(store.list("users"),
                    u -> ourServer && (r.num("user_id") < 0 || u.get("id").getAsInt() == r.num("user_id")));
            r.json("users", Store.array(r.page(users.stream().map(u -> user(u, r)).collect(Collectors.toList()))));
        } else if (p.length == 3 && p[0].equals("user") && isPort(p[1])) {
            JsonObject u = store.find("users", id(p[2]));
            if (u == null) r.status(404); else r.json("user", user(u, r));
        } else if (path.equals("calls/group.json") || path.equals("calls/streams.json")) {
            String kind = path.equals("calls/group.json") ? "group_calls" : "streams";
            List<JsonObject> calls = Store.filter(store.list(kind), c -> ourServer
                    && r.overlaps(store.begin(c), store.end(c)) && (r.num("user_id") < 0 || involves(c, r.num("user_id"))));
            r.json(kind, Store.array(r.page(sorted(calls).stream().map(c -> groupCall(c, r)).collect(Collectors.toList()))));
        } else if (p.length == 4 && p[0].equals("call") && p[1].equals("group") && isPort(p[2])) {
            JsonObject c = store.find("group_calls", id(p[3]));
            if (c == null) c = store.find("streams", id(p[3]));
            if (c == null) r.status(404); else r.json("group_call", groupCall(c, r));
        } else if (path.equals("calls/individual.json")) {
            List<JsonObject> calls = Store.filter(store.list("individual_calls"), c -> ourServer
                    && r.overlaps(store.begin(c), store.end(c)) && (r.num("user_id") < 0 || involves(c, r.num("user_id"))));
            r.json("individual_calls", Store.array(r.page(sorted(calls).stream().map(this::individualCall).collect(Collectors.toList()))));
        } else if (p.length == 4 && p[0].equals("call") && p[1].equals("individual") && isPort(p[2])) {
            JsonObject c = store.find("individual_calls", id(p[3]));
            if (c == null) r.status(404); else r.json("individual_call", individualCall(c));
        } else if (p.length == 5 && p[0].equals("download") && p[1].equals("call") && p[2].startsWith("proto") && isPort(p[3])) {
            byte[] record = records.record(id(p[4]));
            if (record == null) r.status(404); else r.send(200, "application/octet-stream", record);
        } else if (path.equals("messages.json")) {
            List<JsonObject> messages = Store.filter(store.list("messages"), m -> ourServer
                    && r.overlaps(store.at(m, "t"), store.at(m, "t"))
                    && (r.num("sender_id") < 0 || r.num("sender_id") == m.get("sender").getAsInt())
                    && (r.num("receiver_id") < 0 || r.num("receiver_id") == receiver(m))
                    && (r.num("sender_or_user_id") < 0 || r.num("sender_or_user_id") == m.get("sender").getAsInt()
                        || r.num("sender_or_user_id") == receiver(m)));
            messages.sort(Comparator.comparingLong(m -> store.at(m, "t")));
            r.json("messages", Store.array(r.page(messages.stream().map(m -> message(m, r)).collect(Collectors.toList()))));
        } else if (p.length == 3 && p[0].equals("message") && isPort(p[1])) {
            JsonObject m = store.find("messages", id(p[2]));
            if (m == null) r.status(404); else r.json("message", message(m, r));
        } else if (path.equals("emergencies.json")) {
            List<JsonObject> emergencies = Store.filter(store.list("emergencies"), e -> ourServer
                    && r.overlaps(store.begin(e), store.end(e))
                    && (r.num("sender_id") < 0 || r.num("sender_id") == e.get("sender").getAsInt()));
            r.json("emergencies", Store.array(r.page(sorted(emergencies).stream().map(e -> emergency(e, r)).collect(Collectors.toList()))));
        } else if (path.equals("logger_state.json")) {
            JsonObject state = new JsonObject();
            state.addProperty("recording_state", loggerState);
            r.json("logger_state", state);
        } else if (path.equals("activate_logger.json") || path.equals("deactivate_logger.json")) {
            loggerState = path.startsWith("activate") ? 2 : 0;
            r.status(200);
        } else {
            r.status(404);
        }
    }

    private boolean isPort(String segment) {
        return segment.equals(String.valueOf(store.port()));
    }

    private static int id(String segment) {
        return Integer.parseInt(segment.replace(".json", ""));
    }

    private List<JsonObject> sorted(List<JsonObject> calls) {
        calls.sort(Comparator.comparingLong(store::begin));
        return calls;
    }

    private static int receiver(JsonObject m) {
        return m.has("user") ? m.get("user").getAsInt() : -1;
    }

    private static boolean involves(JsonObject call, int userId) {
        for (String key : new String[] {"user", "sender"}) {
            if (call.has(key) && call.get(key).getAsInt() == userId) return true;
        }
        return Store.list(call, "ptts").stream().anyMatch(p -> p.get("user").getAsInt() == userId)
                || Store.list(call, "listeners").stream().anyMatch(p -> p.get("user").getAsInt() == userId);
    }

    /** A user with the data its include list asks for, changes limited to the time range. */
    private JsonObject user(JsonObject u, Req r) {
        int id = u.get("id").getAsInt();
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.add("name", u.get("name"));
        o.addProperty("server_id", store.port());
        if (r.includes("channel")) {
            o.add("channels_changes", changes(id, "channels_changes", r, (c, j) -> j.add("channel", store.channelRef(c.get("channel").getAsInt()))));
        }
        if (r.includes("name")) {
            o.add("names_changes", changes(id, "names_changes", r, (c, j) -> j.add("name", c.get("name"))));
        }
        if (r.includes("connected") || r.includes("disconnected")) {
            JsonArray connections = new JsonArray();
            for (JsonObject c : store.list("connections_changes")) {
                long end = c.has("disconnected") ? store.at(c, "disconnected") : Long.MAX_VALUE;
                if (c.get("user").getAsInt() == id && r.overlaps(store.at(c, "connected"), end)) {
                    JsonObject j = new JsonObject();
                    j.addProperty("connected", Store.format(Store.WITH_MILLIS, store.at(c, "connected")));
                    if (c.has("disconnected")) j.addProperty("disconnected", Store.format(Store.WITH_MILLIS, end));
                    connections.add(j);
                }
            }
            o.add("connections_changes", connections);
        }
        List<JsonObject> gps = Store.filter(store.list("gps"), g -> g.get("user").getAsInt() == id);
        if (r.includes("gps")) {
            o.add("gps_changes", Store.array(Store.filter(gps, g -> r.overlaps(store.at(g, "t"), store.at(g, "t")))
                    .stream().map(store::gps).collect(Collectors.toList())));
        }
        if (r.includes("gps_last") && !gps.isEmpty()) {
            o.add("gps_last", store.gps(gps.get(gps.size() - 1)));
        }
        return o;
    }

    private JsonArray changes(int userId, String key, Req r, java.util.function.BiConsumer<JsonObject, JsonObject> fill) {
        JsonArray result = new JsonArray();
        for (JsonObject c : store.list(key)) {
            if (c.get("user").getAsInt() == userId && r.overlaps(store.at(c, "t"), store.at(c, "t"))) {
                JsonObject j = new JsonObject();
                fill.accept(c, j);
                j.addProperty("on_changed", Store.format(Store.WITH_MILLIS, store.at(c, "t")));
                result.add(j);
            }
        }
        return result;
    }

    private JsonObject groupCall(JsonObject c, Req r) {
        JsonObject o = new JsonObject();
        o.add("call_id", c.get("id"));
        o.addProperty("server_id", store.port());
        o.addProperty("call_type", c.has("call_type") ? c.get("call_type").getAsInt() : 0);
        if (c.has("channel")) o.add("channel", store.channelRef(c.get("channel").getAsInt()));
        if (c.has("user")) o.add("user", store.userRef(c.get("user").getAsInt()));
        times(o, store.begin(c), store.end(c));
        o.addProperty("data_not_exist", false);
        o.addProperty("emergency", c.has("emergency") && c.get("emergency").getAsBoolean());
        if (r.includes("ptt")) o.add("ptts_changes", sessions(c, "ptts"));
        if (r.includes("listener")) o.add("listeners_changes", sessions(c, "listeners"));
        return o;
    }

    private void times(JsonObject o, long begin, long end) {
        o.addProperty("begin", Store.format(Store.WITH_MILLIS, begin));
        o.addProperty("end", Store.format(Store.WITH_MILLIS, end));
        o.addProperty("length", end - begin);
    }

    private JsonArray sessions(JsonObject c, String key) {
        JsonArray result = new JsonArray();
        for (JsonObject p : Store.list(c, key)) {
            JsonObject j = new JsonObject();
            j.addProperty("begin", Store.format(Store.WITH_MILLIS, store.at(p, "begin")));
            j.addProperty("end", Store.format(Store.WITH_MILLIS, store.at(p, "end")));
            j.add("user", store.userRef(p.get("user").getAsInt()));
            result.add(j);
        }
        return result;
    }

    private JsonObject individualCall(JsonObject c) {
        JsonObject o = new JsonObject();
        o.add("call_id", c.get("id"));
        o.add("user", store.userRef(c.get("user").getAsInt()));
        o.add("sender", store.userRef(c.get("sender").getAsInt()));
        boolean missed = c.has("missed") && c.get("missed").getAsBoolean();
        if (missed) o.addProperty("missed", true);
        o.addProperty("data_not_exist", missed);
        o.addProperty("server_id", store.port());
        times(o, store.begin(c), store.end(c));
        return o;
    }

    private JsonObject message(JsonObject m, Req r) {
        JsonObject o = new JsonObject();
        o.add("message_id", m.get("id"));
        o.add("sender", store.userRef(m.get("sender").getAsInt()));
        if (m.has("user")) o.add("user", store.userRef(m.get("user").getAsInt()));
        if (m.has("channel")) o.add("channel", store.channelRef(m.get("channel").getAsInt()));
        o.addProperty("server_id", store.port());
        o.add("type", m.get("type"));
        o.add("priority", m.get("priority"));
        if (r.includes("text") && m.has("text")) o.add("text", m.get("text"));
        o.addProperty("sent_date", Store.format(Store.WITH_MILLIS, store.at(m, "t")));
        if (m.has("file")) o.add("file", m.get("file"));
        return o;
    }

    private JsonObject emergency(JsonObject e, Req r) {
        JsonObject o = new JsonObject();
        o.add("id", e.get("id"));
        o.addProperty("server_id", store.port());
        o.add("channel", store.channelRef(e.get("channel").getAsInt()));
        o.add("sender", store.userRef(e.get("sender").getAsInt()));
        o.addProperty("begin", Store.format(Store.WITH_MILLIS, store.begin(e)));
        o.addProperty("end", Store.format(Store.WITH_MILLIS, store.end(e)));
        if (r.includes("call")) o.add("calls", e.get("calls"));
        if (r.includes("message")) o.add("messages", e.get("messages"));
        if (r.includes("gps")) {
            int sender = e.get("sender").getAsInt();
            List<JsonElement> gps = Store.filter(store.list("gps"), g -> g.get("user").getAsInt() == sender
                    && store.at(g, "t") <= store.end(e) && store.at(g, "t") >= store.begin(e) - 3_600_000)
                    .stream().map(store::gps).collect(Collectors.toList());
            o.add("gps", Store.array(gps));
        }
        return o;
    }
}
