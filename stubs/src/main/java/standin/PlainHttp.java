// Stand-in for the map tile server (http://<gate host>/osm/{z}/{x}/{y}.png, pictures showing their
// z/x/y) and for the crash-report receiver the program's Sentry client posts envelopes to
// (/api/{project}/envelope/), over plain HTTP.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import javax.imageio.ImageIO;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

final class PlainHttp {
    private static final Logger LOGGER = Logger.getLogger(PlainHttp.class.getName());

    static void answer(Req r) throws IOException {
        String[] p = r.path;
        if (p.length == 4 && p[0].equals("osm") && p[3].endsWith(".png")) {
            r.send(200, "image/png", tile(p[1] + "/" + p[2] + "/" + p[3].replace(".png", "")));
        } else if (p.length == 3 && p[0].equals("api") && p[2].equals("envelope") && r.ex.getRequestMethod().equals("POST")) {
            InputStream body = r.ex.getRequestBody();
            if ("gzip".equalsIgnoreCase(r.header("Content-Encoding"))) body = new GZIPInputStream(body);
            String id = report(new String(body.readAllBytes(), StandardCharsets.UTF_8));
            r.send(200, "application/json", ("{\"id\":\"" + id + "\"}").getBytes(StandardCharsets.UTF_8));
        } else {
            r.status(404);
        }
    }

    private static byte[] tile(String zxy) throws IOException {
        BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xE8EEF2));
        g.fillRect(0, 0, 256, 256);
        g.setColor(new Color(0x8899AA));
        g.setStroke(new BasicStroke(2));
        g.drawRect(0, 0, 255, 255);
        g.setColor(new Color(0x334455));
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 28));
        g.drawString(zxy, 128 - g.getFontMetrics().stringWidth(zxy) / 2, 138);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    /** Logs a Sentry envelope (header line, then item header and payload lines); returns its event id. */
    private static String report(String envelope) {
        String[] lines = envelope.split("\n");
        JsonObject header = JsonParser.parseString(lines[0]).getAsJsonObject();
        StringBuilder log = new StringBuilder("crash report " + header.get("event_id"));
        for (int i = 1; i + 1 < lines.length; i += 2) {
            if (!lines[i].startsWith("{")) break; // a binary item (attachment) ends what is read
            JsonObject item = JsonParser.parseString(lines[i]).getAsJsonObject();
            log.append("\n  item ").append(item.get("type"));
            if ("event".equals(item.get("type").getAsString())) {
                JsonObject event = JsonParser.parseString(lines[i + 1]).getAsJsonObject();
                log.append(" release=").append(event.get("release")).append(" level=").append(event.get("level"));
                if (event.has("exception")) {
                    for (JsonElement e : event.getAsJsonObject("exception").getAsJsonArray("values")) {
                        log.append("\n    ").append(e.getAsJsonObject().get("type")).append(": ").append(e.getAsJsonObject().get("value"));
                    }
                }
                if (event.has("message")) log.append("\n    message ").append(event.get("message"));
            }
        }
        // Sentry stores and processes each received event, while this stub only logs the summary
        // built above and keeps nothing.
        LOGGER.warning(log.toString());
        return header.has("event_id") ? header.get("event_id").getAsString() : "";
    }
}
