package com.norvivex.recorder;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.input.MouseButton;
import javafx.scene.robot.Robot;
import javafx.scene.control.DialogPane;
import javafx.stage.Window;

/**
 * Test support: the JavaFX toolkit, started once (tests that open windows run under Xvfb), and
 * work run on its thread.
 */
public final class Fx {

    private static boolean started;

    private Fx() {
    }

    public static synchronized void start() {
        if (!started) {
            try {
                Platform.startup(() -> { });
            } catch (IllegalStateException alreadyRunning) {
                // another test started it
            }
            Platform.setImplicitExit(false);
            started = true;
        }
    }

    public static <T> T call(Callable<T> work) throws Exception {
        start();
        FutureTask<T> task = new FutureTask<>(work);
        Platform.runLater(task);
        return task.get(30, TimeUnit.SECONDS);
    }

    public static void run(Runnable work) throws Exception {
        call(() -> {
            work.run();
            return null;
        });
    }

    /** Clicks the middle of the node with the real pointer, as a user would. */
    public static void click(Node node) throws Exception {
        run(() -> {
            Bounds bounds = node.localToScreen(node.getBoundsInLocal());
            Robot robot = new Robot();
            robot.mouseMove(bounds.getCenterX(), bounds.getCenterY());
            robot.mouseClick(MouseButton.PRIMARY);
        });
    }

    /** Waits until the condition, checked on the JavaFX thread, holds; fails after the timeout. */
    public static void waitFor(String what, long timeoutMs, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!call(condition::getAsBoolean)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(100);
        }
    }

    /** The dialogs (alerts) now showing; call on the JavaFX thread. */
    public static List<DialogPane> dialogs() {
        return Window.getWindows().stream()
            .filter(w -> w.getScene() != null && w.getScene().getRoot() instanceof DialogPane)
            .map(w -> (DialogPane) w.getScene().getRoot())
            .collect(Collectors.toList());
    }
}
