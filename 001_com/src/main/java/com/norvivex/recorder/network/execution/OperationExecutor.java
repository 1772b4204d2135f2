/*
 * Builds API operation objects and hands them to HTTP executors for two HTTPS endpoints taken from
 * a Server: the recorder address and the gate address. initialize must run before any execute
 * method. It sets both base URLs and the gate auth value. It also creates two
 * HttpOperationExecutor instances from the server key, one built with LONG_TIMEOUT and one with
 * SHORT_TIMEOUT. Each execute method picks a base URL, wraps its arguments in an operation and
 * passes it with the caller's consumer to an executor; every execute method is void, so results
 * and errors come back only through the consumers. Call-record downloads are also kept in a
 * concurrent map while they run, so they can be looked up or aborted by id.
 */
package com.norvivex.recorder.network.execution;

import com.norvivex.recorder.data.Server;
import com.norvivex.recorder.gui.date.DateRange;
import com.norvivex.recorder.network.HttpClientFactory;
import com.norvivex.recorder.network.data.DataFilter;
import com.norvivex.recorder.network.data.EmergencyCallFilter;
import com.norvivex.recorder.network.data.MessageFilter;
import com.norvivex.recorder.network.data.ResultConsumer;
import com.norvivex.recorder.network.operations.ApiOperation;
import com.norvivex.recorder.network.operations.GetGateAuthTokenOperation;
import com.norvivex.recorder.network.operations.GetOwnServersOperation;
import com.norvivex.recorder.network.operations.RemoteAuthTokenOperation;
import com.norvivex.recorder.network.operations.calls.CallConverter;
import com.norvivex.recorder.network.operations.calls.GetCallRecord;
import com.norvivex.recorder.network.operations.calls.GetGroupCallListOperation;
import com.norvivex.recorder.network.operations.calls.GetGroupCallOperation;
import com.norvivex.recorder.network.operations.calls.GetIndividualCallListOperation;
import com.norvivex.recorder.network.operations.calls.GetIndividualCallOperation;
import com.norvivex.recorder.network.operations.calls.GetTrackingListOperation;
import com.norvivex.recorder.network.operations.calls.IsCallConverted;
import com.norvivex.recorder.network.operations.calls.data.CallDataType;
import com.norvivex.recorder.network.operations.channels.GetChannelListOperation;
import com.norvivex.recorder.network.operations.emergency.GetEmergencyCallListOperation;
import com.norvivex.recorder.network.operations.emergency.data.EmergencyCallDataType;
import com.norvivex.recorder.network.operations.gps.GetGpsEmergencyOperation;
import com.norvivex.recorder.network.operations.gps.GetGpsOperation;
import com.norvivex.recorder.network.operations.journal.GetJournalOperation;
import com.norvivex.recorder.network.operations.messages.GetMessageListOperation;
import com.norvivex.recorder.network.operations.messages.GetMessageOperation;
import com.norvivex.recorder.network.operations.messages.data.MessageDataType;
import com.norvivex.recorder.network.operations.recording.ActivateMaptoolRecorderOperation;
import com.norvivex.recorder.network.operations.recording.ActivateRecorderOperation;
import com.norvivex.recorder.network.operations.recording.DeactivateRecorderOperation;
import com.norvivex.recorder.network.operations.recording.GetLoggerStateOperation;
import com.norvivex.recorder.network.operations.recording.GetMaptoolLoggerStateOperation;
import com.norvivex.recorder.network.operations.records.GetRecordListOperation;
import com.norvivex.recorder.network.operations.records.GetRecordOperation;
import com.norvivex.recorder.network.operations.records.StartDecodeOperation;
import com.norvivex.recorder.network.operations.records.StopDecodeOperation;
import com.norvivex.recorder.network.operations.users.GetUserListOperation;
import com.norvivex.recorder.network.operations.users.GetUserOperation;
import com.norvivex.recorder.network.operations.users.data.UserDataFilter;
import com.norvivex.recorder.network.operations.users.data.UserDataType;
import com.norvivex.recorder.network.operations.version.GetVersionOperation;

import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

public class OperationExecutor {

    /**
     * Operations currently running, keyed by an id string. Only executeGetCallRecord adds entries,
     * and each entry lasts only for that method's executeApiOperation call. getOperation reads
     * entries and dropOperation removes them, and the concurrent map lets both do so while a
     * download is in progress.
     */
    private final Map<String, ApiOperation> executedOperations;
    /**
     * Executor used by every operation except IsCallConverted. It is null until initialize runs,
     * so any execute method called earlier throws a NullPointerException.
     */
    private HttpOperationExecutor httpExecutor;
    /**
     * Executor built with SHORT_TIMEOUT; only executeIsCallConverted uses it, and abort(owner)
     * does not reach it.
     */
    private HttpOperationExecutor httpQuickExecutor;
    /**
     * 120 * 1000 = 120000 and 2 * 1000 = 2000, passed to HttpClientFactory when building the two
     * executors.
     */
    public static final int LONG_TIMEOUT = 120 * 1000;
    public static final int SHORT_TIMEOUT = 2 * 1000;
    private String url;

    /**
     * Auth value read from the Server. Only GetGateAuthTokenOperation receives it.
     */
    private String gateAuth;
    /**
     * Gate base URL, used by the GPS, journal, Maptool, auth-token and call-conversion operations.
     */
    private String gateUrl;

    /**
     * Creates only the operation map; URLs and executors stay null until initialize.
     */
    public OperationExecutor() {
        this.executedOperations = new ConcurrentHashMap<>();
    }

    /**
     * Replaces the URLs, the gate auth value and both executors with values from the given server.
     * Entries already in executedOperations are not touched.
     */
    public void initialize(Server server) {
        this.url = buildUrlFromServer(server);
        this.gateUrl = buildGateUrlFromServer(server);
        this.gateAuth = server.getGateAuth();
        this.httpExecutor = new HttpOperationExecutor(server.getKey(),
                HttpClientFactory.getInstance().build(LONG_TIMEOUT));
        this.httpQuickExecutor = new HttpOperationExecutor(server.getKey(),
                HttpClientFactory.getInstance().build(SHORT_TIMEOUT));
    }

    /**
     * Returns null when no running download is registered under the id.
     */
    public ApiOperation getOperation(String id) {
        return executedOperations.get( id );
    }

    /**
     * Removes the entry before aborting, so getOperation stops returning it at once. The running
     * executeGetCallRecord's finally step then finds nothing to remove. An unknown id does
     * nothing.
     */
    public void dropOperation(String id) {
        ApiOperation apiOperation = executedOperations.remove(id );
        if (apiOperation != null) {
            apiOperation.abort();
        }
    }

    @NotNull
    private String buildUrlFromServer(Server server) {
        return String.format("https://%s:%d", server.getRecorderHost(), server.getRecorderPort());
    }

    private String buildGateUrlFromServer(Server server) {
        // %s accepts any port type, unlike the recorder URL, and a null port becomes the text
        // "null".
        return String.format("https://%s:%s", server.getGateHost(), server.getGatePort());
    }

    /**
     * Passes the owner only to the long-timeout executor. Owners reach operations through the
     * GetUserOperation overload that takes one.
     */
    public void abort(Object owner) {
        httpExecutor.abort(owner);
    }

    /**
     * Requests one individual call, identified by recorder port and call id, from the recorder
     * URL.
     */
    public void executeGetIndividualCall(int port, int callId, ResultConsumer<String> resultConsumer) {
        httpExecutor.executeApiOperation(resultConsumer, new GetIndividualCallOperation(url, port, callId));
    }

    /**
     * Sends a list query made from the filter and date range. The matching calls arrive as a
     * string in resultConsumer.
     */
    public void executeGetIndividualCalls(DataFilter dataFilter, DateRange dateRange,
                                          ResultConsumer<String> resultConsumer) {
        httpExecutor.executeApiOperation(resultConsumer, new GetIndividualCallListOperation(url, dataFilter,
                dateRange));
    }

    /**
     * includedData selects which CallDataType parts the recorder should add to the group call.
     */
    public void executeGetGroupCall(int port, int callId, List<CallDataType> includedData,
                                    ResultConsumer<String> resultConsumer) {
        httpExecutor.executeApiOperation(resultConsumer, new GetGroupCallOperation(url, port, callId, includedData));
    }

    public void executeGetGroupCallList(DataFilter dataFilter, DateRange dateRange, List<CallDataType> includedData,
                                        ResultConsumer<String> resultConsumer) {
        httpExecutor.executeApiOperation(resultConsumer, new GetGroupCallListOperation(url, dataFilter, dateRange,
                includedData));
    }

    public void executeGetTrackingList(DataFilter dataFilter, DateRange dateRange, List<CallDataType> includedData,
                                       ResultConsumer<String> resultConsumer) {
        httpExecutor.executeApiOperation(resultConsumer, new GetTrackingListOperation(url, dataFilter, dateRange,
                includedData));
    }

    /**
     * Builds GetUserOperation without an owner, so abort(owner) cannot target this request.
     */
    public void executeGetUserData(int port, int userId, List<UserDataType> includedData,
                                   ResultConsumer<String> resultConsumer, DateRange dateRange) {
        httpExecutor.executeApiOperation(resultConsumer, new GetUserOperation(url, port, userId, includedData, dateRange));
    }

    /**
     * Same request as the overload above, but tagged with owner so that abort(owner) can cancel
     * it.
     */
    public void executeGetUserData(int port, int userId, List<UserDataType> includedData, ResultConsumer<String> resultConsumer, DateRange dateRange, Object owner) {
        httpExecutor.executeApiOperation(resultConsumer, new GetUserOperation(url, port, userId, includedData, dateRange, owner));
    }

    /**
     * Goes to the gate rather than the recorder, and is paged: page and perPage are passed
     * unchanged to GetGpsOperation.
     */
    public void executeGetGpsData(int serverId, List<Integer> users, ResultConsumer<String> resultConsumer,
                                  DateRange dateRange, int page, int perPage) {
        httpExecutor.executeApiOperation(resultConsumer, new GetGpsOperation(gateUrl, serverId, users, dateRange, page, perPage));
    }

    /**
     * Sends RemoteAuthTokenOperation to the gate URL with no other parameters.
     */
    public void executeRemoveAuthToken(ResultConsumer<String> resultConsumer){
        httpExecutor.executeApiOperation(resultConsumer, new RemoteAuthTokenOperation(gateUrl));
    }

    /**
     * Same paging and gate URL as executeGetGpsData, using the emergency GPS operation.
     */
    public void executeGetGpsEmergencyData(int serverId, List<Integer> users, ResultConsumer<String> resultConsumer,
                                  DateRange dateRange, int page, int perPage) {
        httpExecutor.executeApiOperation(resultConsumer, new GetGpsEmergencyOperation(gateUrl, serverId, users, dateRange, page, perPage));
    }

    public void executeGetUserListData(UserDataFilter userDataFilter, List<UserDataType> includedData,
                                   ResultConsumer<String> resultConsumer, DateRange dateRange) {
        httpExecutor.executeApiOperation(resultConsumer, new GetUserListOperation(url, userDataFilter, includedData, dateRange));
    }

    /**
     * Streams the call record into outputStreamWriter and reports progress through
     * progressConsumer. Failures arrive as an Exception in resultConsumer.
     */
    public void executeGetCallRecord(int port, int callId, OutputStream outputStreamWriter,
                                     GetCallRecord.DownloadType downloadType, Consumer<Exception> resultConsumer,
                                     Consumer<Double> progressConsumer) {
        GetCallRecord operation = new GetCallRecord(url, port, callId, downloadType);
        // Registered while running so that dropOperation can abort the download
        String id = String.format("%s:%d", operation.getClass().getName(), callId);
        // The id is the class name and call id, e.g.
        // "com.norvivex.recorder.network.operations.calls.GetCallRecord:42", so a second download of
        // the same call replaces the first entry, and a finishing download removes the entry only
        // while it still holds its own operation.
        executedOperations.put(id, operation );
        // The finally block removes the map entry even when executeApiOperation throws.
        try {
            httpExecutor.executeApiOperation(resultConsumer, outputStreamWriter, operation, progressConsumer);
        }finally {
            // The two-argument remove deletes only if the entry still maps to this exact
            // operation, so a newer download of the same call keeps its entry.
            executedOperations.remove(id, operation);
        }
    }

    /**
     * Both recorder switches pass the whole Server to the operation along with the recorder URL.
     */
    public void executeActivateRecording(Server server, Consumer<Exception> resultConsumer) {
        httpExecutor.executeApiOperation(resultConsumer, new ActivateRecorderOperation(url, server));
    }

    public void executeDeactivateRecording(Server server, Consumer<Exception> resultConsumer) {
        httpExecutor.executeApiOperation(resultConsumer, new DeactivateRecorderOperation(url, server));
    }

    /**
     * Activation and deactivation use the same operation class, told apart by the true/false flag.
     */
    public void executeActivateMaptoolRecording(Consumer<Exception> resultConsumer) {
        httpExecutor.executeApiOperation(resultConsumer, new ActivateMaptoolRecorderOperation(gateUrl, true));
    }

    public void executeDeactivateMaptoolRecording(Consumer<Exception> resultConsumer) {
        httpExecutor.executeApiOperation(resultConsumer, new ActivateMaptoolRecorderOperation(gateUrl, false));
    }

    public void executeGetMessage(int serverId, int messageId, List<MessageDataType> includedData,
                                                 ResultConsumer<String> resultConsumer) {
        httpExecutor.executeApiOperation(resultConsumer, new GetMessageOperation(url, includedData, serverId, messageId));
    }

    public void executeGetMessageList(MessageFilter includedData, List<MessageDataType> dataTypes,
                                                     DateRange dateRange, ResultConsumer<String> resultConsumer) {
        httpExecutor.executeApiOperation(resultConsumer, new GetMessageListOperation(url, dataTypes, includedData, dateRange));
    }

    public void executeGetChannelList(DataFilter dataFilter, ResultConsumer<String> resultConsumer) {
        httpExecutor.executeApiOperation(resultConsumer, new GetChannelListOperation(url, dataFilter));
    }

    public void executeGetEmergencyCallList(EmergencyCallFilter dataFilter, List<EmergencyCallDataType> dataTypes,
                                            DateRange dateRange, ResultConsumer<String> resultConsumer) {
        httpExecutor.executeApiOperation(resultConsumer, new GetEmergencyCallListOperation(url, dataFilter, dataTypes, dateRange));
    }

    public void executeGetJournalList(DataFilter dataFilter, DateRange dateRange, ResultConsumer<String> resultConsumer) {
        httpExecutor.executeApiOperation(resultConsumer, new GetJournalOperation(gateUrl, dataFilter, dateRange));
    }

    /**
     * The host and port go into the operation as parameters, while the request itself is sent to
     * the recorder URL.
     */
    public void executeGetLoggerState(String host, int port, ResultConsumer<String> resultConsumer) {
        httpExecutor.executeApiOperation(resultConsumer, new GetLoggerStateOperation(url, host, port));
    }

    public void executeGetMaptoolLoggerState(Server server, ResultConsumer<String> resultConsumer) {
        httpExecutor.executeApiOperation(resultConsumer, new GetMaptoolLoggerStateOperation(gateUrl));
    }

    public void executeGetVersion(ResultConsumer<String> resultConsumer) {
        httpExecutor.executeApiOperation(resultConsumer, new GetVersionOperation(url));
    }

    public void executeGetOwnServers(ResultConsumer<String> resultConsumer) {
        httpExecutor.executeApiOperation(resultConsumer, new GetOwnServersOperation(url));
    }

    /**
     * Exchanges the stored gateAuth for a token at the gate. It sends null if initialize read no
     * value from the server.
     */
    public void executeGetGateAuthToken(ResultConsumer<String> resultConsumer) {
        httpExecutor.executeApiOperation(resultConsumer, new GetGateAuthTokenOperation(gateUrl, gateAuth));
    }

    /**
     * Uses the byte-array variant, so the consumer receives raw response bytes instead of a
     * string.
     */
    public void executeCallConverter(ResultConsumer<byte[]> resultConsumer, int id) {
        httpExecutor.executeApiOperationBytes(resultConsumer, new CallConverter(gateUrl, id));
    }

    /**
     * Runs on the short-timeout executor, whose client was built with SHORT_TIMEOUT instead of
     * LONG_TIMEOUT.
     */
    public void executeIsCallConverted(ResultConsumer<String> resultConsumer, int id) {
        httpQuickExecutor.executeApiOperation(resultConsumer, new IsCallConverted(gateUrl, id));
    }

    public void executeGetRecordList(DateRange dateRange, ResultConsumer<String> resultConsumer) {
        httpExecutor.executeApiOperation(resultConsumer, new GetRecordListOperation(url, dateRange));
    }

    /**
     * Start and stop decoding send only the record id. The outcome arrives through the Exception
     * consumer.
     */
    public void executeStartDecodeRecord(int recordId, Consumer<Exception> resultConsumer) {
        httpExecutor.executeApiOperation(resultConsumer, new StartDecodeOperation(url, recordId));
    }

    public void executeStopDecodeRecord(int recordId, Consumer<Exception> resultConsumer) {
        httpExecutor.executeApiOperation(resultConsumer, new StopDecodeOperation(url, recordId));
    }

    /**
     * Unlike executeGetCallRecord, this download passes a null progress consumer and is never
     * registered, so dropOperation cannot abort it. rawData is handed unchanged to
     * GetRecordOperation.
     */
    public void executeGetRecord(int recordId, OutputStream outputStreamWriter, Consumer<Exception> resultConsumer,
                                 boolean rawData) {
        httpExecutor.executeApiOperation(resultConsumer, outputStreamWriter, new GetRecordOperation(url, recordId, rawData), null);
    }
}
