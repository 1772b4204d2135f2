package com.norvivex.recorder;

import com.norvivex.recorder.gui.controllers.MainWindowController;

import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import javafx.scene.Node;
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

    /** Connects to the stand-in's recorder through the login window's Connect; the main window it opens. */
    public static MainWindowController connect() throws Exception {
        Fx.start();
        start();
        writeServersFile(SERVER_ENTRY);
        MainWindowController before = Globals.WINDOW_MANAGER.getMainWindowController();
        Fx.run(() -> {
            Stage stage = new Stage();
            Globals.WINDOW_MANAGER.start(stage);
            ((ListView<?>) stage.getScene().getRoot().lookup(".list-view")).getSelectionModel().select(0);
            for (Node node : stage.getScene().getRoot().lookupAll(".button")) {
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
