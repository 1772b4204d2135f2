/*
 * Opens the events view once through EventsMode and checks its single events table. The table
 * mixes individual calls, group calls, streams and journal records, newest first, and the channel
 * combo box narrows the table and restores it. Applying a later start date reloads fewer rows. The
 * date test then sets the start three hours back, applies it, and waits for the original row count
 * so that state does not leak.
 */
package com.norvivex.recorder.gui.controllers.lists;

import com.norvivex.recorder.EventsMode;
import com.norvivex.recorder.Fx;
import com.norvivex.recorder.Globals;
import com.norvivex.recorder.data.Call;
import com.norvivex.recorder.data.EventRow;
import com.norvivex.recorder.gui.date.DatePicker;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javafx.scene.control.ComboBox;
import javafx.scene.control.TableView;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The events view on the stand-in: the four lists in one table, the channel filter, the date range. */
class EventsViewTest {

    /**
     * Shared by both tests; the window stays open until close().
     */
    private static UserListController list;

    @BeforeAll
    static void open() throws Exception {
        list = EventsMode.open().getUserListController();
    }

    @AfterAll
    static void close() throws Exception {
        EventsMode.close();
    }

    @Test
    @SuppressWarnings("unchecked")
    void theFourListsFillOneTableNewestFirstAndTheChannelFilterNarrowsIt() throws Exception {
        List<EventRow> rows = Fx.call(() -> new ArrayList<>(list.getEventsTableView().getItems()));
        // A stream is a group call whose call type is STREAM_AUDIO.
        assertTrue(rows.stream().anyMatch(r -> r.getPureType() == EventRow.TYPE.IndividualCall));
        assertTrue(rows.stream().anyMatch(r -> r.getPureType() == EventRow.TYPE.GroupCall && r.hasChannel()));
        assertTrue(rows.stream().anyMatch(r -> r.getPureType() == EventRow.TYPE.GroupCall
            && r.getGroupCall().getType() == Call.TYPE.STREAM_AUDIO));
        // A journal record takes its user's name from the call rows.
        EventRow connected = rows.stream().filter(r -> r.getPureType() == EventRow.TYPE.JournalRecord
            && "connection".equals(r.getJournalRecord().getType())).findFirst().orElseThrow();
        assertEquals("Anna", connected.getCallerName());
        // Each row must begin no later than the row above it; equal dates pass.
        for (int i = 1; i < rows.size(); i++) {
            assertFalse(rows.get(i).getBeginDate().after(rows.get(i - 1).getBeginDate()), "newest first");
        }

        ComboBox<Object> channels = Fx.call(() -> (ComboBox<Object>) list.lookup(".combo-box"));
        // The first combo item is the unfiltered choice, and its label carries the total row
        // count.
        assertTrue(Fx.call(() -> channels.getItems().get(0).toString()).startsWith("All channels (" + rows.size() + ")"));
        Fx.run(() -> channels.getSelectionModel().select(channels.getItems().stream()
            .filter(c -> c.toString().startsWith("Dispatch (")).findFirst().orElseThrow()));
        // Choosing Dispatch filters the same table in place; the result must be non-empty and
        // strictly smaller.
        List<EventRow> dispatch = Fx.call(() -> new ArrayList<>(list.getEventsTableView().getItems()));
        assertFalse(dispatch.isEmpty());
        assertTrue(dispatch.size() < rows.size());
        assertTrue(dispatch.stream().allMatch(r -> "Dispatch".equals(r.getChannelName())));
        // Selecting index 0 again brings back every row.
        Fx.run(() -> channels.getSelectionModel().select(0));
        assertEquals(rows.size(), Fx.call(() -> list.getEventsTableView().getItems().size()));
    }

    @Test
    void applyLoadsOnlyTheChosenRange() throws Exception {
        TableView<EventRow> table = list.getEventsTableView();
        int all = Fx.call(() -> table.getItems().size());
        // The shorter range starts 45 minutes before now.
        Date from = new Date(System.currentTimeMillis() - 45 * 60_000);
        try {
            Fx.run(() -> {
                ((DatePicker) list.lookupAll("*").stream().filter(n -> n instanceof DatePicker).findFirst().orElseThrow())
                    .setDateTime(from);
                // Apply is found by its localised text, so the lookup follows the current
                // language.
                EventsMode.button(list, Globals.getStringString("apply")).fire();
            });
            // The reload counts as done when the table is non-empty, smaller than before, and
            // Apply is enabled again, within 30 seconds.
            Fx.waitFor("the shorter range", 30_000, () -> !table.getItems().isEmpty() && table.getItems().size() < all
                && !EventsMode.button(list, Globals.getStringString("apply")).isDisabled());
            // No row may begin before the chosen start.
            assertTrue(Fx.call(() -> table.getItems().stream().allMatch(r -> !r.getBeginDate().before(from))));
        } finally {
            Fx.run(() -> {
                ((DatePicker) list.lookupAll("*").stream().filter(n -> n instanceof DatePicker).findFirst().orElseThrow())
                    .setDateTime(new Date(System.currentTimeMillis() - 3 * 3600_000));
                EventsMode.button(list, Globals.getStringString("apply")).fire();
            });
            Fx.waitFor("the default range", 30_000, () -> table.getItems().size() == all
                && !EventsMode.button(list, Globals.getStringString("apply")).isDisabled());
        }
    }
}
