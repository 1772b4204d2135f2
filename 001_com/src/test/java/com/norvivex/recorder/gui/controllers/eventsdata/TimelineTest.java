/*
 * Opens the events view once through EventsMode and exercises its timeline: rows by user or by
 * channel, zoom and scroll, the name column width, and a click on a bar. The controller and panel
 * are shared across tests, so a test that changes a saved setting restores it in a finally block.
 * Input is built as JavaFX events fired straight at nodes on the FX thread. Results are read from
 * the panel's scale, offset and column width, the events table selection, the player row and the
 * settings manager.
 */
package com.norvivex.recorder.gui.controllers.eventsdata;

import com.norvivex.recorder.EventsMode;
import com.norvivex.recorder.Fx;
import com.norvivex.recorder.Globals;
import com.norvivex.recorder.data.EventRow;
import com.norvivex.recorder.gui.controllers.MainWindowController;
import com.norvivex.recorder.settings.TimelineNameColumnSettings;
import com.norvivex.recorder.settings.TimelineRowsBySettings;

import java.util.List;
import java.util.stream.Collectors;

import javafx.event.Event;
import javafx.event.EventType;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The timeline of the events view on the stand-in: rows by user or channel (saved), zoom
 * and scroll by buttons, keys and wheel within 1..500, the name column width (saved), a click on a
 * bar selects its event and loads the player.
 */
class TimelineTest {

    /**
     * Static because the window is opened once in open() and closed in close(); each test sees the
     * state the previous one left.
     */
    private static MainWindowController main;
    private static TimelinePanelController controller;
    private static TimelinePanel panel;

    @BeforeAll
    static void open() throws Exception {
        main = EventsMode.open();
        controller = main.getTimelineMapPanelController().getTimelinePanelController();
        panel = controller.getTimelinePanel();
        // Waits until the name column lists Anna, which the tests take as the first events having
        // arrived.
        Fx.waitFor("the rows", 10_000, () -> names().contains("Anna"));
        // The update that follows the last loaded list by a second resets the zoom: let it pass.
        Thread.sleep(2500);
    }

    @AfterAll
    static void close() throws Exception {
        EventsMode.close();
    }

    /**
     * Collects the text of each Label with style class name under #nameColumn; lookupAll returns a
     * set, so callers test membership only.
     */
    private static List<String> names() {
        return controller.lookup("#nameColumn").lookupAll(".name").stream()
            .filter(n -> n instanceof Label).map(n -> ((Label) n).getText()).collect(Collectors.toList());
    }

    /**
     * Reads the current value of the given setting type from the global settings manager.
     */
    private static String saved(Class<? extends com.norvivex.recorder.settings.Settings> setting) {
        return Globals.SETTINGS_MANAGER.getSettings(setting).getValue();
    }

    @Test
    void rowsByUserOrByChannelAndTheChoiceIsSaved() throws Exception {
        // An individual call has rows for both ends, a group call one for each listener.
        assertTrue(Fx.call(TimelineTest::names).containsAll(List.of("Anna", "Boris", "Carla", "dispatcher")));
        try {
            // fire() runs the button's action directly, without pointer handling.
            Fx.run(() -> EventsMode.button(controller, "Channel").fire());
            List<String> rows = Fx.call(TimelineTest::names);
            assertTrue(rows.contains("Dispatch") && rows.contains("Patrol"), rows.toString());
            // Each of the three non-channel rows carries a count in parentheses after its label.
            assertTrue(rows.stream().anyMatch(r -> r.startsWith("Individual calls (")));
            assertTrue(rows.stream().anyMatch(r -> r.startsWith("Streams (")));
            assertTrue(rows.stream().anyMatch(r -> r.startsWith("Journal (")));
            assertEquals(TimelineRowsBySettings.CHANNEL, saved(TimelineRowsBySettings.class));
        } finally {
            // Restored in finally so later tests see user rows even if an assertion above fails.
            Fx.run(() -> EventsMode.button(controller, "User").fire());
        }
        assertEquals(TimelineRowsBySettings.USER, saved(TimelineRowsBySettings.class));
        assertTrue(Fx.call(TimelineTest::names).contains("Anna"));
    }

    @Test
    void zoomAndScrollByButtonsKeysAndWheelWithinOneToFiveHundred() throws Exception {
        // Each zoom-in step here doubles the scale: the button takes it from 1 to 2, the key below
        // from 2 to 4.
        Fx.run(() -> EventsMode.button(controller, "+").fire());
        assertEquals(2.0, Fx.call(panel::getRealScale));
        Fx.run(() -> {
            // The pointer is reported entering the controller before the key press is sent; the
            // key event is PLUS with Control held.
            Event.fireEvent(controller, mouse(MouseEvent.MOUSE_ENTERED, 0, 1));
            Event.fireEvent(panel, new KeyEvent(KeyEvent.KEY_PRESSED, "+", "+", KeyCode.PLUS, false, true, false, false));
        });
        assertEquals(4.0, Fx.call(panel::getRealScale));
        // Control with a vertical delta of 40 zooms from 4 to 4.8, a factor of 1.2 for this delta.
        Fx.run(() -> Event.fireEvent(panel, wheel(false, true, 0, 40)));
        assertEquals(4.8, Fx.call(panel::getRealScale), 1e-9);
        double offset = Fx.call(panel::getOffsetX);
        // Shift with a horizontal delta of -200 scrolls, and the offset must grow.
        Fx.run(() -> Event.fireEvent(panel, wheel(true, false, -200, 0)));
        assertTrue(Fx.call(panel::getOffsetX) > offset);
        Fx.run(() -> EventsMode.button(controller, "1:1").fire());
        assertEquals(1.0, Fx.call(panel::getRealScale));

        // zoomBy clamps the scale: a factor of 1000 stops at maxHScale and disables +, and a
        // factor of 1e-6 stops at 1 and disables the minus button, whose text is U+2212.
        Fx.run(() -> controller.zoomBy(1000, 0));
        assertEquals(TimelinePanel.maxHScale, Fx.call(panel::getRealScale));
        assertTrue(Fx.call(() -> EventsMode.button(controller, "+").isDisabled()));
        Fx.run(() -> controller.zoomBy(1e-6, 0));
        assertEquals(1.0, Fx.call(panel::getRealScale));
        assertTrue(Fx.call(() -> EventsMode.button(controller, "\u2212").isDisabled()));
    }

    @Test
    void theNameColumnIsDraggedSavedAndResetByDoubleClick() throws Exception {
        // The drag is measured in screen x: a press at 100 and a drag to 140 must widen the column
        // by 40.
        Node grip = Fx.call(() -> controller.lookup("#nameColumnGrip"));
        double width = Fx.call(panel::getNameColumnWidth);
        try {
            Fx.run(() -> {
                Event.fireEvent(grip, mouse(MouseEvent.MOUSE_PRESSED, 100, 1));
                Event.fireEvent(grip, mouse(MouseEvent.MOUSE_DRAGGED, 140, 1));
                Event.fireEvent(grip, mouse(MouseEvent.MOUSE_RELEASED, 140, 1));
            });
            assertEquals(width + 40, Fx.call(panel::getNameColumnWidth));
            // The width is saved once the drag ends, in the form
            // TimelineNameColumnSettings.valueOf gives.
            assertEquals(TimelineNameColumnSettings.valueOf(width + 40), saved(TimelineNameColumnSettings.class));
        } finally {
            // A click with click count 2 resets the column to its automatic width and saves AUTO.
            Fx.run(() -> Event.fireEvent(grip, mouse(MouseEvent.MOUSE_CLICKED, 140, 2)));
        }
        assertEquals(width, Fx.call(panel::getNameColumnWidth));
        assertEquals(TimelineNameColumnSettings.AUTO, saved(TimelineNameColumnSettings.class));
    }

    @Test
    void aClickOnABarSelectsItsEventAndLoadsItIntoThePlayer() throws Exception {
        // Scans the vertical middle of each row, pixel by pixel across the width, for the first
        // event that is not a journal record.
        double[] at = Fx.call(() -> {
            for (int y = TimelinePanel.rowHeight / 2; y < panel.getHeight(); y += TimelinePanel.rowHeight) {
                for (int x = 0; x < panel.getWidth(); x++) {
                    EventRow row = panel.eventRowAt(x, y);
                    if (row != null && row.getJournalRecord() == null) return new double[] { x, y };
                }
            }
            throw new AssertionError("no bar on the timeline");
        });
        EventRow event = Fx.call(() -> panel.eventRowAt(at[0], at[1]));
        // An event fired without a source takes its x and y as scene coordinates.
        Point2D scene = Fx.call(() -> panel.localToScene(at[0], at[1]));
        // Click count 1, stillSincePress true and no pick result.
        Fx.run(() -> Event.fireEvent(panel, new MouseEvent(MouseEvent.MOUSE_CLICKED, scene.getX(), scene.getY(), 0, 0,
            MouseButton.PRIMARY, 1, false, false, false, false, false, false, false, false, false, true, null)));
        // The very same EventRow instance must become the events table's selection.
        assertSame(event, Fx.call(() -> main.getUserListController().getEventsTableView().getSelectionModel().getSelectedItem()));
        String track = Fx.call(() -> controller.getAudioPlayerRow().getTrackFileNameId());
        // The player's track id must start with the event's type and id, each followed by an
        // underscore.
        assertTrue(track.startsWith(event.getType() + "_" + event.getId() + "_"), track);
    }

    /**
     * Builds a primary-button event at scene (0,0) with the given screen x; the primary button
     * counts as down for every type except released and clicked.
     */
    private static MouseEvent mouse(EventType<MouseEvent> type, double screenX, int clicks) {
        return new MouseEvent(type, 0, 0, screenX, 0, MouseButton.PRIMARY, clicks,
            false, false, false, false, type != MouseEvent.MOUSE_RELEASED && type != MouseEvent.MOUSE_CLICKED,
            false, false, false, false, true, null);
    }

    /**
     * Builds a scroll at (100,10) with equal deltas and total deltas and no text scroll units.
     */
    private static ScrollEvent wheel(boolean shift, boolean control, double deltaX, double deltaY) {
        return new ScrollEvent(ScrollEvent.SCROLL, 100, 10, 0, 0, shift, control, false, false, false, false,
            deltaX, deltaY, deltaX, deltaY, ScrollEvent.HorizontalTextScrollUnits.NONE, 0,
            ScrollEvent.VerticalTextScrollUnits.NONE, 0, 0, null);
    }
}
