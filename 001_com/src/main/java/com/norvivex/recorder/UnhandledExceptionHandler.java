/*
 * Handles an uncaught throwable from any thread: it prints and logs the throwable, then either
 * reports it and lets the process go on, or shows it to the user and ends the process with status
 * 1. The process goes on only when crash reports are on and the throwable is an Exception. Each
 * step runs through attempt, so a step that fails is logged and the remaining steps still run.
 */
package com.norvivex.recorder;

import com.norvivex.recorder.journal.UserNotificationManager;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.Supplier;
import java.util.logging.Logger;

import norvivex.dc.common.ExceptionUtils;

final class UnhandledExceptionHandler implements Thread.UncaughtExceptionHandler {

    static final long DIALOG_APPEARS_WITHIN_MS = 10_000;

    private static final Logger LOGGER = Logger.getLogger(UnhandledExceptionHandler.class.getName());

    private final Supplier<UserNotificationManager> notifications;
    private final Consumer<Throwable> crashReport;
    private final BooleanSupplier crashReportEnabled;
    private final IntConsumer exit;
    private final long dialogAppearsWithinMs;
    /**
     * Set by the first error that ends the process; later errors on that path are only logged.
     */
    private final AtomicBoolean ending = new AtomicBoolean();

    UnhandledExceptionHandler(
        final Supplier<UserNotificationManager> notifications,
        final Consumer<Throwable> crashReport,
        final BooleanSupplier crashReportEnabled,
        final IntConsumer exit,
        final long dialogAppearsWithinMs
    ) {
        this.notifications = notifications;
        this.crashReport = crashReport;
        this.crashReportEnabled = crashReportEnabled;
        this.exit = exit;
        this.dialogAppearsWithinMs = dialogAppearsWithinMs;
    }

    @Override
    public void uncaughtException(final Thread thread, final Throwable exc) {
        attempt("print the exception", exc::printStackTrace);
        attempt(
            "log the exception",
            () ->
                LOGGER.severe(String.format(
                    "An unhandled exception was caught. %s",
                    ExceptionUtils.buildStackTrace(exc)))
        );

        // Example: an IllegalStateException with reports on is shown and sent while the process
        // goes on; an OutOfMemoryError always takes the ending path.
        if (crashReportsAreOn() && exc instanceof Exception) {
            attempt("show the error", () -> notifications.get().error(exc));
            attempt("send the crash report", () -> crashReport.accept(exc));
            return;
        } else if (!ending.compareAndSet(false, true)) {
            attempt(
                "note the later error",
                () -> LOGGER.severe(
                    "The process is already ending because of an earlier error, this one is only logged."
                )
            );
            return;
        }

        AtomicBoolean ended = new AtomicBoolean();
        // Guards exit so it runs at most once, whether errorThen calls it, the catch below calls
        // it, or both do.
        Runnable endTheProcess = () -> { if (ended.compareAndSet(false, true)) exit.accept(1); };
        try {
            notifications.get().errorThen(exc, dialogAppearsWithinMs, endTheProcess);
        } catch (Throwable notAsked) {
            attempt(
                "note that the user could not be told",
                () -> LOGGER.severe(
                    "The handler of uncaught exceptions could not show the error before the process ends: "
                    + notAsked
                )
            );
            endTheProcess.run();
        }
    }

    private boolean crashReportsAreOn() {
        try {
            return crashReportEnabled.getAsBoolean();
        } catch (Throwable unreadable) {
            // A check that throws counts as on, so an Exception still takes the report path.
            return true;
        }
    }

    /**
     * Catches every Throwable, including Errors, so no failing step stops the handler; if logging
     * that failure also throws, the second failure is dropped.
     */
    private static void attempt(final String what, final Runnable step) {
        try {
            step.run();
        } catch (Throwable failed) {
            try {
                LOGGER.severe("The handler of uncaught exceptions could not " + what + ": " + failed);
            } catch (Throwable e) { /* Logging the failure did not succeed either. */ }
        }
    }

}
