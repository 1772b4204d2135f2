// Stand-in for a Kenwood record server's HTTPS API: call record list, record audio and the
// start/stop of a record's decoding.
package standin;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

final class KenwoodApi {
    /** How long a started decoding takes before the record is converted. */
    private static final long DECODE_MS = 5000;

    private final Store store;
    private final Records records;
    private final Map<Integer, String> status = new ConcurrentHashMap<>();
    private final Map<Integer, Long> decodeStarted = new ConcurrentHashMap<>();

    KenwoodApi(Store store, Records records) {
        this.store = store;
        this.records = records;
        for (JsonObject rec : records()) {
            status.put(rec.get("id").getAsInt(), rec.get("status").getAsString());
        }
    }

    private List<JsonObject> records() {
        return Store.list(store.obj("kenwood"), "records");
    }

    void answer(Req r) throws IOException {
        if (!("Internal " + store.obj("kenwood").get("key").getAsString()).equals(r.header("Authorization"))) {
            r.status(401);
            return;
        }
        String[] p = r.path;
        JsonObject rec = p.length >= 3 ? records().stream()
                .filter(o -> o.get("id").getAsString().equals(p[p[0].equals("api") ? 2 : 3])).findFirst().orElse(null) : null;
        if (p.length == 2 && p[0].equals("api") && p[1].equals("call_records")) {
            List<JsonObject> list = Store.filter(records(), o -> r.overlaps(store.at(o, "update_time"), store.at(o, "update_time")));
            list.sort(Comparator.comparingLong(o -> store.at(o, "update_time")));
            r.json("call_records", Store.array(r.page(list).stream().map(this::record).collect(Collectors.toList())));
        } else if (p.length == 3 && p[0].equals("api") && rec != null) {
            boolean pcm = r.q.containsKey("pcm");
            r.send(200, pcm ? "audio/L16" : "text/plain", pcm ? records.kenwoodPcm(rec) : records.kenwood(rec));
        } else if (p.length == 5 && p[0].equals("actions") && rec != null && r.ex.getRequestMethod().equals("POST")) {
            int id = rec.get("id").getAsInt();
            status.put(id, p[4].equals("start") ? "converting" : "raw");
            decodeStarted.put(id, System.currentTimeMillis());
            r.status(200);
        } else {
            r.status(404);
        }
    }

    private JsonObject record(JsonObject rec) {
        int id = rec.get("id").getAsInt();
        if (status.get(id).equals("converting") && System.currentTimeMillis() - decodeStarted.getOrDefault(id, 0L) > DECODE_MS) {
            status.put(id, "converted");
        }
        JsonObject o = new JsonObject();
        for (String key : new String[] {"id", "source_id", "destination_id", "call_type", "emergency", "duration"}) {
            o.add(key, rec.get(key));
        }
        o.addProperty("update_time", Store.format(Store.WITHOUT_MILLIS, store.at(rec, "update_time")));
        o.addProperty("begin_time", store.at(rec, "begin"));
        o.addProperty("end_time", store.at(rec, "begin") + rec.get("duration").getAsLong());
        o.addProperty("status", status.get(id));
        return o;
    }
}
