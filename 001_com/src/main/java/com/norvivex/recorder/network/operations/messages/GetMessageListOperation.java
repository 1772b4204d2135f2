/*
 * Builds the request for a message list by taking the parameters from the parent message operation
 * and appending an optional filter and an optional time parameter, with the fixed path
 * messages.json. getNameValuePairs is where the extra parameters are added, in the order parent,
 * filter, time, so the parent list must be fetched first.
 */
package com.norvivex.recorder.network.operations.messages;

import com.norvivex.recorder.gui.date.DateRange;
import com.norvivex.recorder.network.data.MessageFilter;
import com.norvivex.recorder.network.data.ParameterList;
import com.norvivex.recorder.network.operations.OperationUtils;
import com.norvivex.recorder.network.operations.messages.data.MessageDataType;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class GetMessageListOperation extends MessageOperation {

    private final MessageFilter dataFilter;
    private final DateRange dateRange;

    public GetMessageListOperation(String backendUrl, List<MessageDataType> includedData,
                                   MessageFilter dataFilter, DateRange dateRange) {
        super(backendUrl, includedData);
        this.dataFilter = dataFilter;
        this.dateRange = dateRange;
    }

    /**
     * A null filter is skipped, but the date range is always handed to buildTime, which decides
     * whether any time pair results at all.
     */
    @Override
    protected ParameterList getNameValuePairs() {
        ParameterList urlParameters = super.getNameValuePairs();

        if (dataFilter != null) {
            OperationUtils.parseMessageFilter(urlParameters, dataFilter);
        }

        parseDateRange(urlParameters);

        return urlParameters;
    }

    @Override
    protected String getMethodName() {
        return "messages.json";
    }

    private void parseDateRange(ParameterList urlParameters) {
        BasicNameValuePair urlParameter = OperationUtils.buildTime(dateRange);
        if (urlParameter != null) {
            urlParameters.add(urlParameter);
        }
    }
}
