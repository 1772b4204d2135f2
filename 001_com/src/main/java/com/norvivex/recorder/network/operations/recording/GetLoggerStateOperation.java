/*
 * Queries logger state with a GET request whose target host and port travel as headers rather than
 * as query parameters, so its own parameter list is always empty.
 */
package com.norvivex.recorder.network.operations.recording;

import com.norvivex.recorder.network.data.ParameterList;
import com.norvivex.recorder.network.operations.ApiGetOperation;

import org.apache.http.message.BasicHeader;

public class GetLoggerStateOperation extends ApiGetOperation {

    /**
     * setHeader overwrites an earlier header of the same name rather than adding a second one; the
     * port is sent as its decimal text.
     */
    public GetLoggerStateOperation(String backendUrl, String hostname, int port) {
        super(backendUrl);

        setHeader(new BasicHeader("Norvivex-Logger-Connection-Host", hostname));
        setHeader(new BasicHeader("Norvivex-Logger-Connection-Port", String.valueOf(port)));
    }

    @Override
    public boolean isMicroservicesPoolOperation() {
        return false;
    }

    @Override
    protected ParameterList getNameValuePairs() {
        return new ParameterList();
    }

    @Override
    protected String getMethodName() {
        return "logger_state.json";
    }
}
