/*
 * Describes a GET request for the list of call records. The request parameters hold an optional
 * time filter built from the given date range, followed by a limit filter, and the request is
 * flagged as a microservices pool operation.
 */
package com.norvivex.recorder.network.operations.records;

import com.norvivex.recorder.gui.date.DateRange;
import com.norvivex.recorder.network.data.ParameterList;
import com.norvivex.recorder.network.operations.ApiGetOperation;
import com.norvivex.recorder.network.operations.OperationUtils;

import org.apache.http.message.BasicNameValuePair;

public class GetRecordListOperation extends ApiGetOperation {

    private final DateRange dateRange;

    public GetRecordListOperation(String ip, DateRange dateRange) {
        super(ip);
        this.dateRange = dateRange;
    }

    @Override
    protected ParameterList getNameValuePairs() {
        ParameterList urlParameters = new ParameterList();

        BasicNameValuePair urlParameter = OperationUtils.buildTimeFilter(dateRange);
        // buildTimeFilter can return null, and then no time parameter is sent; this check keeps a
        // null entry out of the list.
        if (urlParameter != null) {
            urlParameters.add(urlParameter);
        }

        OperationUtils.buildLimitFilter(urlParameters, 1, OperationUtils.DATA_MAX_LIST_LIMIT);

        return urlParameters;
    }

    @Override
    protected String getMethodName() {
        return "api/call_records";
    }

    @Override
    public boolean isMicroservicesPoolOperation() {
        return true;
    }
}
