package com.norvivex.recorder;

import com.norvivex.recorder.gui.controllers.MainWindowController;

import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.stage.Stage;

/**
 * Test support: the stand-in servers of stubs/ (standin.StandIn, data stubs/data/standin.json),
 * started once per test run on loopback, and the program set to trust their certificate.
 */
public final class StandInServers {

    /** The servers file entry of the stand-in's recorder server. */
    public static final String SERVER_ENTRY =
        "{\"host\":\"localhost\",\"port\":64738,\"key\":\"standin-key\",\"tls_version\":\"5.6+\",\"tile_source\":\"local\"}";
    /** The servers file entry of the stand-in's Kenwood record server. */
    public static final String KENWOOD_ENTRY =
        "{\"host\":\"localhost\",\"port\":8443,\"key\":\"kenwood-key\",\"is_kenwood\":true}";

    private static boolean started;
    /** Parent of the stand-in's loggers, held so that its handlers stay. */
    private static final Logger LOG = Logger.getLogger("standin");

    private StandInServers() {
    }

    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        Path dir = Path.of(System.getProperty("standin.dir"));
        Thread server = new Thread(() -> {
            try {
                standin.StandIn.main(new String[0]);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, "stand-in");
        server.setDaemon(true);
        server.start();
        long end = System.currentTimeMillis() + 60_000;
        while (!answers(8082) || !answers(4000) || !answers(8443) || !answers(80)) {
            if (System.currentTimeMillis() > end || !server.isAlive()) {
                throw new IllegalStateException("the stand-in did not start");
            }
            Thread.sleep(200);
        }
        System.setProperty("javax.net.ssl.trustStore", dir.resolve("standin-trust.p12").toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "standin");
        started = true;
    }

    /** Writes the servers file that the program reads from its working directory. */
    public static void writeServersFile(String... entries) throws Exception {
        Files.writeString(Path.of("servers.json"), "{\"servers\":[" + String.join(",", entries) + "]}");
    }

    /**
     * Starts, once, another stand-in whose recorder reports the given version, on the ports of the
     * first plus the offset; returns the servers file entry that reaches its recorder and gate.
     */
    public static synchronized String startVersion(String version, int offset) throws Exception {
        start();
        int recorder = 8082 + offset;
        int gate = 4000 + offset;
        if (!answers(recorder)) {
            com.google.gson.JsonObject data = com.google.gson.JsonParser.parseString(
                Files.readString(Path.of(System.getProperty("standin.dir"), "standin.json"))).getAsJsonObject();
            com.google.gson.JsonObject ports = data.getAsJsonObject("ports");
            ports.keySet().forEach(k -> ports.addProperty(k, ports.get(k).getAsInt() + offset));
            data.addProperty("version", version);
            Path file = Files.writeString(Path.of("standin-" + version + ".json"), data.toString());
            Thread server = new Thread(() -> {
                try {
                    standin.StandIn.main(new String[] {file.toString()});
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }, "stand-in " + version);
            server.setDaemon(true);
            server.start();
            for (long end = System.currentTimeMillis() + 60_000; !answers(recorder) || !answers(gate); Thread.sleep(200)) {
                if (System.currentTimeMillis() > end) {
                    throw new IllegalStateException("the stand-in " + version + " did not start");
                }
            }
        }
        return SERVER_ENTRY.replace("}", ",\"recorder_port\":" + recorder + ",\"gate_port\":" + gate + "}");
    }

    /** What the stand-in logs from now on (requests served, crash reports received), a message an entry. */
    public static List<String> log() {
        List<String> messages = new CopyOnWriteArrayList<>();
        LOG.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                messages.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return messages;
    }

    /**
     * Starts the program's login window on the stand-in's recorder and connects as a user does
     * (select the server, Connect); returns the main window once it is shown.
     */
    public static MainWindowController connect() throws Exception {
        start();
        Fx.start();
        writeServersFile(SERVER_ENTRY);
        MainWindowController before = Globals.WINDOW_MANAGER.getMainWindowController();
        Fx.run(() -> {
            Stage stage = new Stage();
            Globals.WINDOW_MANAGER.start(stage);
            Parent login = stage.getScene().getRoot();
            ((ListView<?>) login.lookup(".list-view")).getSelectionModel().select(0);
            for (Node node : login.lookupAll(".button")) {
                if (Globals.getStringString("button_connect_server").equals(((Button) node).getText())) {
                    ((Button) node).fire();
                }
            }
        });
        Fx.waitFor("the main window", 30_000, () -> Globals.WINDOW_MANAGER.getMainWindowController() != before);
        return Globals.WINDOW_MANAGER.getMainWindowController();
    }

    private static boolean answers(int port) {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
