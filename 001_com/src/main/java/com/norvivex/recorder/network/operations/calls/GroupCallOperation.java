/*
 * Package-private base for call list requests that can ask the server to include extra kinds of
 * data. The requested CallDataType list becomes a single query parameter, and the user_info header
 * is added for every subclass.
 */
package com.norvivex.recorder.network.operations.calls;

import com.norvivex.recorder.network.data.ParameterList;
import com.norvivex.recorder.network.operations.OperationUtils;
import com.norvivex.recorder.network.operations.calls.data.CallDataType;

import java.util.List;

abstract class GroupCallOperation extends CallOperation {

    private final List<CallDataType> includedData;

    public GroupCallOperation(String url, List<CallDataType> includedData) {
        super(url);
        this.includedData = includedData;
    }

    @Override
    protected ParameterList getNameValuePairs() {
        final ParameterList urlParameters = new ParameterList();
        parseIncludedData(urlParameters);
        return urlParameters;
    }

    private void parseIncludedData(ParameterList urlParameters) {
        // An empty list sends no parameter. The list must not be null, because size() is called on
        // it directly.
        if (includedData.size() > 0) {
            urlParameters.add(OperationUtils.buildIncludedDataTypes(includedData, CallDataType::getId));
        }
    }

    @Override
    public void addExtendedHeaderValues() {
        CallOperation.addLoggerHeaderValues(this);
    }

}
