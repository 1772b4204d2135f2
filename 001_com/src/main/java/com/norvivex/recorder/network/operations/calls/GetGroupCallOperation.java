/*
 * Fetches one group call by server id and call id. It keeps the parent's parameters but overrides
 * getMethodName with a path built from both ids.
 */
package com.norvivex.recorder.network.operations.calls;

import com.norvivex.recorder.network.operations.calls.data.CallDataType;

import java.util.List;

public class GetGroupCallOperation
        extends GroupCallOperation
{
    private final int serverId, callId;

    public GetGroupCallOperation(String url, int serverId, int callId, List<CallDataType> includedData)
    {
        super(url, includedData);
        this.serverId = serverId;
        this.callId = callId;
    }

    @Override
    protected String getMethodEnd()
    {
        return null;
    }

    @Override
    protected String getMethodName()
    {
        // Server 3 and call 17 give call/group/3/17.json.
        return String.format("call/group/%d/%d.json", serverId, callId);
    }
}
