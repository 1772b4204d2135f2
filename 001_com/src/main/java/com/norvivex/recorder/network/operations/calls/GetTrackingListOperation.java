/*
 * Requests the stream list at calls/streams.json. It extends the parent's included-data parameter
 * with an optional data filter and an optional date range, and the inherited header step adds
 * user_info.
 */
package com.norvivex.recorder.network.operations.calls;

import com.norvivex.recorder.gui.date.DateRange;
import com.norvivex.recorder.network.data.DataFilter;
import com.norvivex.recorder.network.data.ParameterList;
import com.norvivex.recorder.network.operations.OperationUtils;
import com.norvivex.recorder.network.operations.calls.data.CallDataType;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class GetTrackingListOperation extends GroupCallOperation {

    private final DataFilter dataFilter;
    private final DateRange dateRange;

    public GetTrackingListOperation(String url, DataFilter dataFilter, DateRange dateRange, List<CallDataType> includedData) {
        super(url, includedData);
        this.dataFilter = dataFilter;
        this.dateRange = dateRange;
    }

    @Override
    protected ParameterList getNameValuePairs() {
        // Starting from the parent's list puts the included-data parameter ahead of the filter and
        // time parameters.
        ParameterList urlParameters = super.getNameValuePairs();
        if (dataFilter != null) {
            OperationUtils.parseDataFilter(urlParameters, dataFilter);
        }
        // Both the filter and the range are optional, and a null one adds nothing instead of being
        // passed to OperationUtils.
        if (dateRange != null) {
            parseDateRange(urlParameters);
        }
        return urlParameters;
    }

    private void parseDateRange(ParameterList urlParameters) {
        // When buildTime returns null, no time parameter is sent.
        final BasicNameValuePair urlParameter = OperationUtils.buildTime(dateRange);
        if (urlParameter != null) {
            urlParameters.add(urlParameter);
        }
    }

    @Override
    protected String getMethodEnd() {
        return "streams.json";
    }
}
