/*
 * Serves as the base for user GET requests. It stores the requested data types and the date range
 * and turns them into URL parameters, adding the included data first and then the time. Subclasses
 * supply the path and may extend the list that getNameValuePairs returns.
 */
package com.norvivex.recorder.network.operations.users;

import com.norvivex.recorder.gui.date.DateRange;
import com.norvivex.recorder.network.data.ParameterList;
import com.norvivex.recorder.network.operations.ApiGetOperation;
import com.norvivex.recorder.network.operations.OperationUtils;
import com.norvivex.recorder.network.operations.users.data.UserDataType;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.message.BasicNameValuePair;

abstract class UserOperation
        extends ApiGetOperation
{
    private final List<UserDataType> includedData;
    private final DateRange dateRange;

    public UserOperation(String ip, List<UserDataType> includedData, DateRange dateRange)
    {
        super(ip);
        this.includedData = includedData;
        this.dateRange = dateRange;
    }

    @Override
    protected ParameterList getNameValuePairs()
    {
        ParameterList urlParameters = new ParameterList();

        // Each helper appends to the shared list only when it has a value to send, so either
        // parameter or both may be missing.
        parseIncludedData(urlParameters);
        parseDateRange(urlParameters);

        return urlParameters;
    }

    private void parseIncludedData(ParameterList urlParameters)
    {
        BasicNameValuePair basicNameValuePair =
                OperationUtils.buildIncludedDataTypes(includedData, UserDataType::getId);

        // buildIncludedDataTypes is given UserDataType::getId to map each type to its id. An empty
        // or null value means there is nothing to send, so the pair is skipped, but the pair
        // itself is dereferenced here and must not be null.
        if (!StringUtils.isEmpty(basicNameValuePair.getValue())) {
            urlParameters.add(basicNameValuePair);
        }
    }

    private void parseDateRange(ParameterList urlParameters)
    {
        BasicNameValuePair urlParameter = OperationUtils.buildTime(dateRange);
        // buildTime returns null when there is no time to send. The user requests use buildTime,
        // unlike the buildTimeFilter used for the record list.
        if (urlParameter != null) {
            urlParameters.add(urlParameter);
        }
    }
}
