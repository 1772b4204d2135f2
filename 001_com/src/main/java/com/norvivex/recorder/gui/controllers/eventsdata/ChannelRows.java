package com.norvivex.recorder.gui.controllers.eventsdata;

import com.norvivex.recorder.data.EventRow;
import com.norvivex.recorder.data.PTTSession;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Groups {@link EventRow events} into table rows - one row per channel, plus
 * one row per kind of record that has no channel of its own (individual
 * calls, streams, journal records).
 * <p>
 * Each row names its channel and counts the events and the distinct speakers
 * it holds. Channel rows come first, ordered by name with unnamed channels
 * after the named ones; the other rows follow in {@link Kind} order.
 */
public final class ChannelRows
{
    /** what is common about the calls a row groups together */
    public enum Kind
    {
        /** a channel and its calls */
        CHANNEL,

        /** the recorded individual calls */
        INDIVIDUAL_CALLS,

        /** the recorded streams and other records without a channel */
        STREAMS,

        /** journal records */
        JOURNAL
    }

    /** one row of the table, see the {@link ChannelRows master description} */
    public static final class Row
    {
        private final Kind kind;
        /** {@link EventRow#getChannelKey} for {@link Kind#CHANNEL}, else <code>null</code> */
        private final String channelKey;
        private final String name;
        private final int channelId;

        private int calls;
        private final Set<Integer> speakerIds = new HashSet<>();
        /**
         * -1 until the constructor sorts the rows. Every row in getRows() gets its place.
         */
        private int index = -1;

        private Row(Kind kind, String channelKey, String name, int channelId)
        {
            this.kind = kind;
            this.channelKey = channelKey;
            this.name = name;
            this.channelId = channelId;
        }

        public Kind getKind()
        {
            return kind;
        }

        /**
         * {@link EventRow#getChannelKey} of the channel, for {@link Kind#CHANNEL}
         * rows only
         */
        public String getChannelKey()
        {
            return channelKey;
        }

        /** the channel's name, maybe empty */
        public String getName()
        {
            return name;
        }

        /** the channel id, for {@link Kind#CHANNEL} rows only */
        public int getChannelId()
        {
            return channelId;
        }

        /** number of events on the row */
        public int getCalls()
        {
            return calls;
        }

        /** distinct speakers of the row's group and emergency calls */
        public int getSpeakers()
        {
            return speakerIds.size();
        }

        /** position of the row in {@link ChannelRows#getRows} */
        public int getIndex()
        {
            return index;
        }
    }

    /**
     * Keys are channel key strings or Kind constants. The two types never collide, so both share
     * one map.
     */
    private final Map<Object, Row> rowByKey = new HashMap<>();
    /**
     * Matched by reference, not equals(). rowOf() falls back to key lookup for other instances.
     */
    private final Map<EventRow, Row> rowByEvent = new IdentityHashMap<>();
    private final List<Row> rows;

    private ChannelRows(Collection<EventRow> events)
    {
        for (EventRow event : events)
        {
            Object key = keyOf(event);
            Row row = rowByKey.get(key);
            if (row == null)
            {
                // Rows without a channel get an empty name and channel id 0.
                row = key instanceof Kind
                    ? new Row((Kind) key, null, "", 0)
                    : new Row(Kind.CHANNEL, (String) key, nameOf(event), event.getChannelId());
                rowByKey.put(key, row);
            }
            // Every event is counted, but speakers only on channel rows.
            row.calls++;
            if (row.kind == Kind.CHANNEL)
            {
                addSpeakers(event, row.speakerIds);
            }
            rowByEvent.put(event, row);
        }

        List<Row> sorted = new ArrayList<>(rowByKey.values());
        sorted.sort(ORDER);
        for (int i = 0; i < sorted.size(); i++)
        {
            sorted.get(i).index = i;
        }
        rows = Collections.unmodifiableList(sorted);
    }

    private static final Comparator<Row> ORDER = (a, b) ->
    {
        if (a.kind != b.kind)
        {
            // CHANNEL rows first, the rest in Kind declaration order.
            return a.kind == Kind.CHANNEL ? -1
                : b.kind == Kind.CHANNEL ? 1 : a.kind.compareTo(b.kind);
        }
        if (a.kind != Kind.CHANNEL)
        {
            // There is only one row per non-channel kind, so equal kinds here mean the same row.
            return 0;
        }
        //Unnamed channels sort after the named ones.
        int byName = String.CASE_INSENSITIVE_ORDER.compare(sortName(a), sortName(b));
        if (byName == 0)
        {
            byName = sortName(a).compareTo(sortName(b));
        }
        return byName != 0 ? byName : Integer.compare(a.channelId, b.channelId);
    };

    /** name to sort by; unnamed rows get a placeholder that sorts late */
    private static String sortName(Row row)
    {
        // Unnamed channel 7 sorts as "zzzzzzzz7". Among unnamed channels the ids compare as text,
        // so 12 comes before 7.
        return row.name.trim().isEmpty() ? "zzzzzzzz" + row.channelId : row.name;
    }

    /**
     * @param events the events to group
     */
    public static ChannelRows of(Collection<EventRow> events)
    {
        return new ChannelRows(events);
    }

    private static Object keyOf(EventRow event)
    {
        // A channel event is grouped by its channel whatever its type. Only the rest are grouped
        // by type.
        if (event.hasChannel())
        {
            return event.getChannelKey();
        }
        switch (event.getPureType())
        {
            case IndividualCall: return Kind.INDIVIDUAL_CALLS;
            case JournalRecord: return Kind.JOURNAL;
            default: return Kind.STREAMS;
        }
    }

    private static String nameOf(EventRow event)
    {
        String name = event.getChannelName();
        // Null and blank names both become "".
        return name == null || name.trim().isEmpty() ? "" : name;
    }

    private static void addSpeakers(EventRow event, Set<Integer> speakers)
    {
        switch (event.getPureType())
        {
            case GroupCall:
                for (PTTSession ptt : event.getGroupCall().getPttSessions())
                {
                    Integer userId = ptt.getUserId();
                    // Null and 0 user ids are not counted as speakers.
                    if (userId != null && userId != 0)
                    {
                        speakers.add(userId);
                    }
                }
                break;
            case EmergencyCall:
                if (event.getEmergencyCall().getSenderId() != 0)
                {
                    speakers.add(event.getEmergencyCall().getSenderId());
                }
                break;
            // Other event types add no speakers.
            default:
        }
    }

    /** rows in the natural order - {@link Row#getIndex} is every row's place in it */
    public List<Row> getRows()
    {
        return rows;
    }

    /** the {@link Kind#CHANNEL channel} rows alone */
    public List<Row> getChannelRows()
    {
        // A new list on each call, in getRows() order.
        List<Row> channels = new ArrayList<>();
        for (Row row : rows)
        {
            if (row.kind == Kind.CHANNEL)
            {
                channels.add(row);
            }
        }
        return channels;
    }

    /**
     * @return the row an event falls into - the row it was counted into, else
     * the row for its key, else <code>null</code>
     */
    public Row rowOf(EventRow event)
    {
        Row row = rowByEvent.get(event);
        // Events outside the grouped collection still find a row by key. The result is null for a
        // key never seen.
        return row != null ? row : rowByKey.get(keyOf(event));
    }
}
