/*
 * Fetches a single individual call, placing both the server id and the call id in the path instead
 * of in query parameters, and attaches the shared user_info header.
 */
package com.norvivex.recorder.network.operations.calls;

import com.norvivex.recorder.network.data.ParameterList;
import com.norvivex.recorder.network.operations.ApiGetOperation;

public class GetIndividualCallOperation extends ApiGetOperation {

    private final int serverId;
    private final int callId;

    public GetIndividualCallOperation(String url, int serverId, int callId) {
        super(url);
        this.serverId = serverId;
        this.callId = callId;
    }

    @Override
    protected ParameterList getNameValuePairs() {
        return new ParameterList();
    }

    @Override
    protected String getMethodName() {
        // Server 3 and call 17 give call/individual/3/17.json.
        return String.format("call/individual/%d/%d.json", serverId, callId);
    }

    @Override
    public void addExtendedHeaderValues() {
        CallOperation.addLoggerHeaderValues(this);
    }
}
