/*
 * Implements the connection-manager contract by wrapping each request in a task that is handed to
 * a cached thread pool, so every interface method returns at once and does the work on a pool
 * thread. All tasks call into one OperationExecutor, which is built and initialized with a Server
 * in the constructor before any task can run. Because a cached pool runs submitted tasks in
 * parallel, requests, including aborts, carry no ordering between them. The lambdas keep
 * references to the caller's filters, lists and streams, so those objects are read later on a pool
 * thread. dropOperation alone runs on the caller's thread.
 */
package com.norvivex.recorder.network;

import com.norvivex.recorder.data.Server;
import com.norvivex.recorder.gui.date.DateRange;
import com.norvivex.recorder.network.data.DataFilter;
import com.norvivex.recorder.network.data.EmergencyCallFilter;
import com.norvivex.recorder.network.data.MessageFilter;
import com.norvivex.recorder.network.data.ResultConsumer;
import com.norvivex.recorder.network.execution.OperationExecutor;
import com.norvivex.recorder.network.operations.calls.GetCallRecord;
import com.norvivex.recorder.network.operations.calls.data.CallDataType;
import com.norvivex.recorder.network.operations.emergency.data.EmergencyCallDataType;
import com.norvivex.recorder.network.operations.messages.data.MessageDataType;
import com.norvivex.recorder.network.operations.users.data.UserDataFilter;
import com.norvivex.recorder.network.operations.users.data.UserDataType;

import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.logging.Logger;

public class ConnectionManagerImpl implements ConnectionManager
{

	private static final Logger LOGGER = Logger.getLogger(ConnectionManagerImpl.class.getName());

	/**
	 * One instance is shared by every pool thread, so its methods can be entered by several tasks
	 * at the same time.
	 */
	private final OperationExecutor operationExecutor;
	/**
	 * A cached pool starts a new thread whenever no idle one is free and ends threads idle for
	 * sixty seconds; typed as Executor, it is never shut down here.
	 */
	private final Executor threadPool;

	/**
	 * The executor is initialized with the server before the pool exists, so no submitted task can
	 * see an uninitialized executor.
	 */
	public ConnectionManagerImpl(Server server)
	{
		operationExecutor = new OperationExecutor();
		operationExecutor.initialize(server);
		threadPool = Executors.newCachedThreadPool();
	}

	/**
	 * Abort also goes through the pool, so it may run before, during or after the request it
	 * targets; nothing here orders it behind earlier submissions.
	 */
	public void abort(Object sender)
	{
		threadPool.execute(() -> operationExecutor.abort(sender));
	}

	/**
	 * The executor takes the consumer before the date range, unlike this interface method; keep
	 * that order when editing the call.
	 */
	public void getUserList(UserDataFilter filter, List<UserDataType> userDataTypes, DateRange dateRange, ResultConsumer<String> resultConsumer)
	{
		threadPool.execute(() -> operationExecutor.executeGetUserListData(filter, userDataTypes, resultConsumer, dateRange));
	}

	public void getUserData(int serverId, int userId, List<UserDataType> userDataTypes, DateRange dateRange, ResultConsumer<String> resultConsumer)
	{
		threadPool.execute(() -> operationExecutor.executeGetUserData(serverId, userId, userDataTypes, resultConsumer, dateRange));
	}

	/**
	 * Sender is captured with the other arguments so the executor can link this request to a later
	 * abort that receives the same object.
	 */
	public void getUserData(int serverId, int userId, List<UserDataType> userDataTypes, DateRange dateRange, ResultConsumer<String> resultConsumer,
			Object sender)
	{
		threadPool.execute(() -> operationExecutor.executeGetUserData(serverId, userId, userDataTypes, resultConsumer, dateRange, sender));
	}

	/**
	 * Page and limit go into the task unchanged; for example page 2 with limit 50 reaches
	 * executeGetGpsData as 2 and 50, after the consumer and range.
	 */
	public void getGpsData(int serverId, List<Integer> userIdList, DateRange dateRange, ResultConsumer<String> resultConsumer, int page, int limit)
	{
		threadPool.execute(() -> operationExecutor.executeGetGpsData(serverId, userIdList, resultConsumer, dateRange, page, limit));
	}

	/**
	 * Returns at once like the query methods; token removal is not finished when this method
	 * returns.
	 */
	public void removeAuthToken(ResultConsumer<String> resultConsumer)
	{
		threadPool.execute(() -> operationExecutor.executeRemoveAuthToken(resultConsumer));
	}

	public void getGpsEmergencyData(int serverId, List<Integer> userIdList, DateRange dateRange, ResultConsumer<String> resultConsumer, int page, int limit)
	{
		threadPool.execute(() -> operationExecutor.executeGetGpsEmergencyData(serverId, userIdList, resultConsumer, dateRange, page, limit));
	}

	public void getGroupCalls(DataFilter filter, DateRange dateRange, List<CallDataType> callDataTypes, ResultConsumer<String> resultConsumer)
	{
		threadPool.execute(() -> operationExecutor.executeGetGroupCallList(filter, dateRange, callDataTypes, resultConsumer));
	}

	public void getTracking(DataFilter filter, DateRange dateRange, List<CallDataType> callDataTypes, ResultConsumer<String> resultConsumer)
	{
		threadPool.execute(() -> operationExecutor.executeGetTrackingList(filter, dateRange, callDataTypes, resultConsumer));
	}

	public void getGroupCall(int serverId, int id, List<CallDataType> callDataTypes, ResultConsumer<String> resultConsumer)
	{
		threadPool.execute(() -> operationExecutor.executeGetGroupCall(serverId, id, callDataTypes, resultConsumer));
	}

	public void getIndividualCalls(DataFilter filter, DateRange dateRange, ResultConsumer<String> resultConsumer)
	{
		threadPool.execute(() -> operationExecutor.executeGetIndividualCalls(filter, dateRange, resultConsumer));
	}

	public void getIndividualCall(int serverId, int id, ResultConsumer<String> resultConsumer)
	{
		threadPool.execute(() -> operationExecutor.executeGetIndividualCall(serverId, id, resultConsumer));
	}

	/**
	 * The stream is written later on a pool thread, so the caller must not close or write to it
	 * right after this call returns.
	 */
	public void getCallRecord(int serverId, int id, OutputStream outputStreamWriter, GetCallRecord.DownloadType downloadType,
			Consumer<Exception> resultConsumer, Consumer<Double> progressConsumer)
	{
		threadPool.execute(() -> operationExecutor.executeGetCallRecord(serverId, id, outputStreamWriter, downloadType, resultConsumer, progressConsumer));
	}

	/**
	 * The Server given here is separate from the one the constructor used to initialize the
	 * executor.
	 */
	public void activateRecording(Server server, Consumer<Exception> resultConsumer)
	{
		threadPool.execute(() -> operationExecutor.executeActivateRecording(server, resultConsumer));
	}

	public void deactivateRecording(Server server, Consumer<Exception> resultConsumer)
	{
		threadPool.execute(() -> operationExecutor.executeDeactivateRecording(server, resultConsumer));
	}

	public void activateMaptoolRecording(Consumer<Exception> resultConsumer)
	{
		threadPool.execute(() -> operationExecutor.executeActivateMaptoolRecording(resultConsumer));
	}

	public void deactivateMaptoolRecording(Consumer<Exception> resultConsumer)
	{
		threadPool.execute(() -> operationExecutor.executeDeactivateMaptoolRecording(resultConsumer));
	}

	public void getMessage(int serverId, int id, List<MessageDataType> messageDataTypes, ResultConsumer<String> resultConsumer)
	{
		threadPool.execute(() -> operationExecutor.executeGetMessage(serverId, id, messageDataTypes, resultConsumer));
	}

	public void getMessageList(MessageFilter filter, List<MessageDataType> messageDataTypes, DateRange dateRange, ResultConsumer<String> resultConsumer)
	{
		threadPool.execute(() -> operationExecutor.executeGetMessageList(filter, messageDataTypes, dateRange, resultConsumer));
	}

	public void getChannelList(DataFilter filter, ResultConsumer<String> resultConsumer)
	{
		threadPool.execute(() -> operationExecutor.executeGetChannelList(filter, resultConsumer));
	}

	public void getLoggerState(String loggerHost, int loggerPort, ResultConsumer<String> resultConsumer)
	{
		threadPool.execute(() -> operationExecutor.executeGetLoggerState(loggerHost, loggerPort, resultConsumer));
	}

	public void getMaptoolLoggerState(Server server, ResultConsumer<String> resultConsumer)
	{
		threadPool.execute(() -> operationExecutor.executeGetMaptoolLoggerState(server, resultConsumer));
	}

	public void getVersion(ResultConsumer<String> resultConsumer)
	{
		threadPool.execute(() -> operationExecutor.executeGetVersion(resultConsumer));
	}

	public void getOwnServers(ResultConsumer<String> resultConsumer)
	{
		threadPool.execute(() -> operationExecutor.executeGetOwnServers(resultConsumer));
	}

	public void getGateAuthToken(ResultConsumer<String> resultConsumer)
	{
		threadPool.execute(() -> operationExecutor.executeGetGateAuthToken(resultConsumer));
	}

	/**
	 * The interface calls this argument id; here it is callId, passed after the consumer as the
	 * executor expects.
	 */
	public void executeCallConverter(ResultConsumer<byte[]> resultConsumer, int callId)
	{
		threadPool.execute(() -> operationExecutor.executeCallConverter(resultConsumer, callId));
	}

	public void executeIsCallConverted(ResultConsumer<String> resultConsumer, int callId)
	{
		threadPool.execute(() -> operationExecutor.executeIsCallConverted(resultConsumer, callId));
	}

	/**
	 * Dates and data types are passed in the interface order, consumer last, without reordering.
	 */
	public void getEmergencyCallList(EmergencyCallFilter filter, List<EmergencyCallDataType> callDataTypes, DateRange dateRange, ResultConsumer<String> resultConsumer)
	{
		threadPool.execute(() -> operationExecutor.executeGetEmergencyCallList(filter, callDataTypes, dateRange, resultConsumer));
	}

	public void getJournalList(DataFilter filter, DateRange dateRange, ResultConsumer<String> resultConsumer)
	{
		threadPool.execute(() -> operationExecutor.executeGetJournalList(filter, dateRange, resultConsumer));
	}

	/**
	 * Runs directly on the caller's thread, unlike every other method, and is not in the
	 * interface, so it is reachable only through a ConnectionManagerImpl reference.
	 */
	public void dropOperation(String id)
	{
		operationExecutor.dropOperation(id);
	}

}
