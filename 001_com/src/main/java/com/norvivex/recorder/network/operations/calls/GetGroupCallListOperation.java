/*
 * Requests the group call list with a GET. It starts from the parent's parameter list, built from
 * includedData, and adds filter parameters and then a time parameter, each only when the filter or
 * date range is given. The endpoint is supplied through getMethodEnd, while getMethodName is left
 * to the parent.
 */
package com.norvivex.recorder.network.operations.calls;

import com.norvivex.recorder.gui.date.DateRange;
import com.norvivex.recorder.network.data.DataFilter;
import com.norvivex.recorder.network.data.ParameterList;
import com.norvivex.recorder.network.operations.OperationUtils;
import com.norvivex.recorder.network.operations.calls.data.CallDataType;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class GetGroupCallListOperation
        extends GroupCallOperation
{
    /**
     * Optional; when null, no filter parameters are added.
     */
    private final DataFilter dataFilter;
    private final DateRange dateRange;

    public GetGroupCallListOperation(String url, DataFilter dataFilter, DateRange dateRange, List<CallDataType> includedData)
    {
        super(url, includedData);
        this.dataFilter = dataFilter;
        this.dateRange = dateRange;
    }

    @Override
    protected ParameterList getNameValuePairs()
    {
        // Parent parameters come first, so the filter and time pairs are added to them rather than
        // replacing them.
        ParameterList urlParameters = super.getNameValuePairs();
        if (dataFilter != null)
        {
            OperationUtils.parseDataFilter(urlParameters, dataFilter);
        }
        if (dateRange != null)
        {
            parseDateRange(urlParameters);
        }
        return urlParameters;
    }

    private void parseDateRange(ParameterList urlParameters)
    {
        // buildTime may return null, and then no time parameter is sent.
        BasicNameValuePair urlParameter = OperationUtils.buildTime(dateRange);
        if (urlParameter != null)
        {
            urlParameters.add(urlParameter);
        }
    }

    @Override
    protected String getMethodEnd()
    {
        // Only the ending is given here; this class keeps the parent's getMethodName.
        return "group.json";
    }
}
