/*
 * Requests emergency records for one user from the microservices pool. Paging and a URL-encoded
 * JSON filter on user and creation time are put directly into the method path. getURI combines the
 * base URL, the extra parameter list and an empty parameter list, so the whole query comes from
 * getMethodName. The owner is always null.
 */
package com.norvivex.recorder.network.operations.gps;

import com.norvivex.recorder.gui.date.DateRange;
import com.norvivex.recorder.network.data.ParameterList;
import com.norvivex.recorder.network.operations.ApiGetOperation;
import com.norvivex.recorder.network.operations.OperationUtils;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class GetGpsEmergencyOperation extends ApiGetOperation {

    private final List<Integer> users;
    private final DateRange dateRange;
    private final Object owner = null;
    private final int page;
    private final int perPage;


    public GetGpsEmergencyOperation(String url, int serverId, List<Integer> users, DateRange dateRange, int page, int perPage) {
        super(url);
        this.dateRange = dateRange;
        this.users = users;
        this.page = page;
        this.perPage = perPage;
    }

    @Override
    public URI getURI() {
        // A missing base URL fails at once with NullPointerException, before any URI is assembled.
        if (url == null) {
            throw new NullPointerException();
        }

        return OperationUtils.buildApiOperationUri(extraParametersList, buildBaseUri(url),
                getNameValuePairs());
    }

    @Override
    protected ParameterList getNameValuePairs() {
        return new ParameterList();
    }

    @Override
    public Object getOwner() {
        return owner;
    }

    @Override
    protected String getMethodName() {
        String pattern = "yyyy-MM-dd'T'HH:mm:ss";

        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        // Timestamps are written in UTC in the yyyy-MM-dd'T'HH:mm:ss form, with no zone marker and
        // no milliseconds.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        // Widen the requested range slightly on both sides
        Date startDate = new Date(dateRange.getStartDate().getTime() - (1800));
        // The offsets are in milliseconds, so the start moves 1.8 seconds earlier and the end 3
        // seconds later. For example, a start at 12:00:10.500 becomes 12:00:08.700 and is printed
        // as 12:00:08.
        Date endDate = new Date(dateRange.getEndDate().getTime() + (3000));

        String stringStartDate = sdf.format(startDate);
        String stringEndDate = sdf.format(endDate);

        // Only the first user id goes into the filter, and an empty list throws
        // IndexOutOfBoundsException.
        String usersString = String.format("{\"field\":\"user_id\",\"in\":[\"%s\"]}", users.get(0));

        String filters;
        // The original end time, not the widened one, is tested here. Zero means an open range,
        // which sends only a created_at gte bound; otherwise a bt clause with from and to is sent.
        if( dateRange.getEndDate().getTime() == 0){
            filters = String.format("[%s,{\"field\":\"created_at\",\"gte\":\"%s\"}]",
                    usersString, stringStartDate);
        }else {
            filters = String.format("[%s,{\"field\":\"created_at\",\"bt\":{\"from\":\"%s\",\"to\":\"%s\"}}]",
                    usersString, stringStartDate, stringEndDate);
        }

        try {
            // If UTF-8 encoding throws, the stack trace is printed and an empty path is returned.
            return "api/emergency?" + String.format("page=%d&per_page=%d&", page, perPage) + "filters=" + URLEncoder.encode(filters, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return "";

    }

    @Override
    public boolean isMicroservicesPoolOperation() {
        return true;
    }


}
