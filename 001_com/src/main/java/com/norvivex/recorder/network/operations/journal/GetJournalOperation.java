/*
 * Builds a GET request for journal entries: getMethodName assembles the path with optional paging
 * and a URL-encoded JSON filter list, and getURI joins it to the base URL along with any extra
 * parameters. The filter always holds the server id, adds a user id only when it is zero or more,
 * and ends with the date range text from OperationUtils. Paging appears only when perPage is
 * positive, so the owner constructor, which passes 0 and 0, requests no paging.
 */
package com.norvivex.recorder.network.operations.journal;

import com.norvivex.recorder.gui.date.DateRange;
import com.norvivex.recorder.network.data.DataFilter;
import com.norvivex.recorder.network.data.ParameterList;
import com.norvivex.recorder.network.operations.ApiGetOperation;
import com.norvivex.recorder.network.operations.OperationUtils;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;

/**
 * Fetches journal entries of one server, optionally for one user, within a date range
 * and optionally paged.
 */
public class GetJournalOperation extends ApiGetOperation
{
    private final int serverId;
    private final int userId;
    private final int page;
    private final int perPage;

    private final DateRange dateRange;

    private Object owner;

    public GetJournalOperation(String url, int serverId, int userId, DateRange dateRange, int page, int perPage)
    {
        super(url);
        this.dateRange = dateRange;
        this.serverId = serverId;
        this.userId = userId;
        this.page = page;
        this.perPage = perPage;
    }

    public GetJournalOperation(String url, int serverId, int userId, DateRange dateRange, Object owner)
    {
        this(url, serverId, userId, dateRange, 0, 0);
        this.owner = owner;
    }

    public GetJournalOperation(String url, DataFilter dataFilter, DateRange dateRange) {
        // A DataFilter's offset becomes the page and its limit the per-page count, and -1 as user
        // id leaves the user filter out.
        this(
            url, 
            dataFilter.getServerId().intValue(), 
            -1, 
            dateRange, 
            dataFilter.getOffset().intValue(), 
            dataFilter.getLimit().intValue()
        );
        this.owner = null;
    }

    @Override
    public URI getURI()
    {
        // getURI needs url to be set, and a null url throws before any URI is built.
        if (url == null) {
            throw new NullPointerException();
        }
        return OperationUtils.buildApiOperationUri(extraParametersList, buildBaseUri(url), getNameValuePairs());
    }

    @Override
    protected ParameterList getNameValuePairs()
    {
        // No name-value pairs are sent, because all query data travel in the method name.
        return new ParameterList();
    }

    @Override
    public Object getOwner() {
        return this.owner;
    }

    @Override
    protected String getMethodName()
    {
        try
        {
            String range = OperationUtils.buildTimeApi1(dateRange);
            String userFilter = userId < 0 ? "" : ",{\"field\":\"user_id\", \"eq\":\"" + userId + "\"}";
            // For server 5, user 7, page 2 and 20 per page, the path starts
            // api/journal/?page=2&per_page=20&filters= and is followed by the encoded list holding
            // the server object, the user object and the range text.
            return "api/journal/?" + 
            (perPage > 0 ? (String.format("page=%d&per_page=%d&", page, perPage)) : "") +
            "filters=" + URLEncoder.encode("[{\"field\":\"server_id\", \"eq\":\"" + serverId + "\"}" + userFilter + range + "]", "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        // When encoding throws, the method name is the empty string.
        return "";
    }

    @Override
    public boolean isMicroservicesPoolOperation() {
        // journal is supported in microservices
        return true;
    }
}
