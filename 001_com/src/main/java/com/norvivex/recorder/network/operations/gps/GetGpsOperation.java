/*
 * Requests position records for one server from the microservices pool, with paging and a
 * URL-encoded JSON filter list placed in the method path. getURI adds only the extra parameter
 * list, since getNameValuePairs is always empty. The filter holds a server_id equality, then an
 * optional user_id set, then whatever text OperationUtils.buildTimeApi1 returns.
 */
package com.norvivex.recorder.network.operations.gps;

import com.norvivex.recorder.gui.date.DateRange;
import com.norvivex.recorder.network.data.ParameterList;
import com.norvivex.recorder.network.operations.ApiGetOperation;
import com.norvivex.recorder.network.operations.OperationUtils;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.List;

public class GetGpsOperation extends ApiGetOperation {

    private final int serverId;
    private final List<Integer> users;
    private final DateRange dateRange;
    private final Object owner = null;
    private final int page;
    private final int perPage;

    public GetGpsOperation(String url, int serverId, List<Integer> users, DateRange dateRange, int page, int perPage) {
        super(url);
        this.dateRange = dateRange;
        this.serverId = serverId;
        this.users = users;
        this.page = page;
        this.perPage = perPage;
    }

    @Override
    public URI getURI() {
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
        try {
            StringBuffer ids = new StringBuffer();
            // A null or empty user list leaves the user clause out entirely.
            if (users != null && users.size() > 0) {

                ids.append(",{\"field\":\"user_id\", \"in\":[");
                char div = ',';

                for (Integer id : users) {
                    // Each id is quoted and followed by a comma, and the trailing comma is deleted
                    // after the loop. Users 4 and 9 give ,{"field":"user_id", "in":["4","9"]}.
                    ids.append('\"').append(id).append('\"').append(div);
                }
                ids.delete(ids.length() - 1, ids.length());
                ids.append("]}");
            }

            String range = OperationUtils.buildTimeApi1(dateRange);
            // The time text is joined as-is after the user clause inside the outer brackets, and
            // serverId is the only argument the format fills in.
            String filters = String.format("[{\"field\":\"server_id\", \"eq\":\"%d\"}" +
                    ids.toString() + range + "]", serverId);
            // If UTF-8 encoding throws, the stack trace is printed and an empty path is returned.
            return "api/positions?" + String.format("page=%d&per_page=%d&", page, perPage) + "filters=" + URLEncoder.encode(filters, "UTF-8");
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
