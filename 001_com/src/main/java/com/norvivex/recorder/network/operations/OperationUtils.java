/*
 * Builds query parameters and URIs for the recorder API. Each parse method appends a filter's
 * non-null fields to a ParameterList and first calls the more general one, so the user,
 * emergency-call and message filters go through the time filter, which goes through the base
 * filter. The build methods turn a DateRange into a time or filters parameter or a JSON fragment,
 * and turn a list into an include parameter. buildApiOperationUri then joins the collected
 * parameters onto a base URI.
 */
package com.norvivex.recorder.network.operations;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.norvivex.recorder.Globals;
import com.norvivex.recorder.gui.date.DateRange;
import com.norvivex.recorder.network.data.DataFilter;
import com.norvivex.recorder.network.data.DataFilterWithTime;
import com.norvivex.recorder.network.data.EmergencyCallFilter;
import com.norvivex.recorder.network.data.MessageFilter;
import com.norvivex.recorder.network.data.ParameterList;
import com.norvivex.recorder.network.operations.users.data.UserDataFilter;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.jetbrains.annotations.NotNull;

public class OperationUtils
{
    public static final int DATA_MAX_LIST_LIMIT = 10000;

    private static final String SEPARATOR_INCLUDED_DATA = ",";
    private static final String KEY_INCLUDE = "include";
    private static final String KEY_TIME  = "time";
    private static final String KEY_USER_ID  = "user_id";
    private static final String KEY_PAGE  = "page";
    private static final String KEY_PER_PAGE  = "per_page";

    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own instance. The XXX pattern
     * writes the zone offset as, for example, +02:00, or as Z for UTC.
     */
    private static final ThreadLocal<SimpleDateFormat> TIME_FORMAT = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.ROOT));
    private static final Gson gson = new GsonBuilder().create();

    public static void parseUserDataFilter(final ParameterList urlParameters, final UserDataFilter filter)
    {
        parseDataFilterWithTime(urlParameters, filter);

        if (filter.getOnlyChanged() != null) {
            urlParameters.add(new BasicNameValuePair("only_changed", String.valueOf(filter.getOnlyChanged())));
        }
    }

    /**
     * Appends limit, offset, server_id and user_id in that order, each only when non-null. A null
     * list throws before any field of the filter is read.
     */
    public static void parseDataFilter(final ParameterList urlParameters, final DataFilter filter)
    {
        if (urlParameters == null) {
            throw new NullPointerException();
        }

        if (filter.getLimit() != null) {
            urlParameters.add(new BasicNameValuePair("limit", String.valueOf(filter.getLimit())));
        }

        if (filter.getOffset() != null) {
            urlParameters.add(new BasicNameValuePair("offset", String.valueOf(filter.getOffset())));
        }

        if (filter.getServerId() != null) {
            urlParameters.add(new BasicNameValuePair("server_id", String.valueOf(filter.getServerId())));
        }

        if (filter.getUserId() != null) {
            urlParameters.add(new BasicNameValuePair("user_id", String.valueOf(filter.getUserId())));
        }
    }

    public static void parseDataFilterWithTime(final ParameterList urlParameters, final DataFilterWithTime filter)
    {
        parseDataFilter(urlParameters, filter);

        if (filter.getTimeInterval() != null) {
            // The interval is marked as already encoded, so its toString text goes into the query
            // without further escaping here.
            urlParameters.add(ParameterList.alreadyEncoded(KEY_TIME, String.valueOf(filter.getTimeInterval())));
        }
    }

    public static void parseEmergencyCallFilter(final ParameterList urlParameters, final EmergencyCallFilter emergencyCallFilter)
    {
        parseDataFilterWithTime(urlParameters, emergencyCallFilter);

        if (emergencyCallFilter.getSenderId() != null) {
            urlParameters.add(new BasicNameValuePair("sender_id", String.valueOf(emergencyCallFilter.getSenderId())));
        }
    }

    public static void parseMessageFilter(final ParameterList urlParameters, final MessageFilter messageFilter)
    {
        parseDataFilterWithTime(urlParameters, messageFilter);

        if (messageFilter.getReceiverId() != null) {
            urlParameters.add(new BasicNameValuePair("receiver_id", String.valueOf(messageFilter.getReceiverId())));
        }

        if (messageFilter.getSenderId() != null) {
            urlParameters.add(new BasicNameValuePair("sender_id", String.valueOf(messageFilter.getSenderId())));
        }

        if (messageFilter.getSenderOrUserId() != null) {
            urlParameters.add(new BasicNameValuePair("sender_or_user_id", String.valueOf(messageFilter.getSenderOrUserId())));
        }
    }

    /**
     * The separator is added only while more items follow, so items a, b, c give a,b,c. An empty
     * list gives an include pair with an empty value.
     */
    @NotNull
    public static <T> BasicNameValuePair buildIncludedDataTypes(final List<T> includedData, StringDataProvider<T> dataProvider)
    {
        final StringBuilder includedDataBuilder = new StringBuilder();
        final Iterator<T> iterator = includedData.iterator();

        while (iterator.hasNext()) {
            final String data = dataProvider.getString(iterator.next());

            includedDataBuilder.append(data);

            if (iterator.hasNext()) {
                includedDataBuilder.append(SEPARATOR_INCLUDED_DATA);
            }
        }

        return ParameterList.alreadyEncoded(KEY_INCLUDE, includedDataBuilder.toString());
    }

    /**
     * Returns null for DateRange.EMPTY. An end time of 0 means open-ended, and the value is an
     * encoded > followed by the encoded start time. Otherwise the whole string ><start|end is
     * encoded in one pass, so < and | are escaped as well.
     */
    public static BasicNameValuePair buildTime(final DateRange dateRange)
    {
        if (dateRange.equals(DateRange.EMPTY))
        {
            return null;
        }

        String value = null;
        try {
            if (dateRange.getEndDate().getTime() == 0)
            {
                // The operator is encoded here, giving %3E, and the formatted date is encoded too.
                final String compareSymbol = URLEncoder.encode(">", "UTF-8");
                value = String.format("%s%s", compareSymbol, URLEncoder.encode(TIME_FORMAT.get().format(dateRange.getStartDate()), "UTF-8"));
            }
            else if (dateRange.getEndDate().getTime() != 0)
            {
                value = String.format("><%s|%s", TIME_FORMAT.get().format(dateRange.getStartDate()), TIME_FORMAT.get().format(dateRange.getEndDate()));
                value = URLEncoder.encode(value, "UTF-8");
            }
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // value stays null only if UTF-8 encoding failed; in that case no parameter is produced.
        if (value != null) {
            return ParameterList.alreadyEncoded(KEY_TIME, value);
        }

        return null;
    }

    /**
     * Covers the same two cases as buildTime, but as a JSON object on the field named by
     * user_json_key_gps_time: gt for an open end, bt with from and to for a closed range. The
     * fragment starts with a comma so it can follow an earlier element. EMPTY gives an empty
     * string.
     */
    public static String buildTimeApi1(final DateRange dateRange)
    {
        if (dateRange.equals(DateRange.EMPTY))
        {
            return "";
        }

        String value = "";
        if (dateRange.getEndDate().getTime() == 0)
        {
            value = String.format(",{\"field\":\"%s\",\"gt\":\"%s\",\"time_value\":true}",
                    Globals.getValueString("user_json_key_gps_time"),
                    TIME_FORMAT.get().format(dateRange.getStartDate()));
        }
        else if (dateRange.getEndDate().getTime() != 0)
        {
            value = String.format(",{\"field\":\"%s\",\"bt\":{\"from\":\"%s\",\"to\":\"%s\",\"time_value\":true}}",
                    Globals.getValueString("user_json_key_gps_time"),
                    TIME_FORMAT.get().format(dateRange.getStartDate()),
                    TIME_FORMAT.get().format(dateRange.getEndDate()));
        }

        return value;
    }

    /**
     * Copies paramsList into defaultNameValuePairs, which changes the caller's list. With no
     * parameters at all, the base URI is returned unchanged. Otherwise the URI becomes the base,
     * then ?, then the list's string form.
     */
    public static URI buildApiOperationUri(final ParameterList paramsList, final URI baseUri, final ParameterList defaultNameValuePairs)
    {
        if (baseUri == null) {
            throw new NullPointerException();
        }

        paramsList.forEach(defaultNameValuePairs::add);

        if (defaultNameValuePairs.isEmpty()) {
            return baseUri;
        }

        final String parameters = defaultNameValuePairs.isEmpty() ? "" : String.format("%s%s", ApiOperation.PARAMETERS_PART_BEGINNER, defaultNameValuePairs.toString());

        return URI.create(String.format("%s%s", baseUri.toString(), parameters));
    }

    /**
     * Unlike buildTime, an end time of 0 is replaced by the current time, so the range is always
     * closed. The value is a one-element JSON array holding field update_time and bt with from and
     * to, URL-encoded and sent as filters. If encoding fails, the value is empty.
     */
    public static BasicNameValuePair buildTimeFilter(final DateRange dateRange)
    {
        if (dateRange.equals(DateRange.EMPTY))
        {
            return null;
        }

        final Map<String,Object> filterMap = new HashMap<>();
        filterMap.put("field", "update_time");

        final Map<String,String> rangeMap = new HashMap<>();
        rangeMap.put("from", TIME_FORMAT.get().format(dateRange.getStartDate()));
        rangeMap.put("to", TIME_FORMAT.get().format(dateRange.getEndDate().getTime() == 0 ? new Date() : dateRange.getEndDate()));

        filterMap.put("bt", rangeMap);

        String value = "";
        try {
            value = URLEncoder.encode(gson.toJson(Collections.singletonList(filterMap)),
                    "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return ParameterList.alreadyEncoded("filters", value);
    }

    /**
     * A null list is ignored here, whereas parseDataFilter throws. For example, page 3 with 50 per
     * page appends the pairs page=3 and per_page=50.
     */
    public static void buildLimitFilter(final ParameterList urlParameters, final int page, final int perPage)
    {
        if (urlParameters == null) {
            return;
        }

        urlParameters.add(new BasicNameValuePair(KEY_PAGE, String.valueOf(page)));
        urlParameters.add(new BasicNameValuePair(KEY_PER_PAGE, String.valueOf(perPage)));
    }
}
