/*
 * Reads the map tool GPS store configuration by GET with no parameters of its own, so only extras
 * added to the inherited list reach the query.
 */
package com.norvivex.recorder.network.operations.recording;

import com.norvivex.recorder.network.data.ParameterList;
import com.norvivex.recorder.network.operations.ApiGetOperation;
import com.norvivex.recorder.network.operations.OperationUtils;

import java.net.URI;

public class GetMaptoolLoggerStateOperation extends ApiGetOperation {
    public GetMaptoolLoggerStateOperation(String url) {
        super(url);
    }

    @Override
    public boolean isMicroservicesPoolOperation() {
        return true;
    }

    /**
     * A null url fails at once with NullPointerException before any URI text is built; otherwise
     * the base and method path are combined with the extra parameters and an empty list.
     */
    @Override
    public URI getURI() {
        if (url == null) {
            throw new NullPointerException();
        }
        return OperationUtils.buildApiOperationUri(extraParametersList, buildBaseUri(url), getNameValuePairs());
    }

    @Override
    protected ParameterList getNameValuePairs() {
        return new ParameterList();
    }

    @Override
    protected String getMethodName() {
        return "api/config/maptool/store_gps";
    }
}
