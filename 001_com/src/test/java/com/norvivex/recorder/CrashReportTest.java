/*
 * Tests the uncaught-exception handling of Core under JUnit 5 on the JavaFX thread. Fx.start and
 * StandInServers.start run once before both tests. The first test installs Core on a login Stage,
 * throws from a new thread, closes the error dialog and waits for the report in
 * StandInServers.log. The second test builds the handler directly with the switch file present and
 * records its send and exit actions.
 */
package com.norvivex.recorder;

import io.sentry.Sentry;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * An uncaught exception shows a dialog and is sent to the stand-in's crash-report receiver,
 * and with the file disable-crash-report nothing is sent and the process ends after the dialog.
 */
class CrashReportTest {

    @TempDir
    Path dir;

    @BeforeAll
    static void servers() throws Exception {
        Fx.start();
        StandInServers.start();
    }

    private static void closeTheErrorDialog() throws Exception {
        // Waits up to 20 s for a dialog to open. Only the first dialog is checked, and it is
        // closed by firing its first button.
        Fx.waitFor("the error dialog", 20_000, () -> !Fx.dialogs().isEmpty());
        Fx.run(() -> {
            DialogPane pane = Fx.dialogs().get(0);
            assertEquals(Globals.getJournalString("unexpected_error"), pane.getContentText());
            ((Button) pane.lookupButton(pane.getButtonTypes().get(0))).fire();
        });
    }

    @Test
    void anUncaughtExceptionShowsADialogAndReachesTheReceiver() throws Exception {
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Stage login = Fx.call(Stage::new);
        System.setProperty("sentry.dsn", "http://standin@localhost/1");
        try {
            Fx.run(() -> {
                try {
                    // The switch file path is resolved in a fresh temporary folder but never
                    // created, so crash reporting stays on.
                    new Core(dir.resolve("disable-crash-report")).execute(login);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            // The wait below scans this list on each poll for an entry that starts with "crash
            // report" and contains the thrown message.
            List<String> received = StandInServers.log();
            new Thread(() -> {
                throw new IllegalStateException("crash report test");
            }).start();
            closeTheErrorDialog();
            Fx.waitFor("the crash report", 20_000, () -> received.stream()
                .anyMatch(m -> m.startsWith("crash report") && m.contains("crash report test")));
        } finally {
            // Restores the default handler and the property and closes Sentry, so the other test
            // does not inherit this test's handler or client.
            Thread.setDefaultUncaughtExceptionHandler(previous);
            System.clearProperty("sentry.dsn");
            Sentry.close();
            Fx.run(login::close);
        }
    }

    @Test
    void withTheSwitchFileNothingIsSentAndTheProcessEndsAfterTheDialog() throws Exception {
        Path off = Files.createFile(dir.resolve("disable-crash-report"));
        List<Throwable> sent = new CopyOnWriteArrayList<>();
        List<Integer> exits = new CopyOnWriteArrayList<>();
        // The handler gets sent::add and exits::add as its send and exit actions, so the test
        // records them and the JVM does not exit.
        Thread.UncaughtExceptionHandler handler = new Core(off).uncaughtExceptionHandler(sent::add, exits::add);
        handler.uncaughtException(Thread.currentThread(), new IllegalStateException("switched off"));
        // No exit may happen while the dialog is still open. After it closes, there must be
        // exactly one exit, with code 1, and nothing sent.
        assertTrue(exits.isEmpty());
        closeTheErrorDialog();
        Fx.waitFor("the exit", 10_000, () -> exits.equals(List.of(1)));
        assertTrue(sent.isEmpty());
    }
}
