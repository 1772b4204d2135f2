/*
 * Exports three group calls to a CSV file through ExportManager, then reads the file back with
 * opencsv. The test checks the header row and how group names are written. Names starting with =
 * or @ must come out prefixed with a single quote, and a name containing a comma must stay a
 * single cell.
 */
package com.norvivex.recorder.export;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import au.com.bytecode.opencsv.CSVReader;

import com.norvivex.recorder.Fx;
import com.norvivex.recorder.data.GroupCall;

import java.io.File;
import java.io.FileReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;

import javafx.collections.FXCollections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExportManagerTest {

    @Test
    void aTabsRowsAreWrittenWithFormulaCellsEscaped(@TempDir Path dir) throws Exception {
        Fx.start();
        // The toolkit is started first, and the manager is then built on the JavaFX thread through
        // Fx.call.
        ExportManager exportManager = Fx.call(ExportManager::new);
        // The rows are handed over first; writeGroupCall below then writes those rows to the given
        // file.
        exportManager.createGroupCallExport(FXCollections.observableArrayList(
                call(1, "=HYPERLINK(\"http://x\")"), call(2, "Fire, Brigade"), call(3, "@cmd")));
        File csv = dir.resolve("group_call.csv").toFile();

        exportManager.writeGroupCall(csv);

        try (CSVReader reader = new CSVReader(new FileReader(csv, StandardCharsets.UTF_8))) {
            List<String[]> rows = reader.readAll();
            // One header row plus the three calls gives 4 rows.
            assertEquals(4, rows.size());
            assertArrayEquals(new String[]{"ID", "Group ID", "Group name", "Started", "Ended", "Length"}, rows.get(0));
            assertEquals("'=HYPERLINK(\"http://x\")", rows.get(1)[2]);
            // CSV quoting keeps "Fire, Brigade" in one field instead of splitting it at the comma.
            assertEquals("Fire, Brigade", rows.get(2)[2]);
            assertEquals("'@cmd", rows.get(3)[2]);
        }
    }

    /**
     * Every call has begin 0, end 60000 ms and duration 60; only the id and the group name vary,
     * so they are the only values that differ between rows.
     */
    private static GroupCall call(int id, String group) {
        GroupCall call = new GroupCall();
        call.setId(id);
        call.setGroupName(group);
        call.setBeginDate(new Date(0));
        call.setEndDate(new Date(60_000));
        call.setDuration(60L);
        return call;
    }
}
