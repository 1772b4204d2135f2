/*
 * Builds a parameterless GET request on the microservices pool for the api/callconverter/mp4 path
 * of one call id.
 */
package com.norvivex.recorder.network.operations.calls;

import com.norvivex.recorder.network.data.ParameterList;
import com.norvivex.recorder.network.operations.ApiGetOperation;

public class CallConverter
        extends ApiGetOperation
{
    private final int id;

    public CallConverter(String url, int id)
    {
        super(url);
        this.id = id;
    }

    @Override
    protected ParameterList getNameValuePairs()
    {
        return new ParameterList();
    }

    @Override
    protected String getMethodName()
    {
        // The id becomes the last path segment, so id 42 gives api/callconverter/mp4/42.
        return "api/callconverter/mp4/" + id;
    }

    @Override public boolean isMicroservicesPoolOperation()
    {
        return true;
    }
}
