/*
 * Requests channels.json with a GET, sending filter parameters when a filter is supplied and an
 * empty parameter list otherwise.
 */
package com.norvivex.recorder.network.operations.channels;

import com.norvivex.recorder.network.data.DataFilter;
import com.norvivex.recorder.network.data.ParameterList;
import com.norvivex.recorder.network.operations.ApiGetOperation;
import com.norvivex.recorder.network.operations.OperationUtils;

public class GetChannelListOperation
        extends ApiGetOperation
{
    private final DataFilter dataFilter;

    public GetChannelListOperation(String url, DataFilter dataFilter)
    {
        super(url);
        this.dataFilter = dataFilter;
    }

    @Override
    protected ParameterList getNameValuePairs()
    {
        // A new list is built on every call, so repeated requests don't pile up parameters; a null
        // filter leaves it empty.
        ParameterList urlParameters = new ParameterList();
        if (dataFilter != null)
        {
            OperationUtils.parseDataFilter(urlParameters, dataFilter);
        }
        return urlParameters;
    }

    @Override
    protected String getMethodName()
    {
        return "channels.json";
    }
}
