/*
 * Records a window's placement as a semicolon-separated string of maximized flag, screen bounds,
 * window bounds and always-on-top flag, and puts the window back from it. After start, one
 * listener on width, height, x and y reschedules a save on each change, so a burst of moves yields
 * one save.
 */
package com.norvivex.recorder.dc;

import java.text.ParseException;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.geometry.Rectangle2D;
import javafx.stage.Screen;
import javafx.stage.Window;
import javafx.util.Duration;

public class FrameState {

    /**
     * Milliseconds of quiet after the last size or position change before save runs.
     */
    private static final double DELAY = 300.0;

    private final Window window;
    private final String id;
    /**
     * One shared instance so removeListeners detaches exactly what setupListeners attached.
     */
    private final ChangeListener<Number> listener;

    private boolean maxed;
    private boolean alwaysTop;
    private Rectangle2D screenBounds;
    private Rectangle2D windowBounds;
    private Timeline saveTimeline;

    public FrameState(Window window, String id) {
        this.window = window;
        this.id = id;

        this.listener = (observable, oldValue, newValue) -> {
            // delay changes so all are processed together
            scheduleSave();
        };
    }

    /**
     * Needs at least nine tokens, a flag then eight numbers; Boolean.parseBoolean never throws, so
     * only the numbers are checked and extra tokens are ignored.
     * "false;0;0;1920;1080;100;50;800;600" passes, "true;0;0" fails on a missing token, and null
     * fails inside StringTokenizer.
     */
    public static boolean isValid(String state) {
        try {
            final StringTokenizer st = new StringTokenizer(state, ";");
            Boolean.parseBoolean(st.nextToken());
            Double.parseDouble(st.nextToken());
            Double.parseDouble(st.nextToken());
            Double.parseDouble(st.nextToken());
            Double.parseDouble(st.nextToken());
            Double.parseDouble(st.nextToken());
            Double.parseDouble(st.nextToken());
            Double.parseDouble(st.nextToken());
            Double.parseDouble(st.nextToken());
        } catch(final NoSuchElementException | NullPointerException | NumberFormatException e) {
            return false;
        }

        return true;
    }

    /**
     * Queued on the JavaFX application thread, so a start followed by a stop run in that order.
     */
    public void start() {
        Platform.runLater(() -> setupListeners());
    }

    public void stop() {
        Platform.runLater(() -> removeListeners());
    }

    /**
     * Moves the window only when the saved screen bounds exactly equal an attached screen's bounds
     * and it was not maximized; saved bounds 0,0,1920,1080 with one 2560x1440 screen change
     * nothing, and with no state parsed equals(null) is false, so the window stays put.
     */
    public void restore(boolean resize) {
        boolean found = false;
        final List<Screen> screens = Screen.getScreens();
        for (Screen screen : screens) {
            if (screen.getBounds().equals(getScreenBounds())) {
                found = true;
                break;
            }
        }

        if (found && !isMaxed()) {
            final Rectangle2D bounds = getWindowBounds();
            window.setX(bounds.getMinX());
            window.setY(bounds.getMinY());
            if (resize) {
                window.setWidth(bounds.getWidth());
                window.setHeight(bounds.getHeight());
            }
        }
    }

    public void save() {
    }

    private void setupListeners() {
        window.widthProperty().addListener(listener);
        window.heightProperty().addListener(listener);
        window.xProperty().addListener(listener);
        window.yProperty().addListener(listener);
    }

    private void removeListeners() {
        window.widthProperty().removeListener(listener);
        window.heightProperty().removeListener(listener);
        window.xProperty().removeListener(listener);
        window.yProperty().removeListener(listener);
    }

    /**
     * Each change stops the pending timeline and starts a fresh one, so moves every 16 ms during a
     * drag end in a single save 300 ms after the last move, run on the JavaFX thread.
     */
    private void scheduleSave() {
        if (saveTimeline != null) {
            saveTimeline.stop();
        }

        saveTimeline = new Timeline(new KeyFrame(Duration.millis(DELAY),
                event -> save()));
        saveTimeline.play();
    }

    /**
     * Reads the layout toString writes; a missing tenth token sets alwaysTop to false, fields set
     * before a bad token keep their new values, and any parse error becomes a ParseException at
     * offset 0.
     */
    private void parseState(String state) throws ParseException {
        try {
            final StringTokenizer st = new StringTokenizer(state, ";");
            this.maxed = Boolean.parseBoolean(st.nextToken());
            this.screenBounds = new Rectangle2D(Double.parseDouble(st.nextToken()),
                    Double.parseDouble(st.nextToken()), Double.parseDouble(st.nextToken()),
                    Double.parseDouble(st.nextToken()));
            this.windowBounds = new Rectangle2D(Double.parseDouble(st.nextToken()),
                    Double.parseDouble(st.nextToken()), Double.parseDouble(st.nextToken()),
                    Double.parseDouble(st.nextToken()));
            if (st.hasMoreTokens()) {
                this.alwaysTop = Boolean.parseBoolean(st.nextToken());
            } else {
                this.alwaysTop = false;
            }
        } catch(final NoSuchElementException | NullPointerException | NumberFormatException e) {
            throw new ParseException("s", 0);
        }
    }

    /**
     * First screen the window's rectangle overlaps, or null when it lies off every screen.
     */
    private Screen getDominantScreen() {
        final List<Screen> screens = Screen.getScreensForRectangle(window.getX(),
                window.getY(), window.getWidth(), window.getHeight());
        return screens.isEmpty() ? null : screens.get(0);
    }

    /**
     * Writes ten tokens in parseState's order with doubles in Java form, such as
     * "false;0.0;0.0;1920.0;1080.0;100.0;50.0;800.0;600.0;false"; both bounds must be set or a
     * NullPointerException follows.
     */
    @Override
    public String toString() {
        return maxed + ";" + screenBounds.getMinX() + ";" + screenBounds.getMinY() + ";" +
                screenBounds.getWidth() + ";" + screenBounds.getHeight() + ";" +
                windowBounds.getMinX() + ";" + windowBounds.getMinY() + ";" +
                windowBounds.getWidth() + ";" + windowBounds.getHeight() + ";" +
                alwaysTop;
    }

    private boolean isMaxed() {
        return maxed;
    }

    private void setMaxed(boolean maxed) {
        this.maxed = maxed;
    }

    private Rectangle2D getScreenBounds() {
        return screenBounds;
    }

    private void setScreenBounds(Rectangle2D screenBounds) {
        this.screenBounds = screenBounds;
    }

    private Rectangle2D getWindowBounds() {
        return windowBounds;
    }

    private void setWindowBounds(Rectangle2D windowBounds) {
        this.windowBounds = windowBounds;
    }
}
