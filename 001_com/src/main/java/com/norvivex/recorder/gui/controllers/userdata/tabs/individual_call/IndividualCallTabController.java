/*
 * Drives the "Individual Call" tab: a table of one user's individual calls, a filter accordion
 * above it, an audio player row below it, and an export view. The constructor loads the FXML with
 * this object as both root and controller, so initialize runs during that load and builds the UI.
 * update requests the calls for the current date range, covers the table with a loading layer, and
 * uses a load counter so that only the newest reply fills the list. acceptFilter narrows the shown
 * rows with the user's filters. The static parseIndividualCalls turns the recorder's JSON into
 * IndividualCall objects, collecting the ids of calls whose begin time cannot be parsed.
 */
package com.norvivex.recorder.gui.controllers.userdata.tabs.individual_call;

import com.norvivex.recorder.Globals;
import com.norvivex.recorder.data.IndividualCall;
import com.norvivex.recorder.data.Server;
import com.norvivex.recorder.data.User;
import com.norvivex.recorder.export.ExportHView;
import com.norvivex.recorder.export.ExportManager;
import com.norvivex.recorder.gui.commons.BlockLayer;
import com.norvivex.recorder.gui.controllers.userdata.tabs.AudioPlayerRow;
import com.norvivex.recorder.gui.controllers.userdata.tabs.ListLoadFailure;
import com.norvivex.recorder.gui.controllers.userdata.tabs.TabsUtil;
import com.norvivex.recorder.gui.date.DateRange;
import com.norvivex.recorder.gui.date.DateRangeListener;
import com.norvivex.recorder.gui.filters.Filter;
import com.norvivex.recorder.gui.filters.FilterView;
import com.norvivex.recorder.models.UserDataModel;
import com.norvivex.recorder.network.data.DataFilter;
import com.norvivex.recorder.utils.FilterUtils;
import com.norvivex.recorder.utils.ServerText;
import com.norvivex.recorder.utils.UserDataUtils;

import java.io.IOException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.control.Accordion;
import javafx.scene.control.TableView;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is a TabController class for "Individual Call" tab.
 */
public class IndividualCallTabController extends StackPane implements Initializable, DateRangeListener {
    private static final String LAYOUT_IND_CALL_TABLE_VIEW_FXML_PATH = "/layout/UserIndividualCallTab.fxml";
    private static final Logger LOGGER = Logger.getLogger(IndividualCallTabController.class.getName());

    private final IndividualCallColumnFactory columnFactory = new IndividualCallColumnFactory();
    private final UserDataModel userDataModel = new UserDataModel();
    private final FilterView filterView = new FilterView();
    private final AudioPlayerRow audioPlayerRow = new AudioPlayerRow();
    private final int serverPort;
    private final User user;
    /**
     * Holds every loaded call. Filtered and sorted views are built on top of it, so it is never
     * replaced, only refilled.
     */
    private final ObservableList<IndividualCall> dataObservableList; // whole data for table

    private TableView<IndividualCall> tableView;
    private ExportManager exportManager;
    private BlockLayer blockLayer;

    private DateRange dateRange;

    /**
     * Counts calls to update, so a reply can tell whether a newer request has been made since.
     */
    private int loads;

    public IndividualCallTabController(Server server, User user, DateRange dateRange) {
        this.serverPort = server.getPort();
        this.user = user;
        this.dateRange = dateRange;

        // Must exist before fxmlLoader.load below, because load calls initialize, and initialize
        // passes this list to the table.
        this.dataObservableList = FXCollections.observableList(new ArrayList<>());

        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(LAYOUT_IND_CALL_TABLE_VIEW_FXML_PATH));
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            LOGGER.severe("Failed to load FXML file");
            throw new RuntimeException(exception);
        }
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        this.exportManager = new ExportManager();
        this.tableView = createTableView();

        DataFilter dataFilter = new DataFilter();
        dataFilter.setServerId(serverPort);
        // Starts the first load during initialize, using the date range given to the constructor.
        update();

        Accordion accordion = filterView.createFilterAccordion(tableView);
        filterView.getAcceptButton().setOnAction(event -> acceptFilter());

        Parent audioPlayerPanel = audioPlayerRow.createAudioPlayerRow();

        ExportHView exportView = exportManager.getExportHView();
        exportView.setExportAction(this::handleExportButton);

        VBox vBox = new VBox(accordion, tableView, audioPlayerPanel);
        VBox.setVgrow(vBox, Priority.ALWAYS);
        this.getChildren().addAll(vBox, exportView);
    }

    @Override
    public void onDateRangeChanged(DateRange dateRange) {
        this.dateRange = dateRange;
        update();
    }

    private void update() {
        DataFilter dataFilter = new DataFilter();
        dataFilter.setServerId(serverPort);
        dataFilter.setUserId(user.getUserId());

        blockUI();

        // Example: update A takes load 1, then a date change starts update B with load 2. If A's
        // reply arrives late, 1 != 2, so it is dropped and the loading layer stays up until B's
        // reply removes it.
        int load = ++loads;
        userDataModel.getIndividualCallsData(FXCollections.observableArrayList(), dataFilter, dateRange,
                (individualCalls, exception) -> Platform.runLater(() -> {
                    if (load != loads) return;

                    unblockUI();
                    if (exception != null) {
                        LOGGER.severe(String.format("Failed to get individual calls data. %s", exception.getMessage()));
                        dataObservableList.clear();
                        exportManager.getExportHView().disableExportButtons(true);
                        ListLoadFailure.show(tableView, exception);
                        return;
                    } else
                        ListLoadFailure.clear(tableView);

                    if (!individualCalls.isEmpty()) {
                        // Each successful non-empty load installs a row factory. All rows it
                        // creates share this tab's port and audio player.
                        tableView.setRowFactory(rowCallback -> new IndividualCallTableRow(serverPort, audioPlayerRow));
                        dataObservableList.setAll(individualCalls);
                        // Gives the table the whole list again, not a filtered view.
                        TabsUtil.setSortedItems(tableView, dataObservableList);
                        exportManager.getExportHView().disableExportButtons(false);
                    } else {
                        dataObservableList.clear();
                        exportManager.getExportHView().disableExportButtons(true);
                    }
                }));
    }

    private void handleExportButton() {
        // Exports only the rows the table currently shows, so active filters and sorting carry
        // over into the export.
        exportManager.createIndividualCallExport(TabsUtil.displayedRows(tableView));
        exportManager.show(getScene().getWindow());
    }

    private TableView<IndividualCall> createTableView() {
        TableView<IndividualCall> table = new TableView<>();
        table.setId("tableView");
        VBox.setVgrow(table, Priority.ALWAYS);
        // The width fractions add up to 0.84 of the table width, which leaves room for the scroll
        // bar and resizing.
        table.getColumns().addAll(
                columnFactory.createIdColumn(table.widthProperty().multiply(0.05)),                     // id
                columnFactory.createSenderIdColumn(table.widthProperty().multiply(0.01)),         // sender_id
                columnFactory.createSenderNameColumn(table.widthProperty().multiply(0.14)),       // sender_name
                columnFactory.createSenderAliasColumn(table.widthProperty().multiply(0.1)),       // sender_alias
                columnFactory.createUserIdColumn(table.widthProperty().multiply(0.01)),                  // user_id
                columnFactory.createUserNameColumn(table.widthProperty().multiply(0.14)),        // user_name
                columnFactory.createUserAliasColumn(table.widthProperty().multiply(0.1)),        // user_alias
                columnFactory.createDirectionColumn(table.widthProperty().multiply(0.05)),              // Direction
                columnFactory.createTimeColumn(table.widthProperty().multiply(0.12)),                   // Time
                columnFactory.createMissedColumn(table.widthProperty().multiply(0.05)),                 // Missed
                columnFactory.createLengthColumn(table.widthProperty().multiply(0.07))                  // Length
        );
        // Index 8 is the ninth column added above. Adding or reordering columns shifts this index.
        TabsUtil.setDefaultSort(table, table.getColumns().get(8)); // column "Time"
        TabsUtil.setSortedItems(table, dataObservableList);

        return table;
    }

    /**
     * Returns the number of array entries read, including calls left out, so the caller can
     * compare it with the size of individualCalls. A missing key throws JSONException and stops
     * parsing. Only a begin time that fails to parse (ParseException) moves the call id into
     * leftOut.
     */
    public static int parseIndividualCalls(String individualCallsJSON, List<IndividualCall> individualCalls,
                                           Integer userId, List<Integer> leftOut) {
        if (individualCallsJSON == null || individualCallsJSON.trim().isEmpty()) {
            throw new JSONException("The answer of the recorder has no text");
        }

        // Removes an {"individual_calls": wrapper by cutting after its 20-character prefix and
        // keeping everything up to the last "]". For {"individual_calls":[...]} this leaves
        // "[...]". Without a "]", lastIndexOf returns -1, which is below 20, so an exception is
        // thrown.
        if (individualCallsJSON.startsWith("{\"individual_calls\":")) {
            final int prefixLength = "{\"individual_calls\":".length();
            final int postfixPosition = individualCallsJSON.lastIndexOf("]");
            if (postfixPosition < prefixLength) {
                throw new JSONException("The answer of the recorder holds no list of calls");
            }
            individualCallsJSON = individualCallsJSON.substring(prefixLength, postfixPosition + 1);
        }

        JSONArray jsonArray = new JSONArray(individualCallsJSON);
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            try {
                IndividualCall individualCall = buildIndividualCallFromJSON(jsonObject, userId);
                individualCalls.add(individualCall);
            } catch (ParseException e) {
                int callId = jsonObject.getInt("call_id");
                leftOut.add(callId);
                LOGGER.severe(String.format("Individual call %d is left out: %s", callId, e.getMessage()));
            }
        }

        return jsonArray.length();
    }

    private static IndividualCall buildIndividualCallFromJSON(JSONObject jsonObject, Integer userId) throws ParseException {
        IndividualCall call = new IndividualCall();
        call.setId(jsonObject.getInt("call_id"));
        call.setUserId(jsonObject.getJSONObject("user").getInt("id"));
        if (jsonObject.getJSONObject("user").has("name"))
            call.setUserName(ServerText.decode(jsonObject.getJSONObject("user").getString("name")));
        if (jsonObject.getJSONObject("user").has("alias"))
            call.setUserAlias(ServerText.decode(jsonObject.getJSONObject("user").getString("alias")));

        // The key marks the call as missed unless its value is false.
        call.setMissed(jsonObject.has("missed") && jsonObject.optBoolean("missed", true));

        long recordLength = jsonObject.getLong("length");
        call.setLength(recordLength);

        // isNull is also true when the key is absent, so only an explicit true marks the data as
        // missing. In that case the length is forced to 0 whatever "length" said.
        if (!jsonObject.isNull("data_not_exist") && jsonObject.getBoolean("data_not_exist")) {
            call.setDataNotExist(true);
            call.setLength(0);
        }

        call.setServerId(jsonObject.getInt("server_id"));
        call.setSenderId(jsonObject.getJSONObject("sender").getInt("id"));
        if (jsonObject.getJSONObject("sender").has("name"))
            call.setSenderName(ServerText.decode(jsonObject.getJSONObject("sender").getString("name")));
        if (jsonObject.getJSONObject("sender").has("alias"))
            call.setSenderAlias(ServerText.decode(jsonObject.getJSONObject("sender").getString("alias")));

        // Expects milliseconds and a zone offset in the begin time. A string in another form
        // throws ParseException, which parseIndividualCalls catches.
        call.setTime(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").parse(jsonObject.getString("begin")));
        // The call is outgoing when the sender is the given user. A null userId always yields
        // incoming.
        String direction = Globals.getStringString(userId != null && call.getSenderId() == userId ? "direction_outgoing" : "direction_incoming");
        call.setDirection(direction);

        return call;
    }

    private void acceptFilter() {
        // With no filters the table returns to the full list.
        if (filterView.getFilterList().isEmpty()) {
            TabsUtil.setSortedItems(tableView, dataObservableList);
        } else {
            // Filters combine with AND: the first filter that fails rejects the row. A column
            // header not listed below leaves ok unchanged, so such a filter is ignored.
            FilteredList<IndividualCall> dataFilteredList = new FilteredList<>(dataObservableList, data -> {
                boolean ok = true;
                for (Filter filter : filterView.getFilterList()) {
                    String columnHeaderName = filter.getMenuButtonColumn().getText();
                    ok = switch (columnHeaderName) {
                        case "Id" -> FilterUtils.check(filter, String.valueOf(data.getId()));
                        case "Sender ID" -> FilterUtils.check(filter, String.valueOf(data.getSenderId()));
                        case "Sender name" -> FilterUtils.check(filter, data.getSenderName());
                        case "Sender alias" -> FilterUtils.check(filter, String.valueOf(data.getSenderAlias()));
                        case "Receiver ID" -> FilterUtils.check(filter, String.valueOf(data.getUserId()));
                        case "Receiver name" -> FilterUtils.check(filter, String.valueOf(data.getUserName()));
                        case "Receiver alias" -> FilterUtils.check(filter, String.valueOf(data.getUserAlias()));
                        case "Direction" -> FilterUtils.check(filter, String.valueOf(data.getDirection()));
                        case "Time" -> FilterUtils.check(filter, UserDataUtils.stringFromDate(data.getTime()));
                        // Missed is compared as "1" or "0", and Time and Length use the same
                        // formatting helpers that produce their displayed text, so filters match
                        // the text shown in the table.
                        case "Missed" -> FilterUtils.check(filter, data.getMissed() ? "1" : "0");
                        case "Length" -> FilterUtils.check(filter, UserDataUtils.stringFromSeconds(data.getLength()));
                        default -> ok;
                    };
                    if (!ok) break;
                }

                return ok;
            });

            TabsUtil.setSortedItems(tableView, dataFilteredList);
        }
    }

    /**
     * Returns early when a layer is already up, so overlapping updates add only one layer, and one
     * unblockUI removes it.
     */
    private synchronized void blockUI() {
        if (blockLayer != null)
            return;

        tableView.setDisable(true);
        blockLayer = new BlockLayer(Globals.getStringString("loading"));
        this.getChildren().add(blockLayer);
    }

    /**
     * Clearing blockLayer lets the next blockUI add a new layer.
     */
    private synchronized void unblockUI() {
        if (blockLayer == null)
            return;

        tableView.setDisable(false);
        this.getChildren().remove(blockLayer);
        blockLayer = null;
    }
}
