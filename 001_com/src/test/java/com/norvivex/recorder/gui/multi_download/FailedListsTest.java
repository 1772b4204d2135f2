/*
 * Feeds FailedLists twelve entries of three kinds (calls left out, a reason per call name,
 * failures with an exception) and checks the text describe builds from them.
 */
package com.norvivex.recorder.gui.multi_download;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The failure list at the end of a mass download: failures first, at most ten lines, the rest counted. */
class FailedListsTest {

    @Test
    void failuresComeFirstAndTheLinesPastTenAreCounted() {
        FailedLists lists = new FailedLists();
        lists.addLeftOut("Anna (2)", "Group calls", List.of(1, 2, 3, 4, 5, 6, 7));
        for (int i = 1; i <= 8; i++) {
            lists.addReason("IC_30" + i, i == 1 ? " " : "404\n  not found");
        }
        lists.addLeftOut("Boris (3)", "Streams", List.of(9));
        lists.add("Carla (4)", "Individual calls", new IllegalStateException("refused"));
        lists.addLeftOut("Carla (4)", "Streams", List.of(8));

        String[] lines = lists.describe().split("\n");
        assertEquals(11, lines.length);
        assertEquals("Anna (2) - Group calls: 7 calls left out, their dates could not be read (call ids 1, 2, 3, 4, 5 and 2 more)", lines[0]);
        assertEquals("IC_301: ?", lines[1]);
        assertEquals("IC_302: 404 not found", lines[2]);
        assertEquals("Carla (4) - Individual calls: refused", lines[9]);
        assertEquals("... (+2)", lines[10]);
    }
}
