/*
 * Tests for the query strings the list operations build from a filter and a date range. Paging
 * values and a server id shared by all tests come from one helper; each test then adds its own
 * user or sender field, includes and range, and compares the raw query. A range is sent as a
 * percent-encoded "time" parameter, "><from|to" when closed and ">from" when the end is the zero
 * date. OperationUtils.buildTimeFilter builds the other time filter, a JSON "filters" parameter
 * whose open end becomes the current time. The default time zone is set to UTC around each test so
 * the formatted times end in Z.
 */
package com.norvivex.recorder.network.operations;

import com.norvivex.recorder.gui.date.DateRange;
import com.norvivex.recorder.network.data.DataFilter;
import com.norvivex.recorder.network.data.EmergencyCallFilter;
import com.norvivex.recorder.network.data.MessageFilter;
import com.norvivex.recorder.network.operations.calls.GetGroupCallListOperation;
import com.norvivex.recorder.network.operations.calls.GetIndividualCallListOperation;
import com.norvivex.recorder.network.operations.calls.data.CallDataType;
import com.norvivex.recorder.network.operations.emergency.GetEmergencyCallListOperation;
import com.norvivex.recorder.network.operations.emergency.data.EmergencyCallDataType;
import com.norvivex.recorder.network.operations.messages.GetMessageListOperation;
import com.norvivex.recorder.network.operations.messages.data.MessageDataType;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The query each list request sends for its filter and date range.
 */
class RequestParametersTest {

    private static final String URL = "https://127.0.0.1:8082";
    private static final Date FROM = new Date(1704103200000L); // 2024-01-01T10:00:00Z
    private static final Date TO = new Date(1704189600000L);   // 2024-01-02T10:00:00Z

    /**
     * Saved before each test and restored after it, since the default zone is process-wide.
     */
    private TimeZone defaultZone;

    @BeforeEach
    void utc() {
        defaultZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @AfterEach
    void restoreZone() {
        TimeZone.setDefault(defaultZone);
    }

    /**
     * Sets limit 100, offset 200 and server_id 64738, the fields every query below expects.
     */
    private static DataFilter page(DataFilter filter) {
        filter.setLimit(100);
        filter.setOffset(200);
        filter.setServerId(64738);
        return filter;
    }

    @Test
    void groupCallsCarryIncludeFilterAndClosedRange() {
        DataFilter filter = page(new DataFilter());
        filter.setUserId(5);

        String query = new GetGroupCallListOperation(URL, filter, new DateRange(FROM, TO), List.of(CallDataType.All)).getURI().getRawQuery();

        // %3E%3C encodes "><" and %7C encodes "|", so a closed range reads >< from | to; the time
        // comes after the filter fields here.
        assertEquals("include=*&limit=100&offset=200&server_id=64738&user_id=5"
                + "&time=%3E%3C2024-01-01T10%3A00%3A00Z%7C2024-01-02T10%3A00%3A00Z", query);
    }

    @Test
    void individualCallsWithoutRangeOrUserSendNoTimeAndNoUser() {
        String query = new GetIndividualCallListOperation(URL, page(new DataFilter()), DateRange.EMPTY).getURI().getRawQuery();

        // The empty range adds no time parameter, and an unset user id adds no user_id.
        assertEquals("limit=100&offset=200&server_id=64738", query);
    }

    @Test
    void messagesCarrySenderOrUserAndAnOpenRange() {
        MessageFilter filter = (MessageFilter) page(new MessageFilter());
        filter.setSenderOrUserId(5);

        // An end of new Date(0) leaves the range open, so only ">" and the start are sent.
        String query = new GetMessageListOperation(URL, List.of(MessageDataType.Text), filter, new DateRange(FROM, new Date(0))).getURI().getRawQuery();

        assertEquals("include=text&limit=100&offset=200&server_id=64738&sender_or_user_id=5&time=%3E2024-01-01T10%3A00%3A00Z", query);
    }

    @Test
    void emergenciesCarryTheirIncludesTimeAndSender() {
        EmergencyCallFilter filter = (EmergencyCallFilter) page(new EmergencyCallFilter());
        filter.setSenderId(5);

        String query = new GetEmergencyCallListOperation(URL, filter,
                List.of(EmergencyCallDataType.Call, EmergencyCallDataType.Message), new DateRange(FROM, TO)).getURI().getRawQuery();

        // Emergency queries put include and time before the paging fields, unlike the call and
        // message queries.
        assertTrue(query.startsWith("include=call,message&time=%3E%3C2024-01-01T10"), query);
        assertTrue(query.endsWith("&limit=100&offset=200&server_id=64738&sender_id=5"), query);
    }

    @Test
    void kenwoodTimeFilterClosesAnOpenRangeAtNow() throws Exception {
        BasicNameValuePair closed = OperationUtils.buildTimeFilter(new DateRange(FROM, TO));
        assertEquals("filters", closed.getName());
        // The value is URL-encoded JSON: one update_time entry with a "bt" object holding both
        // ends.
        assertTrue(new JSONArray("[{\"field\":\"update_time\",\"bt\":{\"from\":\"2024-01-01T10:00:00Z\",\"to\":\"2024-01-02T10:00:00Z\"}}]")
                .similar(new JSONArray(URLDecoder.decode(closed.getValue(), StandardCharsets.UTF_8))));

        // Truncated to whole seconds, since the formatted time carries no milliseconds:
        // 1704103200123 would become 1704103200000.
        long before = System.currentTimeMillis() / 1000 * 1000;
        String open = URLDecoder.decode(OperationUtils.buildTimeFilter(new DateRange(FROM, new Date(0))).getValue(), StandardCharsets.UTF_8);
        // Pulls the "to" value out of the decoded JSON text.
        String to = open.replaceAll(".*\"to\":\"([^\"]+)\".*", "$1");
        // The open end was filled in with a time no earlier than the moment just before the call.
        assertTrue(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").parse(to).getTime() >= before, open);

        // An empty range yields no parameter at all.
        assertNull(OperationUtils.buildTimeFilter(DateRange.EMPTY));
    }
}
