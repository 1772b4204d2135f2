package com.norvivex.recorder.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.norvivex.recorder.gui.controllers.userdata.tabs.individual_call.IndividualCallTabController;
import com.norvivex.recorder.kenwood_server.model.Record;
import com.norvivex.recorder.kenwood_server.model.RecordStatus;
import com.norvivex.recorder.kenwood_server.network.gson.RecordAdapter;
import com.norvivex.recorder.models.EventsManager;
import com.norvivex.recorder.utils.UserDataUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The list replies the tabs read, each through the parser the program uses for it.
 */
class ListRepliesParseTest {

    /**
     * BEGIN is 1704103200000 ms since the epoch and END is 5500 ms later, 1704103205500; the
     * end-date asserts below compare against these two values.
     */
    private static final String BEGIN = "2024-01-01T10:00:00.000Z";
    private static final String END = "2024-01-01T10:00:05.500Z";

    /**
     * The first call carries every key. The second has no channel, call_type, emergency, PTT or
     * listener changes and sets data_not_exist, so its asserts show the parser's defaults.
     */
    @Test
    void groupCallsWithPttSessionsAndOneWithoutOptionalFields() {
        JSONArray calls = new JSONObject("{\"group_calls\":["
                + "{\"call_id\":7,\"server_id\":64738,\"call_type\":0,\"channel\":{\"id\":3,\"name\":\"Fire\"},"
                + "\"begin\":\"" + BEGIN + "\",\"end\":\"" + END + "\",\"length\":5500,\"emergency\":true,"
                + "\"ptts_changes\":[{\"begin\":\"" + BEGIN + "\",\"end\":\"" + END + "\",\"user\":{\"id\":5,\"name\":\"Anna\",\"alias\":\"A\"}}],"
                + "\"listeners_changes\":[{\"begin\":\"" + BEGIN + "\",\"end\":\"" + END + "\",\"user\":{\"id\":6,\"name\":\"Ben\"}}]},"
                + "{\"call_id\":8,\"server_id\":64738,\"begin\":\"" + BEGIN + "\",\"end\":\"" + END + "\",\"length\":5500,\"data_not_exist\":true}"
                + "]}").getJSONArray("group_calls");
        List<GroupCall> result = new ArrayList<>();

        // The last argument is false here; the merge test below passes true for the same
        // converter.
        UserDataUtils.groupCallsJsonToList(calls, result, false);

        assertEquals(2, result.size());
        GroupCall first = result.get(0);
        assertEquals(7, first.getId());
        assertEquals("Fire", first.getGroupName());
        // call_type 0 together with a channel is expected to give GROUP_AUDIO_CALL, while the
        // second call with neither gives AUDIO_CALL.
        assertEquals(Call.TYPE.GROUP_AUDIO_CALL, first.getType());
        assertTrue(first.isEmergency());
        // The duration comes straight from the length key, 5500 ms.
        assertEquals(5500L, first.getDuration());
        PTTSession ptt = first.getPttSessions().get(0);
        assertEquals(5, ptt.getUserId());
        assertEquals("Anna", ptt.getUserName());
        assertEquals("A", ptt.getUserAlias());
        assertEquals(1704103205500L, ptt.getEndDate().getTime());
        assertEquals(6, first.getListeners().get(0).getUserId());
        // The reply has no caller key, so the expected caller id 5 is the user of the first PTT
        // change.
        assertEquals(5, first.getCallerId());

        GroupCall second = result.get(1);
        assertEquals(Call.TYPE.AUDIO_CALL, second.getType(), "no channel and no call_type");
        assertFalse(second.isEmergency());
        assertTrue(second.isDataNotExist());
        // The reply still says length 5500, yet the duration is expected to be 0 for this call,
        // which sets data_not_exist.
        assertEquals(0L, second.getDuration());
        assertTrue(second.getPttSessions().isEmpty());
    }

    /**
     * Both calls are on channel 3, whose name marks it as a video call. The first runs from second
     * 0 to 4 and the second from second 5 to 9.
     */
    @Test
    void consecutiveVideoCallsOfOneChannelMergeIntoOneRecord() {
        JSONArray calls = new JSONArray();
        for (int i = 0; i < 2; i++) {
            // The seconds digit is built as i*5 and i*5+4, giving 0/4 and 5/9; this only forms a
            // valid time while both stay single digits.
            calls.put(new JSONObject("{\"call_id\":" + (10 + i) + ",\"server_id\":1,\"channel\":{\"id\":3,\"name\":\"video call #3\"},"
                    + "\"begin\":\"2024-01-01T10:00:0" + (i * 5) + ".000Z\",\"end\":\"2024-01-01T10:00:0" + (i * 5 + 4) + ".000Z\",\"length\":4000}"));
        }
        List<GroupCall> result = new ArrayList<>();

        UserDataUtils.groupCallsJsonToList(calls, result, true);

        assertEquals(1, result.size());
        assertTrue(result.get(0).isCollection());
        assertEquals(2, result.get(0).getIncludeList().size());
        // Summing the two lengths would give 4000 + 4000 = 8000. The merged record instead spans
        // from the first begin to the last end, 0 s to 9 s, which is 9000 ms.
        assertEquals(9000L, result.get(0).getDuration(), "from the first begin to the last end");
    }

    /**
     * The first message has a user key and type 1; the second has a channel key and type 2 but no
     * sender name and no text.
     */
    @Test
    void messagesToAUserAndToAChannelWithFieldsMissing() {
        JSONArray messages = new JSONObject("{\"messages\":["
                + "{\"message_id\":1,\"sender\":{\"id\":5,\"name\":\"Anna\"},\"user\":{\"id\":6,\"name\":\"Ben\",\"alias\":\"B\"},"
                + "\"server_id\":1,\"type\":1,\"priority\":0,\"text\":\"hello\",\"sent_date\":\"" + BEGIN + "\"},"
                + "{\"message_id\":2,\"sender\":{\"id\":5},\"channel\":{\"id\":3,\"name\":\"Fire\"},"
                + "\"server_id\":1,\"type\":2,\"priority\":0,\"sent_date\":\"" + BEGIN + "\"}"
                + "]}").getJSONArray("messages");

        Message toUser = Message.fromJson(messages.getJSONObject(0));
        Message toChannel = Message.fromJson(messages.getJSONObject(1));

        assertEquals(MessageType.Individual, toUser.getMessageType());
        assertEquals("Ben", toUser.getReceiverName());
        assertEquals("hello", toUser.getText());
        // sent_date is BEGIN, so the date is 1704103200000 ms.
        assertEquals(1704103200000L, toUser.getDate().getTime());
        assertEquals(MessageType.Group, toChannel.getMessageType());
        assertEquals(3, toChannel.getReceiverId());
        assertEquals("Fire", toChannel.getReceiverName());
        // Missing keys become fixed placeholders rather than null: "-" for the sender name and the
        // empty string for the text.
        assertEquals("-", toChannel.getSenderName(), "missing sender name");
        assertEquals("", toChannel.getText(), "missing text");
    }

    /**
     * The second position has no speed or heading keys.
     */
    @Test
    void gpsPositionsKeepOptionalSpeedAndHeadingNullWhenAbsent() {
        JSONArray positions = new JSONObject("{\"positions\":["
                + "{\"lat\":52.5,\"lon\":13.4,\"created_at\":\"2024-01-01T10:00:00Z\",\"user_id\":5,\"speed\":10.0,\"heading\":90},"
                + "{\"lat\":52.6,\"lon\":13.5,\"created_at\":\"2024-01-01T10:01:00Z\",\"user_id\":5}"
                + "]}").getJSONArray("positions");
        List<GpsPosition> result = new ArrayList<>();

        UserDataUtils.jsonArrayToGpsPotitions(positions, result);

        assertEquals(2, result.size());
        assertEquals(52.5, result.get(0).getLatitude());
        assertEquals(10.0, result.get(0).getSpeed());
        // heading is given as the integer 90 and is read back as the double 90.0.
        assertEquals(90.0, result.get(0).getHeading());
        // The second position is one minute after BEGIN: 1704103200000 + 60000 = 1704103260000.
        assertEquals(1704103260000L, result.get(1).getTime().getTime());
        // An absent speed stays null instead of becoming 0, so a real zero speed can be told apart
        // from a missing one.
        assertNull(result.get(1).getSpeed());
        assertNull(result.get(1).getHeading());
    }

    @Test
    void emergencyGpsSkipsZeroCoordinates() {
        JSONArray events = new JSONObject("{\"emergencyEvents\":["
                + "{\"gps\":{\"lat\":52.5,\"lon\":13.4},\"time\":\"2024-01-01T10:00:00Z\"},"
                + "{\"gps\":{\"lat\":0,\"lon\":13.4},\"time\":\"2024-01-01T10:00:01Z\"}"
                + "]}").getJSONArray("emergencyEvents");

        List<GpsPosition> result = new ArrayList<>();
        // The argument order here is list first, then array, the reverse of
        // jsonArrayToGpsPotitions above.
        UserDataUtils.createGpsEmergencyObservableList(result, events);

        // Only one position is expected: the second event is dropped because its lat is 0, even
        // though its lon is not.
        assertEquals(1, result.size());
        assertEquals(13.4, result.get(0).getLongitude());
    }

    /**
     * The first emergency has its own id and a sender. The second has only call_id and a listener
     * change, so both its id and its sender must come from those keys.
     */
    @Test
    void emergenciesWithSenderAndWithListenerInstead() throws Exception {
        JSONArray emergencies = new JSONObject("{\"emergencies\":["
                + "{\"id\":4,\"server_id\":1,\"channel\":{\"id\":3,\"name\":\"Fire\"},\"sender\":{\"id\":5,\"name\":\"Anna\",\"alias\":\"A\"},"
                + "\"begin\":\"" + BEGIN + "\",\"end\":\"" + END + "\",\"calls\":[7,8],\"messages\":[1]},"
                + "{\"call_id\":9,\"server_id\":1,\"channel\":{\"id\":3,\"name\":\"Fire\"},"
                + "\"listeners_changes\":[{\"user\":{\"id\":6,\"name\":\"Ben\"}}],\"begin\":\"" + BEGIN + "\",\"end\":\"" + END + "\"}"
                + "]}").getJSONArray("emergencies");

        EmergencyCall withSender = EmergencyCall.fromJson(emergencies.getJSONObject(0));
        EmergencyCall fromListener = EmergencyCall.fromJson(emergencies.getJSONObject(1));

        assertEquals(4, withSender.getId());
        assertEquals("A", withSender.getSenderAlias());
        assertEquals(List.of(7, 8), withSender.getCallListIds());
        assertEquals(List.of(1), withSender.getMessageListIds());
        assertEquals(9, fromListener.getId());
        // With no sender key, the sender id is taken from the first listener's user, 6.
        assertEquals(6, fromListener.getSenderId());
        // Absent calls and gps are expected to stay null, not to become empty lists.
        assertNull(fromListener.getCallListIds(), "missing calls stay null");
        assertNull(fromListener.getGpsPositions());
    }

    /**
     * The data key is a JSON string that itself holds JSON, and the GPS coordinates must be parsed
     * out of that inner text. The second entry has no user_id, an explicit null subtype and empty
     * data.
     */
    @Test
    void journalEntriesWithGpsInTheirDataStringAndWithoutUser() {
        JSONArray entries = new JSONObject("{\"entries\":["
                + "{\"id\":1,\"created_at\":\"2024-01-01T10:00:00Z\",\"server_id\":1,\"type\":\"emergency\",\"subtype\":\"sos\","
                + "\"user_id\":5,\"data\":\"{\\\"gps\\\":{\\\"lat\\\":1.5,\\\"lon\\\":2.5}}\"},"
                + "{\"id\":2,\"created_at\":\"2024-01-01T10:00:00Z\",\"server_id\":1,\"type\":\"login\",\"subtype\":null,\"data\":\"{}\"}"
                + "]}").getJSONArray("entries");

        JournalRecord withGps = EventsManager.buildJournalDataFromJSON(entries.getJSONObject(0));
        JournalRecord plain = EventsManager.buildJournalDataFromJSON(entries.getJSONObject(1));

        assertEquals(5, withGps.getUserId());
        assertEquals("sos", withGps.getSubtype());
        assertEquals(1.5, withGps.getGpsLat());
        assertEquals(2.5, withGps.getGpsLon());
        assertEquals(1704103200000L, withGps.getCreatedAt().getTime());
        // The row label joins the type and subtype as "type (subtype)".
        assertEquals("emergency (sos)", new EventRow(withGps).getType());
        assertNull(plain.getSubtype());
        // A missing user_id reads as 0, and data without gps leaves the latitude null.
        assertEquals(0, plain.getUserId());
        assertNull(plain.getGpsLat());
    }

    @Test
    void anIndividualCallIsMissedWhenItsMissedKeyIsThereAndNotFalse() {
        // A template where %d fills the call id and %s adds an optional missed key; the three
        // calls use ",\"missed\":true", ",\"missed\":false" and nothing.
        String call = "{\"call_id\":%d,\"server_id\":64738,\"length\":0,\"user\":{\"id\":5},\"sender\":{\"id\":6},"
                + "\"begin\":\"" + BEGIN + "\"%s}";
        List<IndividualCall> result = new ArrayList<>();

        IndividualCallTabController.parseIndividualCalls("[" + String.format(call, 1, ",\"missed\":true") + ","
                + String.format(call, 2, ",\"missed\":false") + "," + String.format(call, 3, "") + "]", result, 5, new ArrayList<>());

        // Only the call with missed set to true counts as missed; an explicit false and an absent
        // key both give false.
        assertEquals(List.of(true, false, false), result.stream().map(IndividualCall::getMissed).toList());
    }

    @Test
    void connectionChangesWithAnOpenConnection() {
        // The second connection has a connected time (END) but no disconnected key, as when a user
        // is still online.
        List<ConnectionChange> result = UserDataUtils.createConnectionList(
                "[{\"connected\":\"" + BEGIN + "\",\"disconnected\":\"" + END + "\"},{\"connected\":\"" + END + "\"}]");

        assertEquals(2, result.size());
        assertEquals(1704103205500L, result.get(0).getDisconnected().getTime());
        assertEquals(1704103205500L, result.get(1).getConnected().getTime());
        // The open connection keeps a null disconnected date rather than a placeholder time.
        assertNull(result.get(1).getDisconnected());
    }

    @Test
    void kenwoodCallRecordsWithFieldsMissingAndUnknownStatus() {
        // As RecordConnectionManagerImpl reads the list: the call_records array through RecordAdapter.
        Gson gson = new GsonBuilder().registerTypeAdapter(Record.class, new RecordAdapter()).create();
        // The second record has only id, source_id and a status string that RecordStatus does not
        // name; the first gives emergency as the number 1.
        String reply = "{\"call_records\":["
                + "{\"id\":1,\"source_id\":100,\"destination_id\":200,\"call_type\":1,\"emergency\":1,"
                + "\"update_time\":\"2024-01-01T10:00:00+02:00\",\"begin_time\":1000,\"end_time\":4000,\"duration\":3000,\"status\":\"converted\"},"
                + "{\"id\":2,\"source_id\":101,\"status\":\"queued\"}]}";

        List<Record> records = gson.fromJson(JsonParser.parseString(reply).getAsJsonObject().getAsJsonArray("call_records"),
                new TypeToken<List<Record>>() {}.getType());

        assertEquals(2, records.size());
        Record full = records.get(0);
        // The numeric emergency value 1 reads as true.
        assertTrue(full.isEmergency());
        assertEquals(200, full.getDestinationId());
        assertEquals(3000L, full.getDuration());
        // The status string "converted" maps to RecordStatus.CONVERTED.
        assertEquals(RecordStatus.CONVERTED, full.getStatus());
        Record partial = records.get(1);
        assertEquals(101, partial.getSourceId());
        // Missing duration and emergency default to 0 and false.
        assertEquals(0L, partial.getDuration());
        assertFalse(partial.isEmergency());
        // A status string outside the known ones is expected to fall back to RAW.
        assertEquals(RecordStatus.RAW, partial.getStatus(), "unknown status");
    }
}
