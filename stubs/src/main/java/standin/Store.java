// Stand-in for the data of the recorder and gate servers: the stand-in's data file
// (stubs/data/standin.json), with times taken relative to the stand-in's start.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

final class Store {
    /** Date forms of the client's parsers, with and without milliseconds. */
    static final DateTimeFormatter WITH_MILLIS = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
    static final DateTimeFormatter WITHOUT_MILLIS = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX");

    final JsonObject data;
    final long start = System.currentTimeMillis();

    Store(Path file) throws IOException {
        data = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    JsonObject obj(String key) {
        return data.getAsJsonObject(key);
    }

    List<JsonObject> list(String key) {
        return list(data, key);
    }

    static List<JsonObject> list(JsonObject o, String key) {
        List<JsonObject> result = new ArrayList<>();
        if (o.has(key)) {
            o.getAsJsonArray(key).forEach(e -> result.add(e.getAsJsonObject()));
        }
        return result;
    }

    JsonObject find(String key, int id) {
        return list(key).stream().filter(o -> o.get("id").getAsInt() == id).findFirst().orElse(null);
    }

    int port() {
        return obj("server").get("port").getAsInt();
    }

    /** Epoch ms of an offset in seconds from the start. */
    long at(JsonObject o, String key) {
        return start + Math.round(o.get(key).getAsDouble() * 1000);
    }

    /** Begin and end of a call: its own, or those of its PTT sessions. */
    long begin(JsonObject call) {
        return call.has("begin") ? at(call, "begin")
                : list(call, "ptts").stream().mapToLong(p -> at(p, "begin")).min().orElse(start);
    }

    long end(JsonObject call) {
        return call.has("end") ? at(call, "end")
                : list(call, "ptts").stream().mapToLong(p -> at(p, "end")).max().orElse(start);
    }

    /** A call of any kind by id (ids are unique across group calls, streams and individual calls). */
    JsonObject call(int id) {
        for (String kind : new String[] {"group_calls", "streams", "individual_calls"}) {
            JsonObject call = find(kind, id);
            if (call != null) return call;
        }
        return null;
    }

    static String format(DateTimeFormatter f, long ms) {
        return f.format(Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()));
    }

    /** A time as the client writes it: with an offset, or (gate emergencies) UTC without one. */
    static long parseTime(String s) {
        s = s.trim();
        try {
            return OffsetDateTime.parse(s).toInstant().toEpochMilli();
        } catch (RuntimeException e) {
            return LocalDateTime.parse(s).toInstant(ZoneOffset.UTC).toEpochMilli();
        }
    }

    JsonObject userRef(int id) {
        JsonObject user = find("users", id);
        JsonObject ref = new JsonObject();
        ref.addProperty("id", id);
        if (user != null) {
            ref.add("name", user.get("name"));
            if (user.has("alias")) {
                ref.add("alias", user.get("alias"));
            }
        }
        return ref;
    }

    JsonObject channelRef(int id) {
        JsonObject channel = find("channels", id);
        JsonObject ref = new JsonObject();
        ref.addProperty("id", id);
        ref.add("name", channel == null ? null : channel.get("name"));
        return ref;
    }

    JsonObject gps(JsonObject g) {
        JsonObject o = new JsonObject();
        o.add("lat", g.get("lat"));
        o.add("lon", g.get("lon"));
        o.addProperty("created_at", format(WITHOUT_MILLIS, at(g, "t")));
        o.add("user_id", g.get("user"));
        if (g.has("speed")) o.add("speed", g.get("speed"));
        if (g.has("heading")) o.add("heading", g.get("heading"));
        return o;
    }

    static JsonArray array(List<? extends JsonElement> elements) {
        JsonArray a = new JsonArray();
        elements.forEach(a::add);
        return a;
    }

    static <T> List<T> filter(List<T> items, Predicate<T> keep) {
        List<T> result = new ArrayList<>();
        for (T t : items) {
            if (keep.test(t)) result.add(t);
        }
        return result;
    }
}
