/*
 * Requests emergencies.json with a GET whose parameters are added in a fixed order: included data
 * types, then an optional time parameter, then emergency filter fields when a filter is given.
 * Only the filter is null-checked here; includedData and dateRange go straight to OperationUtils.
 */
package com.norvivex.recorder.network.operations.emergency;

import com.norvivex.recorder.gui.date.DateRange;
import com.norvivex.recorder.network.data.EmergencyCallFilter;
import com.norvivex.recorder.network.data.ParameterList;
import com.norvivex.recorder.network.operations.ApiGetOperation;
import com.norvivex.recorder.network.operations.OperationUtils;
import com.norvivex.recorder.network.operations.emergency.data.EmergencyCallDataType;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class GetEmergencyCallListOperation
        extends ApiGetOperation
{
    private final EmergencyCallFilter dataFilter;
    /**
     * Turned into a single parameter through each type's getId.
     */
    private final List<EmergencyCallDataType> includedData;
    private final DateRange dateRange;

    public GetEmergencyCallListOperation(String url, EmergencyCallFilter dataFilter, List<EmergencyCallDataType> includedData, DateRange dateRange)
    {
        super(url);
        this.dataFilter = dataFilter;
        this.includedData = includedData;
        this.dateRange = dateRange;
    }

    @Override
    protected ParameterList getNameValuePairs()
    {
        ParameterList urlParameters = new ParameterList();
        parseIncludedData(urlParameters);
        parseDateRange(urlParameters);
        if (dataFilter != null)
        {
            OperationUtils.parseEmergencyCallFilter(urlParameters, dataFilter);
        }
        return urlParameters;
    }

    @Override
    protected String getMethodName()
    {
        return "emergencies.json";
    }

    private void parseIncludedData(ParameterList urlParameters)
    {
        // This parameter is added on every request; the getId mapping turns Call into "call" and
        // All into "*".
        urlParameters.add(OperationUtils.buildIncludedDataTypes(includedData, pair -> pair.getId()));
    }

    private void parseDateRange(ParameterList urlParameters)
    {
        // A null result means no time parameter is added.
        BasicNameValuePair urlParameter = OperationUtils.buildTime(dateRange);
        if (urlParameter != null)
        {
            urlParameters.add(urlParameter);
        }
    }
}
