/*
 * Opens the events view with the On map toggle fired. Events are selected by calling the table
 * row's click handler, and the map's pin layers and the list of users without a position are then
 * read. The second test swaps Globals.CONNECTION_MANAGER for a dynamic proxy that records the
 * getGpsData arguments and fails the request. It checks the error popup and the requested time
 * range, and it puts the real manager back in a finally block.
 */
package com.norvivex.recorder.gui.controllers.onmap;

import com.gluonhq.maps.demo.PoiLayer;
import com.norvivex.recorder.EventsMode;
import com.norvivex.recorder.Fx;
import com.norvivex.recorder.Globals;
import com.norvivex.recorder.data.EventRow;
import com.norvivex.recorder.gui.controllers.MainWindowController;
import com.norvivex.recorder.gui.controllers.eventsdata.EventsTableRow;
import com.norvivex.recorder.gui.controllers.eventsdata.TimelineMapPanelController;
import com.norvivex.recorder.gui.controllers.userdata.tabs.messages.MessagePopup;
import com.norvivex.recorder.gui.date.DateRange;
import com.norvivex.recorder.models.UserDataModel;
import com.norvivex.recorder.network.ConnectionManager;
import com.norvivex.recorder.network.data.ResultConsumer;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.control.ListView;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * With "On map" on, the selected event's participants on the map from the stand-in's GPS,
 * users without a position listed, and the popup when no position can be had.
 */
class OnmapPanelTest {

    /**
     * Opened once for the class, with On map already switched on.
     */
    private static MainWindowController main;
    private static OnmapPanelController map;

    @BeforeAll
    static void open() throws Exception {
        main = EventsMode.open();
        TimelineMapPanelController panels = main.getTimelineMapPanelController();
        // The map controller is read from a field of the timeline and map panels controller.
        map = panels.onmapPanelController;
        Fx.run(() -> EventsMode.button(main.getUserListController(), "On map").fire());
    }

    @AfterAll
    static void close() throws Exception {
        EventsMode.close();
    }

    /**
     * Finds a loaded event by pure type and id; orElseThrow fails the test if it is not in the
     * table.
     */
    private static EventRow event(EventRow.TYPE type, int id) throws Exception {
        return Fx.call(() -> main.getUserListController().getEventsTableView().getItems().stream()
            .filter(r -> r.getPureType() == type && r.getId() == id).findFirst().orElseThrow());
    }

    /** A click on the event's row in the table. */
    private static void select(EventRow event) throws Exception {
        // Calls the row click handler with the window's player row and server port, and false as
        // the last argument.
        Fx.run(() -> EventsTableRow.onEvenrRowClick(
            main.getTimelineMapPanelController().getTimelinePanelController().getAudioPlayerRow(),
            main.getUserListController().getServerPort(), event, false));
    }

    /**
     * Gathers the children of every PoiLayer on the map; each child counts as one pin.
     */
    private static List<Node> pins() {
        return map.getOnmapPanel().getChildrenUnmodifiable().stream().filter(n -> n instanceof PoiLayer)
            .flatMap(l -> ((PoiLayer) l).getChildrenUnmodifiable().stream()).collect(Collectors.toList());
    }

    @SuppressWarnings("unchecked")
    private static List<String> unknown() {
        // The list counts only while its parent is visible; a hidden list reads as empty even if
        // it still holds names.
        ListView<String> list = (ListView<String>) map.lookup(".list-view");
        return list.getParent().isVisible() ? new ArrayList<>(list.getItems()) : List.of();
    }

    @Test
    void theParticipantsOfTheSelectedEventAreOnTheMapOrListedAsUnknown() throws Exception {
        // Group call 102: Boris has a fix 100 s before it, Anna only half an hour before (a
        // previous-position pin with its time as a hint), Carla none in the day before.
        select(event(EventRow.TYPE.GroupCall, 102));
        Fx.waitFor("the pins", 10_000, () -> pins().size() == 2);
        assertEquals(List.of("Carla"), Fx.call(OnmapPanelTest::unknown));
        // Exactly one pin has an onMouseEntered handler, the previous-position pin that carries a
        // time hint.
        assertEquals(1, Fx.call(() -> pins().stream().filter(p -> p.getOnMouseEntered() != null).count()));

        // Individual call 303: both ends have a fix just before it, and no one else is pinned.
        select(event(EventRow.TYPE.IndividualCall, 303));
        Fx.waitFor("the pins", 10_000, () -> pins().size() == 2 && unknown().isEmpty());
        // With both fixes recent, no pin has a hover handler.
        assertEquals(0, Fx.call(() -> pins().stream().filter(p -> p.getOnMouseEntered() != null).count()));

        // Individual call 301: neither end has a position yet.
        select(event(EventRow.TYPE.IndividualCall, 301));
        Fx.waitFor("the unknown list", 10_000, () -> unknown().size() == 2);
        assertTrue(Fx.call(() -> unknown().containsAll(List.of("Anna", "Boris")) && pins().isEmpty()));
    }

    @Test
    void positionsAreAskedFromADayBeforeToAMinuteAfterAndAFailureShowsThePopup() throws Exception {
        EventRow call = event(EventRow.TYPE.IndividualCall, 303);
        List<Object[]> asked = new ArrayList<>();
        ConnectionManager real = Globals.CONNECTION_MANAGER;
        Globals.CONNECTION_MANAGER = (ConnectionManager) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { ConnectionManager.class }, (proxy, method, args) -> {
                // Every method except getGpsData is forwarded to the real manager.
                if (!method.getName().equals("getGpsData")) return method.invoke(real, args);
                asked.add(args);
                ((ResultConsumer<String>) args[3]).accept(null, new IOException("gate down"));
                return null;
            });
        try {
            select(call);
            Fx.waitFor("the popup", 10_000, () -> Window.getWindows().stream()
                .anyMatch(w -> w instanceof MessagePopup && w.isShowing()));
        } finally {
            // Restored in finally so that a timeout still leaves the real manager for later tests;
            // any message popup is hidden too.
            Globals.CONNECTION_MANAGER = real;
            Fx.run(() -> new ArrayList<>(Window.getWindows()).stream().filter(w -> w instanceof MessagePopup)
                .forEach(Window::hide));
        }
        // Only the first recorded request is inspected.
        Object[] args = asked.get(0);
        long begin = call.getBeginDate().getTime();
        DateRange range = (DateRange) args[2];
        // The range runs from 24 hours before the call's begin, 86,400,000 ms, to 60,000 ms after
        // it.
        assertEquals(begin - 24 * 3600_000L, range.getStartDate().getTime());
        assertEquals(begin + 60_000L, range.getEndDate().getTime());
        // Argument 1 must hold the user ids 1 and 4, in any order.
        assertEquals(List.of(1, 4), ((List<?>) args[1]).stream().sorted().collect(Collectors.toList()));
        // Arguments 4 and 5 must be 1 and UserDataModel.DEF_PER_PAGE.
        assertEquals(List.of(1, UserDataModel.DEF_PER_PAGE), List.of(args[4], args[5]));
    }
}
