/*
 * Loads one user's or one filter's records from the server page by page and hands the results to
 * callbacks. Each public getter starts at page 0 with DEF_PER_PAGE. An execute method sets the
 * paging on the request and sends it. Its callback lambda passes the response to the matching
 * process method together with every argument needed to ask for the next page. The process method
 * parses the JSON and appends to the same result list; a full page leads to the next request,
 * while a shorter one ends paging and passes the filled list to the consumer. On any failure it
 * logs and passes an empty new list with the exception; getGpsData instead reports after every
 * page and can be stopped by a supplier, and getUserData makes a single request and calls back
 * once per requested data type.
 */
package com.norvivex.recorder.models;

import com.norvivex.recorder.Globals;
import com.norvivex.recorder.data.EmergencyCall;
import com.norvivex.recorder.data.GpsPosition;
import com.norvivex.recorder.data.GroupCall;
import com.norvivex.recorder.data.IndividualCall;
import com.norvivex.recorder.data.JournalRecord;
import com.norvivex.recorder.data.Message;
import com.norvivex.recorder.data.Server;
import com.norvivex.recorder.data.User;
import com.norvivex.recorder.gui.controllers.userdata.tabs.individual_call.IndividualCallTabController;
import com.norvivex.recorder.gui.date.DateRange;
import com.norvivex.recorder.network.data.DataFilter;
import com.norvivex.recorder.network.data.EmergencyCallFilter;
import com.norvivex.recorder.network.data.MessageFilter;
import com.norvivex.recorder.network.data.ResultConsumer;
import com.norvivex.recorder.network.operations.calls.data.CallDataType;
import com.norvivex.recorder.network.operations.emergency.data.EmergencyCallDataType;
import com.norvivex.recorder.network.operations.messages.data.MessageDataType;
import com.norvivex.recorder.network.operations.users.data.UserDataType;
import com.norvivex.recorder.operations.CreateGpsPosition;
import com.norvivex.recorder.utils.UserDataUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BooleanSupplier;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model for the user data
 */
public class UserDataModel {

    private static final Logger LOGGER = Logger.getLogger(UserDataModel.class.getName());

    /**
     * Static, so one manager serves every instance; it carries the GPS, emergency-GPS,
     * individual-call and user-data requests, while emergencies, group calls, tracking, journal
     * and messages go through Globals.CONNECTION_MANAGER.
     */
    private static final UserDataNetworkManager USER_DATA_NETWORK_MANAGER = new UserDataNetworkManager();

    /**
     * Page size used by every public getter. A page holding exactly this many records is read as
     * "more may follow", so a total that is an exact multiple of 100, say 200, costs a third
     * request that comes back empty before the consumer is called.
     */
    public static final int DEF_PER_PAGE = 100; // A default record count per request
    /**
     * Builds a GpsPosition from the string that processUserDataArr reads out of a user object.
     */
    private final CreateGpsPosition createGpsPosition = new CreateGpsPosition();

    /**
     * Reads the object under "user_id", takes from it the sub-object whose key comes from Globals,
     * turns that into a GpsPosition and reports it as text. Every error in these steps is caught
     * and only logged, and in that case the consumer is not called at all.
     */
    private void processUserDataArr(ResultConsumer<String> resultConsumer,
                                    String resultJSON,
                                    Exception exception) {
        GpsPosition gpsPosition = null;
        try {
            String userJsonKey = "user_id";
            String gpsJsonKey = Globals.getValueString("user_json_key_gps_last");

            JSONObject userJsonObject = new JSONObject(resultJSON).getJSONObject(userJsonKey);

            String gpsDataString = getDataFromUserJSON(userJsonObject, gpsJsonKey);

            gpsPosition = createGpsPosition.createGpsData(gpsDataString);

        } catch (Exception exc) {
            LOGGER.severe(exc.getMessage());
        }

        // The consumer runs only when a position was built, and it gets the exception argument
        // passed in unchanged, not any exception caught above.
        if (gpsPosition != null) {
            resultConsumer.accept(UserDataUtils.gpsPositionToString(gpsPosition), exception);
        }
    }

    /**
     * Fills the caller's resultData in place, starting from page 0. The consumer gets that same
     * list once, after the last page, or a new empty list with the exception on failure.
     */
    public void getEmergencyCalls(ObservableList<EmergencyCall> resultData,
                                  EmergencyCallFilter dataFilter,
                                  List<EmergencyCallDataType> dataTypes,
                                  DateRange dateRange,
                                  ResultConsumer<ObservableList<EmergencyCall>> resultConsumer) {
        executeGettingEmergencies(resultData, dataFilter, dataTypes, dateRange, resultConsumer, 0, DEF_PER_PAGE);
    }

    private void executeGettingEmergencies(ObservableList<EmergencyCall> resultData,
                                           EmergencyCallFilter dataFilter,
                                           List<EmergencyCallDataType> dataTypes,
                                           DateRange dateRange,
                                           ResultConsumer<ObservableList<EmergencyCall>> resultConsumer,
                                           int page,
                                           int perPage) {
        // Offset counts records, not pages: page 2 with 100 per page asks for records from 200,
        // with a limit of 100.
        dataFilter.setOffset(page * perPage);
        dataFilter.setLimit(perPage);

        // The one filter object is changed and reused for every page, so changes made to it while
        // loading is still running also affect the later requests.
        Globals.CONNECTION_MANAGER.getEmergencyCallList(dataFilter, dataTypes, dateRange,
                (jsonResult, e) -> processEmergencies(resultConsumer, jsonResult, e, resultData,
                        dataFilter, dataTypes, dateRange, page, perPage));
    }

    private void processEmergencies(ResultConsumer<ObservableList<EmergencyCall>> resultConsumer,
                                    String resultJSON,
                                    Exception e,
                                    ObservableList<EmergencyCall> resultData,
                                    EmergencyCallFilter dataFilter,
                                    List<EmergencyCallDataType> dataTypes,
                                    DateRange dateRange,
                                    int page,
                                    int perPage) {
        if (e == null) {
            try {
                JSONArray calls = new JSONObject(resultJSON).getJSONArray("emergencies");
                for (int i = 0; i < calls.length(); i++) {
                    EmergencyCall emergencyCall = EmergencyCall.fromJson(calls.getJSONObject(i));
                    resultData.add(emergencyCall);
                }
                // A full page (100 of 100) starts the next request, and the callback chain
                // continues from there. A shorter page, including an empty one, ends paging and
                // delivers the accumulated list.
                if (calls.length() == perPage)
                    executeGettingEmergencies(resultData, dataFilter, dataTypes, dateRange, resultConsumer, page + 1, perPage);
                else
                    resultConsumer.accept(resultData, e);
            } catch (Exception exc) {
                LOGGER.severe(exc.getMessage());
                // Calls already added to resultData from earlier pages stay in it, but the
                // consumer is given a fresh empty list together with the parse exception.
                resultConsumer.accept(FXCollections.observableArrayList(), exc);
            }
        } else {
            LOGGER.severe(e.getMessage());
            resultConsumer.accept(FXCollections.observableArrayList(), e);
        }
    }

    // Создание массива данных о положении от сервера по времени ++++++++++++++++++++++++++++++++++++++++++++++++++++
    public void getEmergentGpsData(ObservableList<GpsPosition> resultData,
                                   Server server,
                                   User user,
                                   DateRange dateRange,
                                   ResultConsumer<ObservableList<GpsPosition>> resultConsumer) {
        // The single user id is wrapped in a list because the GPS request takes a list of users.
        final int userId = user.getUserId();
        List<Integer> users = new ArrayList<>();
        users.add(userId);

        executeGettingEmergentGPSPositions(resultData, server, dateRange, resultConsumer, users, 0, DEF_PER_PAGE);
    }

    private void executeGettingEmergentGPSPositions(ObservableList<GpsPosition> resultData,
                                                    Server server,
                                                    DateRange dateRange,
                                                    ResultConsumer<ObservableList<GpsPosition>> resultConsumer,
                                                    List<Integer> users,
                                                    int page,
                                                    int perPage) {
        // The page sent is page + 1, so the first request asks for page 1 while the local counter
        // is 0. The server id comes from the server's gate-auth string, not from its port as in
        // the call loaders.
        USER_DATA_NETWORK_MANAGER
                .requestGpsEmergencyData(UserDataUtils.getServerIdFromGateAuthString(server.getGateAuth()),
                        users, dateRange,
                        (resultJSON, exception) -> processEmergentGpsData(resultConsumer, resultJSON, exception, resultData,
                                server, users, dateRange, page, perPage), page + 1, perPage);
    }

    private void processEmergentGpsData(ResultConsumer<ObservableList<GpsPosition>> resultConsumer,
                                        String resultJSON,
                                        Exception exception,
                                        ObservableList<GpsPosition> resultData,
                                        Server server,
                                        List<Integer> users,
                                        DateRange dateRange,
                                        int page,
                                        int perPage) {
        if (exception != null) {
            LOGGER.severe(exception.getMessage());
            resultConsumer.accept(FXCollections.observableArrayList(), exception);
        } else {
            try {
                JSONArray jsonArray = new JSONObject(resultJSON)
                        .getJSONArray("emergencyEvents");
                Collection<GpsPosition> list = new ArrayList<>();
                // Parsing goes into a temporary list first. If it throws partway through, this
                // page adds nothing to resultData, because addAll is never reached.
                UserDataUtils.createGpsEmergencyObservableList(list, jsonArray);
                resultData.addAll(list);
                // The decision to load more uses the raw length of the JSON array, not the number
                // of positions that were actually built from it.
                if (jsonArray.length() == perPage)
                    executeGettingEmergentGPSPositions(resultData, server, dateRange,
                            resultConsumer, users, page + 1, perPage);
                else
                    resultConsumer.accept(resultData, exception);
            } catch (Exception e) {
                LOGGER.severe(e.getMessage());
                resultConsumer.accept(FXCollections.observableArrayList(), e);
            }
        }
    }

    // Создание массива данных о положении от сервера по времени ++++++++++++++++++++++++++++++++++++++++++++++++++++
    public void getGpsData(Server server,
                           User user,
                           DateRange dateRange,
                           ResultConsumer<ObservableList<GpsPosition>> resultConsumer) {
        // The supplier always answers false, so every page is loaded until a short page arrives.
        getGpsData(server, user, dateRange, resultConsumer, () -> false);
    }

    public void getGpsData(Server server,
                           User user,
                           DateRange dateRange,
                           ResultConsumer<ObservableList<GpsPosition>> resultConsumer,
                           BooleanSupplier superseded) {
        final int userId = user.getUserId();
        List<Integer> users = new ArrayList<>();
        users.add(userId);

        // Unlike the other loaders, the accumulating list is created here instead of being
        // supplied by the caller, so only the consumer ever sees the results.
        executeGettingGPSPositions(FXCollections.observableArrayList(), server, dateRange, resultConsumer, users, 0,
                DEF_PER_PAGE, superseded);
    }

    private void executeGettingGPSPositions(ObservableList<GpsPosition> resultData,
                                            Server server,
                                            DateRange dateRange,
                                            ResultConsumer<ObservableList<GpsPosition>> resultConsumer,
                                            List<Integer> users,
                                            int page,
                                            int perPage,
                                            BooleanSupplier superseded) {
        // As with emergency GPS data, the page number sent is page + 1 and the server id comes
        // from the gate-auth string.
        USER_DATA_NETWORK_MANAGER
                .requestGpsData(UserDataUtils.getServerIdFromGateAuthString(server.getGateAuth()),
                        users, dateRange,
                        (resultJSON, exception) ->
                                processGpsData(resultConsumer, resultJSON, exception, resultData, server, users, dateRange, page,
                                        perPage, superseded), page + 1, perPage);
    }

    private void processGpsData(ResultConsumer<ObservableList<GpsPosition>> resultConsumer,
                                String resultJSON,
                                Exception exception,
                                ObservableList<GpsPosition> resultData,
                                Server server,
                                List<Integer> users,
                                DateRange dateRange,
                                int page,
                                int perPage,
                                BooleanSupplier superseded) {
        if (exception != null) {
            LOGGER.severe(exception.getMessage());
            resultConsumer.accept(FXCollections.observableArrayList(), exception);
        } else {
            try {
                JSONArray positions = new JSONObject(resultJSON).getJSONArray("positions");
                Collection<GpsPosition> list = new ArrayList<>();
                UserDataUtils.jsonArrayToGpsPotitions(positions, list);
                resultData.addAll(list);
                // The consumer is called after every page with a new copy of everything loaded so
                // far, so it sees 100, then 200, then the final count. Because each call gets a
                // copy, later appends don't change lists that were already handed out.
                resultConsumer.accept(FXCollections.observableArrayList(resultData), exception);
                // Here paging uses the number of positions built, not the JSON length. The
                // superseded check comes after delivery, so a page already received still reaches
                // the consumer, and only the next request is skipped.
                if (list.size() == perPage && !superseded.getAsBoolean())
                    executeGettingGPSPositions(resultData, server, dateRange, resultConsumer, users, page + 1,
                            perPage, superseded);
            } catch (Exception e) {
                LOGGER.severe(e.getMessage());
                // The consumer may already have received earlier pages; on this failure it gets an
                // empty list with the exception after them.
                resultConsumer.accept(FXCollections.observableArrayList(), e);
            }
        }
    }

    /**
     * The server's port is stored as the filter's server id. A null user adds no user id to the
     * filter.
     */
    public void getGroupCallData(ObservableList<GroupCall> resultData,
                                 Server server,
                                 User user,
                                 DateRange dateRange,
                                 List<CallDataType> includedData,
                                 ResultConsumer<ObservableList<GroupCall>> resultConsumer) {
        DataFilter dataFilter = new DataFilter();
        dataFilter.setServerId(server.getPort());
        if (user != null)
            dataFilter.setUserId(user.getUserId());
        executeGettingGroupCalls(resultData, dataFilter, dateRange, includedData, resultConsumer, 0, DEF_PER_PAGE);
    }

    private void executeGettingGroupCalls(ObservableList<GroupCall> resultData,
                                          DataFilter dataFilter,
                                          DateRange dateRange,
                                          List<CallDataType> includedData,
                                          ResultConsumer<ObservableList<GroupCall>> resultConsumer,
                                          int page,
                                          int perPage) {
        dataFilter.setOffset(page * perPage);
        dataFilter.setLimit(perPage);
        Globals.CONNECTION_MANAGER.getGroupCalls(dataFilter, dateRange, includedData,
                (jsonResult, e) -> processGroupCalls(resultConsumer, jsonResult, e, resultData, dataFilter, dateRange, includedData, page, perPage));
    }

    private void processGroupCalls(ResultConsumer<ObservableList<GroupCall>> resultConsumer,
                                   String resultJSON,
                                   Exception e,
                                   ObservableList<GroupCall> resultData,
                                   DataFilter dataFilter,
                                   DateRange dateRange,
                                   List<CallDataType> includedData,
                                   int page,
                                   int perPage) {

        if (e == null) {
            try {
                JSONArray calls = new JSONObject(resultJSON).getJSONArray("group_calls");
                // The helper appends the parsed calls straight into resultData and is given the
                // global merge flag. Paging is then decided by the raw array length.
                UserDataUtils.groupCallsJsonToList(calls, resultData, Globals.VIDEO_GROUP_CALLS_MERGE);
                if (calls.length() == perPage) // Not the last page
                    executeGettingGroupCalls(resultData, dataFilter, dateRange, includedData, resultConsumer, page + 1, perPage);
                else
                    resultConsumer.accept(resultData, e);
            } catch (Exception exc) {
                LOGGER.severe(exc.getMessage());
                resultConsumer.accept(FXCollections.observableArrayList(), exc);
            }
        } else {
            LOGGER.severe(e.getMessage());
            resultConsumer.accept(FXCollections.observableArrayList(), e);
        }
    }


    /**
     * Same paging flow as group calls, but it reads the "streams" array of the response and parses
     * it with the same group-call helper into GroupCall items.
     */
    public void getTrackingData(ObservableList<GroupCall> resultData,
                                Server server,
                                User user,
                                DateRange dateRange,
                                List<CallDataType> includedData,
                                ResultConsumer<ObservableList<GroupCall>> resultConsumer) {
        DataFilter dataFilter = new DataFilter();
        dataFilter.setServerId(server.getPort());
        if (user != null)
            dataFilter.setUserId(user.getUserId());
        executeGettingTracking(resultData, dataFilter, dateRange, includedData, resultConsumer, 0, DEF_PER_PAGE);
    }

    private void executeGettingTracking(ObservableList<GroupCall> resultData,
                                        DataFilter dataFilter,
                                        DateRange dateRange,
                                        List<CallDataType> includedData,
                                        ResultConsumer<ObservableList<GroupCall>> resultConsumer,
                                        int page,
                                        int perPage) {
        dataFilter.setOffset(page * perPage);
        dataFilter.setLimit(perPage);
        Globals.CONNECTION_MANAGER.getTracking(dataFilter, dateRange, includedData,
                (jsonResult, e) -> processTracking(resultConsumer, jsonResult, e, resultData, dataFilter, dateRange,
                        includedData, page, perPage));
    }

    private void processTracking(ResultConsumer<ObservableList<GroupCall>> resultConsumer,
                                 String resultJSON,
                                 Exception e,
                                 ObservableList<GroupCall> resultData,
                                 DataFilter dataFilter,
                                 DateRange dateRange,
                                 List<CallDataType> includedData,
                                 int page,
                                 int perPage) {
        if (e == null) {
            try {
                JSONArray calls = new JSONObject(resultJSON).getJSONArray("streams");
                UserDataUtils.groupCallsJsonToList(calls, resultData, Globals.VIDEO_GROUP_CALLS_MERGE);
                if (calls.length() == perPage) // Not the last page
                    executeGettingTracking(resultData, dataFilter, dateRange, includedData, resultConsumer, page + 1, perPage);
                else
                    resultConsumer.accept(resultData, e);
            } catch (Exception exc) {
                LOGGER.severe(exc.getMessage());
                resultConsumer.accept(FXCollections.observableArrayList(), exc);
            }
        } else {
            LOGGER.severe(e.getMessage());
            resultConsumer.accept(FXCollections.observableArrayList(), e);
        }
    }

    /**
     * Delegates with a new, empty list, so no ids are passed as left out.
     */
    public void getIndividualCallsData(ObservableList<IndividualCall> resultData,
                                       DataFilter dataFilter,
                                       DateRange dateRange,
                                       ResultConsumer<ObservableList<IndividualCall>> resultConsumer) {
        getIndividualCallsData(resultData, dataFilter, dateRange, new ArrayList<Integer>(), resultConsumer);
    }

    public void getIndividualCallsData(ObservableList<IndividualCall> resultData,
                                       DataFilter dataFilter,
                                       DateRange dateRange,
                                       List<Integer> leftOut,
                                       ResultConsumer<ObservableList<IndividualCall>> resultConsumer) {
        // leftOut is handed to the parser on every page, so a null value is rejected here, before
        // any request is sent.
        Objects.requireNonNull(leftOut, "leftOut");
        executeGettingIndividualCalls(resultData, dataFilter, dateRange, leftOut, resultConsumer, 0, DEF_PER_PAGE);
    }

    private void executeGettingIndividualCalls(ObservableList<IndividualCall> resultData,
                                               DataFilter dataFilter,
                                               DateRange dateRange,
                                               List<Integer> leftOut,
                                               ResultConsumer<ObservableList<IndividualCall>> resultConsumer,
                                               int page,
                                               int perPage) {
        dataFilter.setOffset(page * perPage);
        dataFilter.setLimit(perPage);
        USER_DATA_NETWORK_MANAGER.requestIndividualCalls(dataFilter, dateRange,
                (jsonResult, e) -> processIndividualCalls(resultConsumer, jsonResult, e, resultData, dataFilter, dateRange, leftOut,
                        page, perPage));
    }

    private void processIndividualCalls(ResultConsumer<ObservableList<IndividualCall>> resultConsumer,
                                        String resultJSON,
                                        Exception e,
                                        ObservableList<IndividualCall> resultData,
                                        DataFilter dataFilter,
                                        DateRange dateRange,
                                        List<Integer> leftOut,
                                        int page,
                                        int perPage) {
        if (e == null) {
            try {
                List<IndividualCall> newPart = new ArrayList<>();
                // The parser fills newPart and returns how many records the response held. That
                // returned count, not newPart's size, decides whether another page is requested.
                // The filter's user id is passed along as well.
                int received = IndividualCallTabController
                        .parseIndividualCalls(resultJSON, newPart, dataFilter.getUserId(), leftOut);
                resultData.addAll(newPart);
                if (received == perPage)
                    executeGettingIndividualCalls(resultData, dataFilter, dateRange, leftOut, resultConsumer, page + 1, perPage);
                else
                    resultConsumer.accept(resultData, e);
            } catch (Exception exc) {
                LOGGER.severe(exc.getMessage());
                resultConsumer.accept(FXCollections.observableArrayList(), exc);
            }
        } else {
            LOGGER.severe(e.getMessage());
            resultConsumer.accept(FXCollections.observableArrayList(), e);
        }
    }

    /**
     * Fills the caller's list in place from page 0, with the same pattern as the other list
     * loaders: one consumer call after the last page, or an empty list with the exception on
     * failure.
     */
    public void getJournalData(ObservableList<JournalRecord> resultData,
                               DataFilter dataFilter,
                               DateRange dateRange,
                               ResultConsumer<ObservableList<JournalRecord>> resultConsumer) {
        executeGettingJournalData(resultData, dataFilter, dateRange, resultConsumer, 0, DEF_PER_PAGE);
    }

    private void executeGettingJournalData(ObservableList<JournalRecord> resultData,
                                           DataFilter dataFilter,
                                           DateRange dateRange,
                                           ResultConsumer<ObservableList<JournalRecord>> resultConsumer,
                                           int page,
                                           int perPage) {
        dataFilter.setOffset(page + 1);
        dataFilter.setLimit(perPage);
        Globals.CONNECTION_MANAGER.getJournalList(dataFilter, dateRange,
                (jsonResult, e) -> processJournalData(resultConsumer, jsonResult, e, resultData, dataFilter, dateRange, page,
                        perPage));
    }

    private void processJournalData(ResultConsumer<ObservableList<JournalRecord>> resultConsumer,
                                    String resultJSON,
                                    Exception e,
                                    ObservableList<JournalRecord> resultData,
                                    DataFilter dataFilter,
                                    DateRange dateRange,
                                    int page,
                                    int perPage) {
        if (e == null) {
            try {
                JSONArray jsonArray = new JSONObject(resultJSON).getJSONArray("entries");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    // Each entry is built by EventsManager and appended in response order. A
                    // failure on any entry lands in the catch below.
                    JournalRecord journalRecord = EventsManager.buildJournalDataFromJSON(jsonObject);
                    resultData.add(journalRecord);
                }
                if (jsonArray.length() == perPage) // Not the last page
                    executeGettingJournalData(resultData, dataFilter, dateRange, resultConsumer, page + 1, perPage);
                else
                    resultConsumer.accept(resultData, e);
            } catch (Exception exc) {
                LOGGER.severe(exc.getMessage());
                resultConsumer.accept(FXCollections.observableArrayList(), exc);
            }
        } else {
            LOGGER.severe(e.getMessage());
            resultConsumer.accept(FXCollections.observableArrayList(), e);
        }
    }

    public void getMessages(ObservableList<Message> resultData,
                            MessageFilter dataFilter,
                            List<MessageDataType> dataTypes,
                            DateRange dateRange,
                            ResultConsumer<ObservableList<Message>> resultConsumer) {
        executeGettingMessages(resultData, dataFilter, dataTypes, dateRange, resultConsumer, 0, DEF_PER_PAGE);
    }

    private void executeGettingMessages(ObservableList<Message> resultData,
                                        MessageFilter dataFilter,
                                        List<MessageDataType> dataTypes,
                                        DateRange dateRange,
                                        ResultConsumer<ObservableList<Message>> resultConsumer,
                                        int page,
                                        int perPage) {
        dataFilter.setOffset(page * perPage);
        dataFilter.setLimit(perPage);

        // Callback arguments mirror the emergency loader; only the parsing in processMessages
        // differs.
        Globals.CONNECTION_MANAGER.getMessageList(dataFilter, dataTypes, dateRange,
                (jsonResult, e) -> processMessages(resultConsumer, jsonResult, e, resultData, dataFilter, dataTypes, dateRange, page, perPage));
    }

    private void processMessages(ResultConsumer<ObservableList<Message>> resultConsumer,
                                 String resultJSON,
                                 Exception e,
                                 ObservableList<Message> resultData,
                                 MessageFilter dataFilter,
                                 List<MessageDataType> dataTypes,
                                 DateRange dateRange,
                                 int page,
                                 int perPage) {
        if (e == null) {
            try {
                JSONArray messageArray = new JSONObject(resultJSON).getJSONArray("messages");
                for (int i = 0; i < messageArray.length(); i++) {
                    Message message = Message.fromJson(messageArray.getJSONObject(i));
                    // A message whose id already appears in resultData is not added again, so one
                    // seen on two pages is kept once. Each check scans the whole list, so the cost
                    // grows with the number already loaded.
                    Optional<Message> any = resultData.stream().filter(m -> m.getId() == message.getId()).findAny();
                    if (!any.isPresent())
                        resultData.add(message);
                }
                // Here paging goes on when the page has at least perPage entries. The length
                // counts raw entries, including duplicates that were skipped, so 100 entries with
                // 3 repeats still trigger the next page.
                if (messageArray.length() >= perPage) // Not the last page
                    executeGettingMessages(resultData, dataFilter, dataTypes, dateRange, resultConsumer, page + 1, perPage);
                else
                    resultConsumer.accept(resultData, e);
            } catch (Exception exc) {
                LOGGER.severe(exc.getMessage());
                resultConsumer.accept(FXCollections.observableArrayList(), exc);
            }
        } else {
            LOGGER.severe(e.getMessage());
            resultConsumer.accept(FXCollections.observableArrayList(), e);
        }
    }

    /**
     * Makes one request for the user and splits the returned "user" object into one string per
     * entry of includedData.
     */
    public void getUserData(Server server,
                            User user,
                            List<UserDataType> includedData,
                            DateRange dateRange,
                            ResultConsumer<String> resultConsumer) {
        int port = server.getPort();
        int userId = user.getUserId();

        // The wrapper turns the single response into one consumer call per requested type, in the
        // order of includedData, so the caller has to match results by position.
        ResultConsumer<String> resultConsumerWrapper = (resultJSON, exception) -> {
            List<String> lists = new ArrayList<String>();

            if (exception == null) {
                try {
                    JSONObject userJSONObject = (new JSONObject(resultJSON)).getJSONObject("user");

                    for (UserDataType userDataType : includedData) {
                        lists.add(getData(userDataType.getId(), userJSONObject));
                    }
                } catch (JSONException e) {
                    LOGGER.severe(String.format("Failed to read the data of user %s from the answer. %s", userId, e.getMessage()));
                    exception = e;
                }
            }

            // With 3 requested types the consumer runs 3 times, whether loading worked or not: on
            // failure each call gets null plus the error. If includedData is empty, the consumer
            // is never called.
            for (int i = 0; i < includedData.size(); i++) {
                resultConsumer.accept(exception == null ? lists.get(i) : null, exception);
            }
        };

        // The port and user id of the server and user identify the request; the response is
        // handled by the wrapper above.
        USER_DATA_NETWORK_MANAGER.requestUserData(port, userId, includedData, dateRange, resultConsumerWrapper);
    }

    /**
     * Maps a data type id to the key that holds its history. "connected" and "disconnected" both
     * read the same connections_changes array, and an unknown id gives an empty string.
     */
    private String getData(String id, JSONObject userJSON) {
        switch (id) {
            case "gps":
                return getArrayDataFromUserJSON(userJSON, "gps_changes");
            case "channel":
                return getArrayDataFromUserJSON(userJSON, "channels_changes");
            case "name":
                return getArrayDataFromUserJSON(userJSON, "names_changes");
            case "connected":
                return getArrayDataFromUserJSON(userJSON, "connections_changes");
            case "disconnected":
                return getArrayDataFromUserJSON(userJSON, "connections_changes");
            case "individual_call":
                return getDataFromUserJSON(userJSON, "individual_calls");
        }
        return "";
    }

    /**
     * A missing key is read as "no changes in the range": it is logged at config level and gives
     * an empty string. A key that is present but not an array throws JSONException, which the
     * wrapper in getUserData catches.
     */
    private String getArrayDataFromUserJSON(JSONObject userJSON, String key) {
        if (!userJSON.has(key)) {
            LOGGER.config(String.format("The answer has no %s: read as no changes in the range.", key));
            return "";
        }
        return userJSON.getJSONArray(key).toString();
    }

    /**
     * Unlike the array reader, this one catches any JSONException here, whether the key is missing
     * or its value is not an object, logs it as severe and returns an empty string, so callers
     * never see that error.
     */
    private String getDataFromUserJSON(JSONObject userJSON, String key) {
        try {
            return userJSON.getJSONObject(key).toString();
        } catch (JSONException e) {
            LOGGER.severe(String.format("Failed to view user data. %s", e.getMessage()));
            return "";
        }
    }
}
