/*
 * Requests the list of individual calls from calls/individual.json. An optional data filter and a
 * date range become query parameters, and the inherited header step adds the shared user_info
 * header.
 */
package com.norvivex.recorder.network.operations.calls;

import com.norvivex.recorder.gui.date.DateRange;
import com.norvivex.recorder.network.data.DataFilter;
import com.norvivex.recorder.network.data.ParameterList;
import com.norvivex.recorder.network.operations.OperationUtils;

import org.apache.http.message.BasicNameValuePair;

public class GetIndividualCallListOperation extends CallOperation {

    private final DataFilter dataFilter;
    private final DateRange dateRange;

    public GetIndividualCallListOperation(String url, DataFilter dataFilter, DateRange dateRange) {
        super(url);
        this.dataFilter = dataFilter;
        this.dateRange = dateRange;
    }

    @Override
    protected String getMethodEnd() {
        return "individual.json";
    }

    @Override
    protected ParameterList getNameValuePairs() {
        ParameterList urlParameters = new ParameterList();
        // A null filter only omits its parameters, and the date range is still processed
        // afterwards.
        if (dataFilter != null) {
            OperationUtils.parseDataFilter(urlParameters, dataFilter);
        }
        parseDateRange(urlParameters);
        return urlParameters;
    }

    private void parseDateRange(ParameterList urlParameters) {
        // The date range is passed without a null check here, unlike in the tracking list request.
        // When buildTime returns null, no time parameter is added.
        final BasicNameValuePair urlParameter = OperationUtils.buildTime(dateRange);
        if (urlParameter != null) {
            urlParameters.add(urlParameter);
        }
    }

    @Override
    public void addExtendedHeaderValues() {
        CallOperation.addLoggerHeaderValues(this);
    }
}
