// Stand-in servers: one request as the client sends it (raw query, time ranges, gate filters,
// paging) and the replies.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

final class Req {
    private static final Logger LOGGER = Logger.getLogger(Req.class.getName());

    final HttpExchange ex;
    final String[] path;
    final Map<String, String> q = new HashMap<>();
    /** Time range in epoch ms, from the recorder's "time" or the gate's time filter. */
    long from = Long.MIN_VALUE, to = Long.MAX_VALUE;
    /** Gate filters: field → accepted values ("eq" and "in" clauses). */
    final Map<String, Set<String>> filters = new HashMap<>();

    /** What a server does with one request. */
    interface Answer {
        void answer(Req r) throws Exception;
    }

    /** A handler giving each request to the answer; a failure becomes status 500. */
    static HttpHandler handler(Answer answer) {
        return ex -> {
            try {
                answer.answer(new Req(ex));
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, ex.getRequestURI().toString(), e);
                ex.sendResponseHeaders(500, -1);
            } finally {
                ex.close();
            }
        };
    }

    Req(HttpExchange ex) {
        this.ex = ex;
        this.path = ex.getRequestURI().getRawPath().replaceAll("^/+|/+$", "").split("/");
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String part : raw.split("&")) {
                int eq = part.indexOf('=');
                // outside the gate's filters a raw '+' is kept as a '+'; the gate's filters are
                // form-encoded, where a '+' is a space
                String name = part.substring(0, eq < 0 ? part.length() : eq), value = eq < 0 ? "" : part.substring(eq + 1);
                q.put(name, URLDecoder.decode(name.equals("filters") ? value : value.replace("+", "%2B"), StandardCharsets.UTF_8));
            }
        }
        String time = q.get("time");
        if (time != null && time.startsWith(">") && !time.startsWith("><")) {
            from = Store.parseTime(time.substring(1));
        } else if (time != null && (time.startsWith("><") || time.startsWith("<>"))) {
            String[] fromTo = time.substring(2).split("\\|");
            from = Store.parseTime(fromTo[0]);
            to = Store.parseTime(fromTo[1]);
        }
        if (q.containsKey("filters")) {
            for (JsonElement e : JsonParser.parseString(q.get("filters")).getAsJsonArray()) {
                readFilter(e.getAsJsonObject());
            }
        }
    }

    private void readFilter(JsonObject f) {
        String field = f.get("field").getAsString();
        if (f.has("eq")) {
            filters.computeIfAbsent(field, k -> new HashSet<>()).add(f.get("eq").getAsString());
        } else if (f.has("in")) {
            Set<String> values = new HashSet<>();
            f.getAsJsonArray("in").forEach(v -> values.add(v.getAsString()));
            filters.merge(field, values, (a, b) -> { a.retainAll(b); return a; });
        } else if (f.has("gt") || f.has("gte")) {
            from = Store.parseTime((f.has("gt") ? f.get("gt") : f.get("gte")).getAsString());
        } else if (f.has("bt")) {
            JsonObject bt = f.getAsJsonObject("bt");
            from = Store.parseTime(bt.get("from").getAsString());
            to = Store.parseTime(bt.get("to").getAsString());
        }
    }

    String header(String name) {
        return ex.getRequestHeaders().getFirst(name);
    }

    boolean includes(String what) {
        String include = q.getOrDefault("include", "");
        return include.equals("*") || List.of(include.split(",")).contains(what);
    }

    /** Query parameter as int, or -1. */
    int num(String name) {
        String v = q.get(name);
        return v == null || v.isEmpty() ? -1 : Integer.parseInt(v);
    }

    /** Whether a gate filter on the field (if any) accepts the value. */
    boolean accepts(String field, Object value) {
        Set<String> values = filters.get(field);
        return values == null || values.contains(String.valueOf(value));
    }

    boolean overlaps(long begin, long end) {
        return begin <= to && end >= from;
    }

    /** limit/offset (recorder) or page/per_page (gate, pages from 1). */
    <T> List<T> page(List<T> items) {
        int offset = Math.max(0, num("offset")), limit = num("limit");
        if (num("per_page") > 0) {
            limit = num("per_page");
            offset = Math.max(0, num("page") - 1) * limit;
        }
        int end = limit < 0 ? items.size() : (int) Math.min(items.size(), (long) offset + limit);
        return offset >= end ? new ArrayList<>() : new ArrayList<>(items.subList(offset, end));
    }

    void json(String key, JsonElement value) throws IOException {
        JsonObject o = new JsonObject();
        o.add(key, value);
        send(200, "application/json", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    void send(int status, String type, byte[] body) throws IOException {
        LOGGER.info(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status + " (" + body.length + " B)");
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    void status(int status) throws IOException {
        send(status, "text/plain", new byte[0]);
    }
}
