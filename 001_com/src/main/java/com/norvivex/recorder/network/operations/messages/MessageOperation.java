/*
 * Base for message GET requests: the query gets one parameter listing the included data types,
 * built from each MessageDataType's id, and the request headers get the same logger values that
 * CallOperation adds.
 */
package com.norvivex.recorder.network.operations.messages;

import com.norvivex.recorder.network.data.ParameterList;
import com.norvivex.recorder.network.operations.ApiGetOperation;
import com.norvivex.recorder.network.operations.OperationUtils;
import com.norvivex.recorder.network.operations.calls.CallOperation;
import com.norvivex.recorder.network.operations.messages.data.MessageDataType;

import java.util.List;

abstract class MessageOperation extends ApiGetOperation
{
    private final List<MessageDataType> includedData;

    public MessageOperation(String url, List<MessageDataType> includedData)
    {
        super(url);
        this.includedData = includedData;
    }

    @Override
    protected ParameterList getNameValuePairs()
    {
        ParameterList urlParameters = new ParameterList();
        urlParameters.add(OperationUtils.buildIncludedDataTypes(includedData, MessageDataType::getId));
        return urlParameters;
    }

    @Override
    public void addExtendedHeaderValues() {
        // Header values are shared with call operations through CallOperation's static helper.
        CallOperation.addLoggerHeaderValues(this);
    }
}
