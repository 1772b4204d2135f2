/*
 * Entry point: main makes sure java.io.tmpdir ends with a separator, then launches JavaFX, whose
 * start method loads logging settings, registers the TLS trust dialog and runs Core on the primary
 * stage. Any IOException from these steps is rethrown unchecked.
 */
package com.norvivex.recorder;

import com.norvivex.recorder.gui.tls.TlsTrustDialog;

import java.io.File;
import java.io.IOException;
import java.util.logging.LogManager;

import javafx.application.Application;
import javafx.stage.Stage;

/**
 * Main class.
 */
@SuppressWarnings("WeakerAccess")
public class Main extends Application {

    public static void main(String[] args) throws Exception {
        // File names are appended to java.io.tmpdir as they are, which needs its trailing separator.
        String tmp = System.getProperty("java.io.tmpdir");
        if (!tmp.endsWith(File.separator)) {
            System.setProperty("java.io.tmpdir", tmp + File.separator);
        }
        launch(args);
    }

    @Override
    public void start(final Stage primaryStage) {
        try {
            LogManager.getLogManager().readConfiguration(getClass().getResourceAsStream("/logger.properties"));
            TlsTrustDialog.register();
            Core core = new Core();
            core.execute(primaryStage);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

}
