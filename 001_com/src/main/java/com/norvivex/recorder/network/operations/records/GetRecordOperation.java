/*
 * Describes a GET request for one call record, addressed by its id in the path, which can ask for
 * raw data through a pcm parameter; it is flagged as a microservices pool operation.
 */
package com.norvivex.recorder.network.operations.records;

import com.norvivex.recorder.network.data.ParameterList;
import com.norvivex.recorder.network.operations.ApiGetOperation;

import org.apache.http.message.BasicNameValuePair;

public class GetRecordOperation
        extends ApiGetOperation
{
    private final int recordId;

    private final boolean rawData;

    public GetRecordOperation(String ip, int recordId, boolean rawData)
    {
        super(ip);
        this.recordId = recordId;
        this.rawData = rawData;
    }

    @Override
    protected ParameterList getNameValuePairs()
    {
        ParameterList parameterList = new ParameterList();

        // Parse the "rawData" flag to parameter "pcm"
        if (rawData) {
            // The value is empty, so only the presence of pcm marks a raw request; when rawData is
            // false the list stays empty.
            BasicNameValuePair nameValuePair = new BasicNameValuePair("pcm", "");
            parameterList.add(nameValuePair);
        }

        return parameterList;
    }

    @Override
    protected String getMethodName()
    {
        // For recordId 42 the path is api/call_records/42.
        return String.format("api/call_records/%d", this.recordId);
    }

    @Override
    public boolean isMicroservicesPoolOperation() {
        return true;
    }
}
