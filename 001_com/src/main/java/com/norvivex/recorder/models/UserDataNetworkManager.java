/*
 * Forwards requests for user data, GPS tracks, emergency GPS data, individual calls and auth-token
 * removal to the shared connection manager held in Globals, passing every argument through
 * unchanged. It holds no state and does no checking or conversion of its own. Every method returns
 * nothing, so a caller gets results only through the ResultConsumer it supplies.
 */
package com.norvivex.recorder.models;

import com.norvivex.recorder.Globals;
import com.norvivex.recorder.gui.date.DateRange;
import com.norvivex.recorder.network.data.DataFilter;
import com.norvivex.recorder.network.data.ResultConsumer;
import com.norvivex.recorder.network.operations.users.data.UserDataType;

import java.util.List;

public class UserDataNetworkManager
{

	/**
	 * With no fields, instances are interchangeable; each call reads Globals.CONNECTION_MANAGER at
	 * that moment, so that field must be set before the first request is made.
	 */
	public UserDataNetworkManager()
	{}

	public void requestUserData(int serverId, int userId, List<UserDataType> userDataTypes, DateRange dateTimeInterval, ResultConsumer<String> resultConsumer)
	{
		Globals.CONNECTION_MANAGER.getUserData(serverId, userId, userDataTypes, dateTimeInterval, resultConsumer);
	}

	/**
	 * Same request as the overload above, but it also forwards sender; abort in the connection
	 * manager is the other place a sender object is passed.
	 */
	public void requestUserData(int serverId, int userId, List<UserDataType> userDataTypes, DateRange dateTimeInterval, ResultConsumer<String> resultConsumer,
			Object sender)
	{
		Globals.CONNECTION_MANAGER.getUserData(serverId, userId, userDataTypes, dateTimeInterval, resultConsumer, sender);
	}

	/**
	 * Page and limit are passed through without any range check, so their meaning and limits are
	 * those of the connection manager.
	 */
	public void requestGpsData(int serverId, List<Integer> userIdList, DateRange dateTimeInterval, ResultConsumer<String> resultConsumer, int page,
			int limit)
	{
		Globals.CONNECTION_MANAGER.getGpsData(serverId, userIdList, dateTimeInterval, resultConsumer, page, limit);
	}

	public void removeAuthToken(ResultConsumer<String> resultConsumer)
	{
		Globals.CONNECTION_MANAGER.removeAuthToken(resultConsumer);
	}

	public void requestGpsEmergencyData(int serverId, List<Integer> userIdList, DateRange dateTimeInterval, ResultConsumer<String> resultConsumer, int page,
			int limit)
	{
		Globals.CONNECTION_MANAGER.getGpsEmergencyData(serverId, userIdList, dateTimeInterval, resultConsumer, page, limit);
	}

	public void requestIndividualCall(int serverId, int id, ResultConsumer<String> resultConsumer)
	{
		Globals.CONNECTION_MANAGER.getIndividualCall(serverId, id, resultConsumer);
	}

	public void requestIndividualCalls(DataFilter filter, DateRange dateTimeInterval, ResultConsumer<String> resultConsumer)
	{
		Globals.CONNECTION_MANAGER.getIndividualCalls(filter, dateTimeInterval, resultConsumer);
	}

}
