/*
 * Shows group calls for one user on one server in a sortable, filterable table, with an audio
 * player row and an export bar that holds a merge checkbox. The mode is fixed at construction.
 * Without a call id list, the tab loads every call in the date range through UserDataModel. With a
 * list, it fetches each listed call from the connection manager and appends each one as it
 * arrives. Range loads use the loads counter and the block layer to drop stale replies; per-id
 * fetches append on the JavaFX thread without blocking. The merge checkbox writes a global flag
 * and reloads in the tab's mode.
 */
package com.norvivex.recorder.gui.controllers.userdata.tabs.groupcall;

import com.norvivex.recorder.Globals;
import com.norvivex.recorder.data.GroupCall;
import com.norvivex.recorder.data.Server;
import com.norvivex.recorder.data.User;
import com.norvivex.recorder.export.ExportHView;
import com.norvivex.recorder.export.ExportManager;
import com.norvivex.recorder.gui.commons.BlockLayer;
import com.norvivex.recorder.gui.controllers.userdata.JsonOperations;
import com.norvivex.recorder.gui.controllers.userdata.tabs.AudioPlayerRow;
import com.norvivex.recorder.gui.controllers.userdata.tabs.ListLoadFailure;
import com.norvivex.recorder.gui.controllers.userdata.tabs.TabsUtil;
import com.norvivex.recorder.gui.date.DateRange;
import com.norvivex.recorder.gui.date.DateRangeListener;
import com.norvivex.recorder.gui.filters.Filter;
import com.norvivex.recorder.gui.filters.FilterView;
import com.norvivex.recorder.models.UserDataModel;
import com.norvivex.recorder.network.operations.calls.data.CallDataType;
import com.norvivex.recorder.utils.FilterUtils;
import com.norvivex.recorder.utils.UserDataUtils;

import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.event.ActionEvent;
import javafx.scene.Cursor;
import javafx.scene.Parent;
import javafx.scene.control.Accordion;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TableView;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.json.JSONObject;

public class GroupCallTabController extends StackPane implements DateRangeListener {

    private static final Logger LOGGER = Logger.getLogger(GroupCallTabController.class.getName());
    private final Server server;
    private final User user;
    private final TableView<GroupCall> tableView;
    private final FilterView filterView;
    private final GroupCallColumnFactory columnFactory = new GroupCallColumnFactoryImpl();
    /**
     * Each range load replaces this list, while per-id fetches append to it in place.
     */
    private ObservableList<GroupCall> dataObservableList = FXCollections.observableArrayList();
    private final ExportManager exportManager;
    private final AudioPlayerRow audioPlayerRow = new AudioPlayerRow();
    private BlockLayer blockLayer;
    private DateRange dateRange;
    /**
     * Number of the latest range load; a reply is applied only if the number it captured still
     * equals this value.
     */
    private int loads;
    private final UserDataModel userDataModel = new UserDataModel();
    /**
     * Null selects date range mode; otherwise it holds the ids of the calls to show.
     */
    private final List<Integer> callIds;


    public GroupCallTabController(Server server, User user, DateRange dateRange) {
        // Passes a null id list, so the tab loads by date range.
        this(server, user, null, dateRange);
    }


    public GroupCallTabController(Server server, User user, List<Integer> callIds, DateRange dateRange) {
        this.server = server;
        this.user = user;
        this.dateRange = dateRange;
        this.callIds = callIds;

        exportManager = new ExportManager();
        // The table is built from state that is already initialized: server for the row factory,
        // audioPlayerRow, and the empty dataObservableList. The filter accordion below is built
        // from this table, so the table must come first.
        tableView = createTableView();
        filterView = new FilterView();
        final Accordion accordion = filterView.createFilterAccordion(tableView);
        filterView.getAcceptButton().setOnAction(event -> acceptFilter());
        final Parent audioPlayerPanel = audioPlayerRow.createAudioPlayerRow();
        final ExportHView exportHView = exportManager.getExportHView();
        exportHView.setExportAction(this::handleExportButton);
        final CheckBox mergingCheckBox = new CheckBox(Globals.getStringString("merge_splitted_records"));
        // The checkbox starts from the global VIDEO_GROUP_CALLS_MERGE flag, so the setting is
        // global state and not kept per tab.
        mergingCheckBox.setSelected(Globals.VIDEO_GROUP_CALLS_MERGE);
        mergingCheckBox.setOnAction(event -> mergeCheckBoxChanged(event));
        mergingCheckBox.getStyleClass().add("onFilterCheckBox");
        mergingCheckBox.setCursor(Cursor.HAND);
        // Inserted at index 0 so the checkbox comes before the export controls in the export bar.
        exportHView.getChildren().add(0,mergingCheckBox);

        final VBox vBox = new VBox(accordion, tableView, audioPlayerPanel);
        VBox.setVgrow(vBox, Priority.ALWAYS);
        VBox.setVgrow(tableView, Priority.ALWAYS);

        getChildren().addAll(vBox, exportHView);

        getStylesheets().add(getClass().getResource("/style/UserTab.css").toExternalForm());

        // The first load starts from the constructor, so fetching begins as soon as the controller
        // is built.
        load();
    }

    /**
     * Loads the chosen calls when the tab was opened for them, otherwise the date range.
     */
    private void load() {
        if (callIds == null) {
            update();
        } else {
            update(callIds);
        }
    }

    private void mergeCheckBoxChanged(ActionEvent actionEvent){
        // The global flag is written before the reload, so the reload runs with the new setting,
        // and it reloads in the tab's own mode.
        Globals.VIDEO_GROUP_CALLS_MERGE = ((CheckBox)actionEvent.getSource()).isSelected();
        load();
    }

    @Override
    public void onDateRangeChanged(DateRange dateRange) {
        this.dateRange = dateRange;
        update();
    }


    private void handleExportButton() {
        exportManager.createGroupCallExport(TabsUtil.displayedRows(tableView));
        exportManager.show(getScene().getWindow());
    }


    private void update(List<Integer> callIds) {
        LOGGER.info("Updating group call panel with given ids.");

        // Clears the list in place instead of replacing it. Whatever the table is bound to, this
        // list or a FilteredList over it, then shows the calls as they are appended.
        dataObservableList.clear();

        callIds.stream()
            .filter(callIds::contains)
            .forEach(this::getCallFromServerAndAdd);
    }


    private void getCallFromServerAndAdd(Integer groupCallId) {
        // Requests the call together with its listener list on the server's port. All UI work in
        // the callback is posted through Platform.runLater.
        Globals.CONNECTION_MANAGER.getGroupCall(
            server.getPort(),
            groupCallId,
            Collections.singletonList(CallDataType.ListenerList),
            (value, exception) -> {
                if (exception != null) {
                    // A failure for one id shows the failure message on the table, but the other
                    // ids still load and append.
                    Platform.runLater(() -> ListLoadFailure.show(tableView, exception));
                    return;
                }
                // The reply is parsed as JSON and the call is read from its group_call key. A
                // reply without that key throws JSONException inside the callback.
                final JSONObject callObject = new JSONObject(value)
                    .getJSONObject("group_call");

                final GroupCall call = JsonOperations.buildGroupCallFromJSON(callObject);
                Platform.runLater(() -> {
                    // The call is appended on the JavaFX thread and the table is sorted again, so
                    // each new arrival takes its place in the sort order.
                    dataObservableList.add(call);
                    tableView.layout();
                    tableView.sort();
                });
            }
        );
    }


    private void update() {
        blockUI();
        // The load number is captured before the request starts, so a reply that arrives after a
        // newer update sees a mismatch and is dropped.
        int load = ++loads;

        // A fresh list is passed to getGroupCallData alongside the callback; the table data comes
        // from the callback's gc argument.
        final ObservableList<GroupCall> resultDate = FXCollections.observableArrayList();
        // Queues acceptFilter before the request starts, so the table is bound to the current list
        // and filters before the new data arrives.
        Platform.runLater(this::acceptFilter);
        userDataModel.getGroupCallData(
            resultDate,
            server,
            user,
            dateRange,
            Collections.singletonList(CallDataType.ListenerList),
            (gc, exception) -> Platform.runLater(
                () -> {
                    if (load != loads) {
                        return;
                    }

                    unblockUI();

                    // On failure the table gets an empty list rather than keeping the older rows.
                    dataObservableList = (exception == null) ? gc : FXCollections.observableArrayList();

                    // Reapplies the current filters to the new list, so filters accepted earlier
                    // still hold after a reload.
                    acceptFilter();
                    tableView.layout();
                    tableView.sort();
                    // Export is enabled whenever the unfiltered result is non-empty, even if the
                    // active filter hides every row.
                    exportManager.getExportHView().disableExportButtons(dataObservableList.isEmpty());

                    if(exception != null) {
                        ListLoadFailure.show(tableView, exception);
                    } else {
                        ListLoadFailure.clear(tableView);
                    }
                }
            )
        );
    }


    private TableView<GroupCall> createTableView() {
        final TableView<GroupCall> result = new TableView<>();
        result.setId("tableView");
        // Each row gets a GroupCallTableRow tied to the server port and to the audio player row
        // that all rows share.
        result.setRowFactory(table -> new GroupCallTableRow(server.getPort(), audioPlayerRow));
        fillWithColumns(result);
        // Index 0 is the call id column, the first one added in fillWithColumns, so rows sort by
        // id by default.
        TabsUtil.setDefaultSort(result, result.getColumns().get(0));
        TabsUtil.setSortedItems(result, dataObservableList);
        return result;
    }


    private void fillWithColumns(TableView<GroupCall> tableView) {
        tableView.getColumns().addAll(
            columnFactory.createCallIdColumn(tableView),
            columnFactory.createUserNameColumn(tableView),
            columnFactory.createTypeColumn(tableView),
            columnFactory.createBeginDateColumn(tableView),
            columnFactory.createEndDateColumn(tableView),
            columnFactory.createDurationColumn(tableView)
        );
    }


    /**
     * The case labels are matched against the filter column's header text, and a filter whose
     * header matches no case accepts every row. A row must pass every filter, and the loop stops
     * at the first rejection. Example: with filters on Id and Length, a call whose id fails is
     * rejected before its duration is formatted by stringFromSeconds.
     */
    private void acceptFilter() {
        if (filterView.getFilterList().isEmpty()) {
            TabsUtil.setSortedItems(tableView, dataObservableList);
        } else {
            final FilteredList<GroupCall> dataFilteredList = new FilteredList<>(
                dataObservableList,
                // predicate: Predicate<? super GroupCall>
                data -> {
                    boolean ok = true;
                    for (final Filter filter : filterView.getFilterList()) {
                        final String columnHeaderName = filter.getMenuButtonColumn().getText();
                        switch (columnHeaderName) {
                            case "Id":
                                ok = FilterUtils.check(filter, String.valueOf(data.getId()));
                                break;
                            case "Channel Id":
                                ok = FilterUtils.check(filter, String.valueOf(data.getGroupId()));
                                break;
                            case "Channel name":
                                ok = FilterUtils.check(filter, data.getGroupName());
                                break;
                            case "Server ID":
                                ok = FilterUtils.check(filter, String.valueOf(data.getServerId()));
                                break;
                            case "End":
                                ok = FilterUtils.check(
                                    filter, UserDataUtils.stringFromDate(data.getEndDate())
                                );
                                break;
                            case "Begin":
                                ok = FilterUtils.check(
                                    filter, UserDataUtils.stringFromDate(data.getBeginDate())
                                );
                                break;
                            case "Length":
                                ok = FilterUtils.check(
                                    filter, UserDataUtils.stringFromSeconds(data.getDuration())
                                );
                                break;
                        }
                        if (!ok) {
                            break;
                        }
                    }
                    return ok;
                });

            TabsUtil.setSortedItems(tableView, dataFilteredList);
        }
    }

    /**
     * Does nothing if a layer is already shown, so overlapping range loads add only one overlay.
     */
    private synchronized void blockUI() {
        if(blockLayer != null) {
            return;
        }

        tableView.setDisable(true);
        blockLayer = new BlockLayer(Globals.getStringString("loading"));
        getChildren().add(blockLayer);
    }

    /**
     * Does nothing if no layer is present. Otherwise it re-enables the table and removes the
     * overlay, so a later blockUI can add a fresh one.
     */
    private synchronized void unblockUI() {
        if(blockLayer == null) {
            return;
        }

        tableView.setDisable(false);
        getChildren().remove(blockLayer);

        blockLayer = null;
    }

}
