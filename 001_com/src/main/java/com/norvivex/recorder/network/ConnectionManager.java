/*
 * Declares every request the recorder client can make to its server: user, GPS, call, message,
 * channel, journal and emergency-call queries, record downloads, recording switches, logger state,
 * version and auth-token calls. Every method returns void, so results come back only through a
 * consumer argument. Queries deliver a String through ResultConsumer, the call converter delivers
 * bytes, and downloads and recording switches report through a plain Consumer of Exception. Only
 * the sender overload of getUserData ties a request to an object, and abort is the one call that
 * takes such an object back.
 */
package com.norvivex.recorder.network;

import com.norvivex.recorder.data.Server;
import com.norvivex.recorder.gui.date.DateRange;
import com.norvivex.recorder.network.data.DataFilter;
import com.norvivex.recorder.network.data.EmergencyCallFilter;
import com.norvivex.recorder.network.data.MessageFilter;
import com.norvivex.recorder.network.data.ResultConsumer;
import com.norvivex.recorder.network.operations.calls.GetCallRecord;
import com.norvivex.recorder.network.operations.calls.data.CallDataType;
import com.norvivex.recorder.network.operations.emergency.data.EmergencyCallDataType;
import com.norvivex.recorder.network.operations.messages.data.MessageDataType;
import com.norvivex.recorder.network.operations.users.data.UserDataFilter;
import com.norvivex.recorder.network.operations.users.data.UserDataType;

import java.io.OutputStream;
import java.util.List;
import java.util.function.Consumer;

public interface ConnectionManager
{

	/**
	 * Takes the same kind of sender object that the second getUserData overload accepts, so a
	 * request tagged there can be matched here.
	 */
	void abort(Object sender);

	void getUserList(UserDataFilter filter, List<UserDataType> userDataTypes, DateRange dateRange, ResultConsumer<String> resultConsumer);

	void getUserData(int serverId, int userId, List<UserDataType> userDataTypes, DateRange dateRange, ResultConsumer<String> resultConsumer);
	/**
	 * Adds sender to the five-argument form; callers that may later call abort should use this
	 * overload.
	 */
	void getUserData(int serverId, int userId, List<UserDataType> userDataTypes, DateRange dateRange, ResultConsumer<String> resultConsumer, Object sender);

	/**
	 * Pages through GPS data for several users at once; userIdList holds their ids and page with
	 * limit selects the slice.
	 */
	void getGpsData(int serverId, List<Integer> userIdList, DateRange dateRange, ResultConsumer<String> resultConsumer, int page, int limit);

	void getGpsEmergencyData(int serverId, List<Integer> userIdList, DateRange dateRange, ResultConsumer<String> resultConsumer, int page, int limit);

	void getGroupCalls(DataFilter filter, DateRange dateRange, List<CallDataType> callDataTypes, ResultConsumer<String> resultConsumer);

	void getTracking(DataFilter filter, DateRange dateRange, List<CallDataType> callDataTypes, ResultConsumer<String> resultConsumer);

	void getGroupCall(int serverId, int id, List<CallDataType> callDataTypes, ResultConsumer<String> resultConsumer);

	void getIndividualCalls(DataFilter filter, DateRange dateRange, ResultConsumer<String> resultConsumer);

	void getIndividualCall(int serverId, int id, ResultConsumer<String> resultConsumer);

	/**
	 * Instead of returning a String, the record is written into the caller's stream; the outcome
	 * arrives through a Consumer of Exception and download progress through a Consumer of Double.
	 */
	void getCallRecord(int serverId, int id, OutputStream outputStreamWriter, GetCallRecord.DownloadType downloadType,
			Consumer<Exception> resultConsumer, Consumer<Double> progressConsumer);

	/**
	 * Recording switches take a whole Server rather than a server id, and report their outcome
	 * only through the exception consumer.
	 */
	void activateRecording(Server server, Consumer<Exception> resultConsumer);

	void deactivateRecording(Server server, Consumer<Exception> resultConsumer);

	void activateMaptoolRecording(Consumer<Exception> resultConsumer);

	void deactivateMaptoolRecording(Consumer<Exception> resultConsumer);

	void getMessage(int serverId, int id, List<MessageDataType> messageDataTypes, ResultConsumer<String> resultConsumer);

	void getMessageList(MessageFilter filter, List<MessageDataType> messageDataTypes, DateRange dateTimeInterval, ResultConsumer<String> resultConsumer);

	void getChannelList(DataFilter filter, ResultConsumer<String> resultConsumer);

	/**
	 * Addresses the logger directly by host and port instead of by server id or Server object.
	 */
	void getLoggerState(String loggerHost, int loggerPort, ResultConsumer<String> resultConsumer);

	void getMaptoolLoggerState(Server server, ResultConsumer<String> resultConsumer);

	void getVersion(ResultConsumer<String> resultConsumer);

	void getOwnServers(ResultConsumer<String> resultConsumer);

	void getGateAuthToken(ResultConsumer<String> resultConsumer);

	/**
	 * Unlike the other methods, the consumer comes before the id here and in
	 * executeIsCallConverted, and the result is raw bytes rather than a String.
	 */
	void executeCallConverter(ResultConsumer<byte[]> resultConsumer, int id);

	void executeIsCallConverted(ResultConsumer<String> resultConsumer, int id);

	void getEmergencyCallList(EmergencyCallFilter filter, List<EmergencyCallDataType> callDataTypes, DateRange dateRange, ResultConsumer<String> resultConsumer);

	void getJournalList(DataFilter filter, DateRange dateRange, ResultConsumer<String> resultConsumer);

	void removeAuthToken(ResultConsumer<String> resultConsumer);

}
