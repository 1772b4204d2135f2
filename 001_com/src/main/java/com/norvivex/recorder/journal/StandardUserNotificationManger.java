package com.norvivex.recorder.journal;

import com.norvivex.recorder.Globals;
import com.norvivex.recorder.journal.dialogs.NotificationDialogFactory;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;

/**
 * The standard manager for user notifications.
 *
 * <p>Two limits apply to the dialogs that carry an exception. If an identical dialog is already
 * open, a second one with the same text is left out. And however different the messages are, only
 * a limited number of dialogs is opened within the burst window. A dialog left out is noted in the
 * log.
 *
 * <p>The plain messages without an exception are not limited.
 */
public class StandardUserNotificationManger implements UserNotificationManager {

    /**
     * At most this many error dialogs go up within {@link #BURST_WINDOW_MS}.
     */
    static final int BURST_LIMIT = 5;

    static final long BURST_WINDOW_MS = 10_000;

    private static final Logger LOGGER = Logger.getLogger(StandardUserNotificationManger.class.getName());

    private static final int QUEUED = 0;
    private static final int BEGAN = 1;
    private static final int GAVE_UP = 2;

    private final NotificationDialogFactory dialogFactory = new NotificationDialogFactory();

    /** The identities of the error dialogs that are currently being shown. */
    private final Set<String> exceptionDialogs = ConcurrentHashMap.newKeySet();

    private final int burstLimit;
    private final long burstWindowNanos;

    /** The times at which error dialogs were opened, in nanoseconds, in increasing order. */
    private final Deque<Long> opened = new ArrayDeque<>();

    /**
     * Creates a manager with the default limits, {@link #BURST_LIMIT} dialogs per
     * {@link #BURST_WINDOW_MS} milliseconds.
     */
    public StandardUserNotificationManger() {
        this(BURST_LIMIT, BURST_WINDOW_MS);
    }

    /**
     * Creates a manager that opens at most <code>burstLimit</code> error dialogs within
     * <tt>burstWindowMs</tt>.
     *
     * @param burstLimit          how many error dialogs may be opened within the burst window
     * @param burstWindowMs       the length of the burst window in milliseconds
     */
    StandardUserNotificationManger(int burstLimit, long burstWindowMs) {
        this.burstLimit = burstLimit;
        // toNanos saturates at Long.MAX_VALUE instead of overflowing. A burstLimit of 0 or less
        // refuses every error dialog.
        this.burstWindowNanos = TimeUnit.MILLISECONDS.toNanos(burstWindowMs);
    }

    @Override
    public void error(String shortDescription, String detailedDescription) {
        // Plain dialogs bypass deduplication and the burst limit.
        Platform.runLater(() -> {
            dialogFactory.showErrorDialog(Globals.getJournalString("error"), shortDescription, detailedDescription);
        });
    }

    @Override
    public void error(String shortDescription) {
        // The cast picks this overload, since a bare null would also match error(String,
        // Throwable).
        error(shortDescription, (String) null);
    }

    @Override
    public void warning(String shortDescription, String detailedDescription) {
        Platform.runLater(() -> {
            dialogFactory.showWarningDialog(Globals.getJournalString("warning"), shortDescription, detailedDescription);
        });
    }

    @Override
    public void warning(String shortDescription) {
        warning(shortDescription, (String) null);
    }

    @Override
    public void warning(String shortDescription, String detailedDescription, Throwable exception) {
        String key = exceptionDialogKey("warning", shortDescription, detailedDescription, exception);
        showExceptionDialog(key, () -> dialogFactory.showWarningExceptionDialog(Globals.getJournalString("warning"),
            shortDescription, detailedDescription, exception));
    }

    @Override
    public void warning(String shortDescription, Throwable exception) {
        warning(shortDescription, null, exception);
    }

    @Override
    public void error(String shortDescription, Throwable exception) {
        error(shortDescription, null, exception);
    }

    @Override
    public void error(Throwable exception) {
        error(Globals.getJournalString("error"), Globals.getJournalString("unexpected_error"), exception);
    }

    @Override
    public void error(String shortDescription, String detailedDescription, Throwable exception) {
        String key = exceptionDialogKey("error", shortDescription, detailedDescription, exception);
        showExceptionDialog(key,
            () -> dialogFactory.showErrorExceptionDialog(shortDescription, detailedDescription, exception));
    }

    @Override
    public void errorThen(Throwable exception, long appearsWithinMs, Runnable afterwards) {
        Runnable show = () -> dialogFactory.showErrorExceptionDialog(Globals.getJournalString("error"),
            Globals.getJournalString("unexpected_error"), exception);

        AtomicInteger state = new AtomicInteger(QUEUED);

        try {
            Platform.runLater(() -> {
                // Exactly one of this task and the watchdog wins the change from QUEUED, so
                // afterwards runs once.
                if (!state.compareAndSet(QUEUED, BEGAN)) {
                    // The watchdog gave up and called <code>afterwards</code>.
                    return;
                }
                try {
                    showQuietly(show, "the error");
                } finally {
                    // Also when the dialog failed, so that the caller is not kept waiting.
                    afterwards.run();
                }
            });
        } catch (final RuntimeException e) {
            // Platform.runLater refused the task; continue without the dialog.
            LOGGER.log(Level.SEVERE, "The error dialog could not be queued.", e);
            afterwards.run();
            return;
        }

        // The watchdog only covers a dialog that never starts; once BEGAN, afterwards waits for
        // the dialog call to return.
        Thread watchdog = new Thread(() -> {
            try {
                Thread.sleep(appearsWithinMs);
            } catch (InterruptedException ignored) {
                // Woken early: check the state now.
            }
            if (state.compareAndSet(QUEUED, GAVE_UP)) {
                LOGGER.severe("The error dialog did not come up within " + appearsWithinMs + " ms, it is not shown.");
                afterwards.run();
            }
        }, "error dialog watchdog");
        // Daemon, so a sleeping watchdog does not keep the JVM alive.
        watchdog.setDaemon(true);
        watchdog.start();
    }

    /**
     * Shows a dialog, never letting an exception thrown by it travel any further upstream.
     *
     * @param show  the dialog creation, at least one JavaFX call
     * @param what  a short description of what should have come up, for the log
     */
    private static void showQuietly(Runnable show, String what) {
        try {
            show.run();
        } catch (RuntimeException e) {
            LOGGER.log(Level.SEVERE, "The error dialog could not be shown: " + what, e);
        }
    }

    /**
     * Opens an error dialog, unless an identical one is already on screen or the burst limit has
     * been reached.
     *
     * <p>The key leaves the set of open dialogs when the dialog creation has returned or failed.
     *
     * @param key   the identity of the dialog, see {@link #exceptionDialogKey}
     * @param show  the dialog creation, at least one JavaFX call
     */
    private void showExceptionDialog(String key, Runnable show) {
        // Claiming the key before the burst check means that of concurrent identical calls only
        // one gets through.
        if (!exceptionDialogs.add(key)) {
            LOGGER.config("An error dialog with the same text is already open, it is not opened again: " + key);
            return;
        }
        // A refused dialog is not added to the window, so refusals do not extend the burst.
        if (!withinTheBurstLimit()) {
            exceptionDialogs.remove(key);
            LOGGER.config("Too many error dialogs in a short time, this one is not opened: " + key);
            return;
        }
        try {
            Platform.runLater(() -> {
                try {
                    show.run();
                } catch (RuntimeException e) {
                    LOGGER.log(Level.SEVERE, "The error dialog could not be shown: " + key, e);
                    return;
                } finally {
                    // Runs on success and on failure, so the same text can open again once this
                    // dialog is gone.
                    exceptionDialogs.remove(key);
                }
            });
        } catch (RuntimeException e) {
            // The task was never queued, so nothing else would take the key out of the set.
            exceptionDialogs.remove(key);
            // Rethrown so that the caller learns the toolkit refused the task.
            throw e;
        }
    }

    /**
     * Records the opening of an error dialog, unless the burst limit has already been reached
     * within the burst window.
     *
     * <p>{@code System.nanoTime()} is monotonic, so a burst cannot be dodged by moving the clock.
     *
     * @return {@code true} if this dialog may be opened
     */
    private boolean withinTheBurstLimit() {
        long now = System.nanoTime();
        // Callers come from any thread, and ArrayDeque is not thread-safe.
        synchronized (opened) {
            // The subtraction form stays correct when nanoTime wraps. With 5 per 10 s: dialogs at
            // 0, 1, 2, 3 and 4 s let none through at 5 s; at 10 s the first one expires (10 - 0 >=
            // 10) and one more may open.
            while (!opened.isEmpty() && now - opened.peekFirst() >= burstWindowNanos) {
                opened.removeFirst();
            }
            if (opened.size() >= burstLimit) {
                return false;
            }
            opened.addLast(now);
            return true;
        }
    }

    /**
     * The identity of an error dialog: two calls with the same kind, shown text and exception are
     * the same error to the user, whatever the objects behind them look like.
     */
    private static String exceptionDialogKey(String kind, String shortDescription, String detailedDescription, Throwable exception) {
        return kind
            + "|" + shortDescription
            + "|" + detailedDescription
            + "|" + describe(exception);
    }

    /** Class and message of the exception; the returned text is compared, not displayed. */
    private static String describe(Throwable exception) {
        if (exception == null) {
            // With no exception the key ends in an empty field.
            return "";
        }
        try {
            return exception.getClass().getName() + ": " + exception.getMessage();
        } catch (final RuntimeException ignored) {
            // getMessage() threw; the class name has to do.
            return exception.getClass().getName();
        }
    }

}
