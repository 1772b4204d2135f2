/*
 * Starts the application: execute sets up Sentry error capture and installs a handler for uncaught
 * exceptions in every thread, and only then hands the stage to the shared window manager, so
 * failures during window startup already reach that handler. Whether a crash is reported is
 * decided at each crash by checking a switch file, not once at startup.
 */
package com.norvivex.recorder;

import com.norvivex.recorder.gui.WindowManager;

import io.sentry.Sentry;
import io.sentry.SentryLevel;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.logging.Logger;

import javafx.stage.Stage;

@SuppressWarnings("WeakerAccess")
class Core {

    private static final Logger LOGGER = Logger.getLogger(Core.class.getName());

    private final Path crashReportSwitch;

    Core() {
        // A relative path, so the switch file is looked up in the process working directory.
        this(Paths.get("disable-crash-report"));
    }

    Core(final Path crashReportSwitch) {
        this.crashReportSwitch = crashReportSwitch;
    }

    void execute(final Stage currentStage) throws IOException {
        LOGGER.info("Starting T.Recorder application.");

        sentryInit();

        final WindowManager windowManager = Globals.WINDOW_MANAGER;
        windowManager.start(currentStage);
    }

    private void sentryInit() {
        Sentry.init(options -> {
            // The DSN comes from -Dsentry.dsn; without it the DSN is empty and reporting is off.
            options.setDsn(System.getProperty("sentry.dsn", ""));
            options.setRelease("NORVIVEX-WUNDERKIND-TR-0.8.44");
            options.setDiagnosticLevel(SentryLevel.ERROR);
        });
        // Replaces any earlier default handler; crashes go to Sentry, and the process ends through
        // System.exit.
        Thread.setDefaultUncaughtExceptionHandler(
            uncaughtExceptionHandler(Sentry::captureException, System::exit)
        );
    }

    UnhandledExceptionHandler uncaughtExceptionHandler(
        final Consumer<Throwable> crashReport,
        final IntConsumer exit
    ) {
        return new UnhandledExceptionHandler(
            () -> Globals.NOTIFICATION_MANAGER,
            crashReport,
            this::isCrashReportEnabled,
            exit,
            UnhandledExceptionHandler.DIALOG_APPEARS_WITHIN_MS);
    }

    // Crash reports stay on unless the switch file exists.
    private boolean isCrashReportEnabled() {
        // Files.notExists is false when existence cannot be determined, so in that case reporting
        // is off.
        return Files.notExists(crashReportSwitch);
    }

}
