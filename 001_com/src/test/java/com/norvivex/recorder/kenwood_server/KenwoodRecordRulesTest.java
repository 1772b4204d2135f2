/*
 * Checks RecordUtils.getCallTypeString and FilterUtils.checkRecordData against filters built as
 * the list view builds them. It also checks ControlPane's default start time under a changed
 * default zone, and RecordListController's decode actions against a RecordService whose answers
 * are fixed in the test. The filter helper builds each Filter on the FX thread from a column name,
 * the localized text of a condition key and a value.
 */
package com.norvivex.recorder.kenwood_server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvivex.recorder.Fx;
import com.norvivex.recorder.Globals;
import com.norvivex.recorder.data.Server;
import com.norvivex.recorder.gui.date.DateRange;
import com.norvivex.recorder.gui.filters.Filter;
import com.norvivex.recorder.kenwood_server.controller.ControlPane;
import com.norvivex.recorder.kenwood_server.controller.RecordListController;
import com.norvivex.recorder.kenwood_server.model.Record;
import com.norvivex.recorder.kenwood_server.model.RecordStatus;
import com.norvivex.recorder.kenwood_server.service.RecordService;
import com.norvivex.recorder.kenwood_server.util.RecordUtils;
import com.norvivex.recorder.network.data.ResultConsumer;
import com.norvivex.recorder.utils.FilterUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.function.Consumer;

import javafx.scene.control.MenuItem;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

/**
 * The rules the Kenwood record window rests on: the call-type text, the list filters on what the
 * table shows, and decode status changes only once the server accepted them.
 */
class KenwoodRecordRulesTest {

    @Test
    void callTypeTextAndTheTypeFilterOnItsLowerCase() throws Exception {
        // 0 and 1 have names; any other number, such as 7, is shown as its digits.
        assertEquals("Individual", RecordUtils.getCallTypeString(0));
        assertEquals("Group", RecordUtils.getCallTypeString(1));
        assertEquals("7", RecordUtils.getCallTypeString(7));

        Record group = record(1, "2024-01-01T10:00:00+02:00");
        // The type filter compares with the lowercase form: "group" is accepted for type 1,
        // "Group" is not, and "individual" is not contained.
        assertTrue(FilterUtils.checkRecordData(filter("Type", "filter_is", "group"), group));
        assertFalse(FilterUtils.checkRecordData(filter("Type", "filter_is", "Group"), group));
        assertFalse(FilterUtils.checkRecordData(filter("Type", "filter_contains", "individual"), group));
    }

    @Test
    void updateTimeFilterOnTheTimeAsShownOtherColumnsAndAnEmptyValue() throws Exception {
        // the time keeps the server's offset, as the table shows it
        Record record = record(0, "2024-01-01T10:00:00+02:00");
        // The shown form is yyyy.MM.dd HH:mm:ss in the record's own offset, so 10:00:00 matches
        // and the UTC hour 08:00 is not found.
        assertTrue(FilterUtils.checkRecordData(filter("Time", "filter_is", "2024.01.01 10:00:00"), record));
        assertFalse(FilterUtils.checkRecordData(filter("Time", "filter_contains", "08:00"), record));
        assertTrue(FilterUtils.checkRecordData(filter("Time", "filter_not_contains", "2023"), record));
        // a column the filter does not know rejects every record; no value accepts every record
        assertFalse(FilterUtils.checkRecordData(filter("Status", "filter_contains", "raw"), record));
        assertTrue(FilterUtils.checkRecordData(filter("Status", "filter_is", ""), record));
    }

    @Test
    void theRangeStartsAnHourBeforeNowInAZoneAwayFromUtc() throws Exception {
        Fx.start();
        TimeZone zone = TimeZone.getDefault();
        // three hours behind UTC now, two in January 2017
        TimeZone.setDefault(TimeZone.getTimeZone("America/Sao_Paulo"));
        try {
            // ControlPane is built on the FX thread. Its start must be an hour before now whatever
            // the zone, within 2 s to allow for the time the call takes.
            long start = Fx.call(() -> new ControlPane(new Server()).getStartDate().getTime());
            assertEquals(System.currentTimeMillis() - 3_600_000, start, 2_000);
        } finally {
            // The default zone is shared by the whole JVM, so it is restored even when the check
            // fails.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    void decodeStatusChangesOnlyWhenTheServerAccepts() throws Exception {
        Fx.start();
        Record raw = record(0, "2024-01-01T10:00:00Z");
        raw.setStatus(RecordStatus.RAW);
        Record converting = record(0, "2024-01-01T10:00:00Z");
        converting.setStatus(RecordStatus.CONVERTING);
        // a server that refuses to start decoding and accepts a stop
        RecordService service = new RecordService() {
            public void getAll(DateRange range, ResultConsumer<List<Record>> consumer) { consumer.accept(List.of(raw, converting), null); }
            public void startDecode(int id, Consumer<Exception> consumer) { consumer.accept(new IOException("refused")); }
            public void stopDecode(int id, Consumer<Exception> consumer) { consumer.accept(null); }
            public void get(int id, String name, ResultConsumer<File> consumer, boolean rawData) { }
            public Server getServer() { return new Server(); }
        };
        List<Window> before = Fx.call(() -> new ArrayList<>(Window.getWindows()));
        try {
            Fx.run(() -> {
                RecordListController controller = new RecordListController(service, new RecordPlayerRow(service), () -> { });
                // The refused start must leave raw as RAW, and the accepted stop must move
                // converting to RAW.
                controller.onStartDecode(raw);
                controller.onStopDecode(converting);
            });
            assertEquals(RecordStatus.RAW, raw.getStatus());
            assertEquals(RecordStatus.RAW, converting.getStatus());
            // The refused start is expected to open an error dialog: any window beyond those
            // listed before counts, within 5 s.
            Fx.waitFor("the error dialog", 5_000, () -> Window.getWindows().size() > before.size());
        } finally {
            // Only windows opened during the test are hidden; those open before are left alone.
            Fx.run(() -> new ArrayList<>(Window.getWindows()).stream().filter(w -> !before.contains(w)).forEach(Window::hide));
        }
    }

    private static Record record(int callType, String updateTime) {
        Record record = new Record();
        record.setCallType(callType);
        record.setUpdateTime(updateTime);
        return record;
    }

    private static Filter filter(String column, String conditionKey, String value) throws Exception {
        return Fx.call(() -> {
            // Filter controls are JavaFX nodes, so they are built and filled on the FX thread, and
            // the condition is chosen by the same localized text the menu shows.
            Filter filter = new Filter().create(List.of(new MenuItem(column)));
            filter.getMenuButtonParameter().setText(Globals.getStringString(conditionKey));
            filter.getTextFieldValue().setText(value);
            return filter;
        });
    }
}
