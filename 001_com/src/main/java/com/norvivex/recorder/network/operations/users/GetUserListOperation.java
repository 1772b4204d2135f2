/*
 * Requests the user list from users.json. It reuses the included-data and time parameters built by
 * UserOperation and then adds parameters taken from an optional UserDataFilter.
 */
package com.norvivex.recorder.network.operations.users;

import com.norvivex.recorder.gui.date.DateRange;
import com.norvivex.recorder.network.data.ParameterList;
import com.norvivex.recorder.network.operations.OperationUtils;
import com.norvivex.recorder.network.operations.users.data.UserDataFilter;
import com.norvivex.recorder.network.operations.users.data.UserDataType;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class GetUserListOperation
        extends UserOperation
{
    private final UserDataFilter userDataFilter;

    public GetUserListOperation(String ip, @Nullable UserDataFilter userDataFilter,
                                List<UserDataType> includedData, DateRange dateRange)
    {
        super(ip, includedData, dateRange);
        this.userDataFilter = userDataFilter;
    }

    @Override
    protected ParameterList getNameValuePairs()
    {
        // Starting from the parent's list keeps the included-data and time parameters first; the
        // filter's parameters are appended to that same list.
        ParameterList urlParameters = super.getNameValuePairs();

        // userDataFilter may be null, as its constructor annotation allows, and is passed on
        // unchanged to OperationUtils.parseUserDataFilter.
        OperationUtils.parseUserDataFilter(urlParameters, userDataFilter);

        return urlParameters;
    }

    @Override
    protected String getMethodName() {
        return "users.json";
    }
}
