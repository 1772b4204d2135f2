/*
 * Requests one user's data on a path built from a server id and a user id, sending the shared
 * included-data and time parameters from UserOperation; it can also carry an owner object that
 * getOwner returns.
 */
package com.norvivex.recorder.network.operations.users;

import com.norvivex.recorder.gui.date.DateRange;
import com.norvivex.recorder.network.operations.users.data.UserDataType;

import java.util.List;

public class GetUserOperation
        extends UserOperation
{
    private final int serverId;
    private final int userId;

    /**
     * Stays null when the five-argument constructor is used.
     */
    private Object owner;

    public GetUserOperation(String ip, int serverId, int userId, List<UserDataType> includedData, DateRange dateRange)
    {
        super(ip, includedData, dateRange);
        this.serverId = serverId;
        this.userId = userId;
    }

    public GetUserOperation(String ip, int serverId, int userId,
                            List<UserDataType> includedData, DateRange dateRange, Object owner)
    {
        this(ip, serverId, userId, includedData, dateRange);
        this.owner = owner;
    }

    @Override
    public Object getOwner() {
        return owner;
    }

    @Override
    protected String getMethodName()
    {
        // For server 3 and user 15 the path is user/3/15.json.
        return String.format("user/%d/%d.json", serverId, userId);
    }
}
