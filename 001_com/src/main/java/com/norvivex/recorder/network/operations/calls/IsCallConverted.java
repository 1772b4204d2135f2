/*
 * Builds a parameterless GET on the microservices pool for the is_converted sub-path under the
 * same api/callconverter/mp4 base as the converter request.
 */
package com.norvivex.recorder.network.operations.calls;

import com.norvivex.recorder.network.data.ParameterList;
import com.norvivex.recorder.network.operations.ApiGetOperation;

public class IsCallConverted
        extends ApiGetOperation
{
    private final int id;

    public IsCallConverted(String url, int id)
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
        // Id 42 gives api/callconverter/mp4/42/is_converted.
        return "api/callconverter/mp4/" + id + "/is_converted";
    }

    @Override public boolean isMicroservicesPoolOperation()
    {
        return true;
    }
}
