/*
 * Builds EventRow values for a journal record, an individual call and several group calls, passes
 * them to ChannelRows.of, and checks the kinds, order, names, indices and counters of the
 * resulting rows. The groupCall helper makes one PTT session per speaker id, so speaker counting
 * can be checked.
 */
package com.norvivex.recorder.gui.controllers.eventsdata;

import com.norvivex.recorder.data.EventRow;
import com.norvivex.recorder.data.GroupCall;
import com.norvivex.recorder.data.IndividualCall;
import com.norvivex.recorder.data.JournalRecord;
import com.norvivex.recorder.data.PTTSession;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The rows of the timeline grouped by channel. */
class ChannelRowsTest {

    /**
     * Each speaker id becomes one PTTSession with null times; the test uses call type 2 with group
     * 0 and an empty name for the row expected under STREAMS.
     */
    private static EventRow groupCall(int channelId, String channel, int callType, Integer... speakers) {
        GroupCall call = new GroupCall();
        call.setGroupId(channelId);
        call.setGroupName(channel);
        call.setCallType(callType);
        ArrayList<PTTSession> ptts = new ArrayList<>();
        for (Integer speaker : speakers) {
            ptts.add(new PTTSession(null, null, speaker, "", ""));
        }
        call.setPttSessions(ptts);
        return new EventRow(call);
    }

    @Test
    void callsGroupByChannelNamedFirstThenIndividualCallsStreamsAndJournal() {
        EventRow journal = new EventRow(new JournalRecord());
        EventRow individual = new EventRow(new IndividualCall());
        EventRow stream = groupCall(0, "", 2, 3);
        // A channel whose name is a single space still forms its own channel row; it keeps id 7
        // and is listed with the name "".
        EventRow unnamed = groupCall(7, " ", 0, 5);
        EventRow patrol = groupCall(2, "Patrol", 0, 3, 4);
        EventRow dispatch1 = groupCall(1, "Dispatch", 0, 2, 0, 2);
        EventRow dispatch2 = groupCall(1, "Dispatch", 0, 4);
        ChannelRows rows = ChannelRows.of(List.of(journal, individual, stream, unnamed, patrol, dispatch1, dispatch2));

        // Channel rows come first, Dispatch (id 1), Patrol (id 2), then the blank one, followed by
        // one row each for individual calls, streams and the journal.
        assertEquals(List.of(ChannelRows.Kind.CHANNEL, ChannelRows.Kind.CHANNEL, ChannelRows.Kind.CHANNEL,
                ChannelRows.Kind.INDIVIDUAL_CALLS, ChannelRows.Kind.STREAMS, ChannelRows.Kind.JOURNAL),
            rows.getRows().stream().map(ChannelRows.Row::getKind).collect(Collectors.toList()));
        assertEquals(List.of("Dispatch", "Patrol", ""),
            rows.getChannelRows().stream().map(ChannelRows.Row::getName).collect(Collectors.toList()));
        // Both calls on channel 1 map to the same row object.
        ChannelRows.Row dispatch = rows.rowOf(dispatch2);
        assertSame(dispatch, rows.rowOf(dispatch1));
        // Two calls; user 2 speaks twice and user 0 is nobody.
        assertEquals(List.of(0, 2, 2), List.of(dispatch.getIndex(), dispatch.getCalls(), dispatch.getSpeakers()));
        assertEquals(7, rows.rowOf(unnamed).getChannelId());
        // The three fixed rows take indices 3, 4 and 5, after the three channel rows.
        assertEquals(List.of(3, 4, 5), List.of(rows.rowOf(individual).getIndex(), rows.rowOf(stream).getIndex(),
            rows.rowOf(journal).getIndex()));
    }
}
