/*
 * Loads one user's channel change records from the server for a date range and shows them in a
 * table that can be sorted, filtered and exported. The constructor loads the FXML with this pane
 * as root and controller, which runs initialize. initialize builds the table, starts the first
 * load, and adds the filter accordion and export bar. update blocks the UI and numbers each
 * request, then hands the result back on the FX thread, where replies from older requests are
 * dropped. A reply that is kept is parsed into ChannelChange objects and copied into the backing
 * list that the sorted or filtered view reads.
 */
package com.norvivex.recorder.gui.controllers.userdata.tabs.channel;

import com.norvivex.recorder.Globals;
import com.norvivex.recorder.data.ChannelChange;
import com.norvivex.recorder.data.Server;
import com.norvivex.recorder.data.User;
import com.norvivex.recorder.export.ExportHView;
import com.norvivex.recorder.export.ExportManager;
import com.norvivex.recorder.gui.TableViewFactory;
import com.norvivex.recorder.gui.commons.BlockLayer;
import com.norvivex.recorder.gui.controllers.userdata.tabs.ListLoadFailure;
import com.norvivex.recorder.gui.controllers.userdata.tabs.TabsUtil;
import com.norvivex.recorder.gui.date.DateRange;
import com.norvivex.recorder.gui.date.DateRangeListener;
import com.norvivex.recorder.gui.filters.Filter;
import com.norvivex.recorder.gui.filters.FilterView;
import com.norvivex.recorder.models.UserDataModel;
import com.norvivex.recorder.network.operations.users.data.UserDataType;
import com.norvivex.recorder.utils.FilterUtils;
import com.norvivex.recorder.utils.ServerText;
import com.norvivex.recorder.utils.UserDataUtils;

import java.io.IOException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.event.ActionEvent;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.Accordion;
import javafx.scene.control.TableView;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelTabController extends StackPane implements Initializable, DateRangeListener {
    private static final String LAYOUT_USER_CHANNEL_CHANGES_TAB_FXML = "/layout/UserChannelChangesTab.fxml";
    private static final Logger LOGGER = Logger.getLogger(ChannelTabController.class.getName());

    private final ChannelColumnFactory columnFactory = new ChannelColumnFactory();
    /**
     * Backing list for the table: the table reads it through the view set by
     * TabsUtil.setSortedItems, so new results replace its content instead of the list itself.
     */
    private final ObservableList<ChannelChange> dataObservableList;
    private final UserDataModel userDataModel = new UserDataModel();
    private final FilterView filterView = new FilterView();

    private final Server server;
    private final User user;

    private TableView<ChannelChange> tableView;

    private ExportManager exportManager;
    private BlockLayer blockLayer;
    private DateRange dateRange;
    /**
     * Request counter: each callback compares the number it was given with this value, so only the
     * reply to the latest request is applied.
     */
    private int loads;

    /**
     * FXMLLoader.load calls initialize before the constructor returns, and initialize starts a
     * load, so server, user, dateRange and the list are all assigned before loading.
     */
    public ChannelTabController(Server server, User user, DateRange dateRange) {
        this.server = server;
        this.user = user;
        this.dateRange = dateRange;

        this.dataObservableList = FXCollections.observableList(new ArrayList<>());

        FXMLLoader fxmlLoader = new FXMLLoader(
            getClass().getResource(LAYOUT_USER_CHANNEL_CHANGES_TAB_FXML)
        );

        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);

        // If the layout fails to load, the error is logged and rethrown unchecked, so building the
        // tab fails instead of returning an empty pane.
        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            LOGGER.info(Globals.getStringString("logger_message_cannot_find_fxml"));
            throw new RuntimeException(exception);
        }
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        exportManager = new ExportManager();

        tableView = TableViewFactory.createTable(
            Globals.getStringString("user_column_name_id"),
            Globals.getStringString("user_column_name_channel_name"),
            Globals.getStringString("user_column_name_time")
        );
        // tableView must be set before update runs, because blockUI disables it.
        tableView = createTableView();

        // Starts the first load for the date range passed to the constructor.
        update();

        Accordion accordion = filterView.createFilterAccordion(tableView);
        filterView.getAcceptButton().setOnAction(this::acceptFilter);

        ExportHView exportView = exportManager.getExportHView();
        exportView.setExportAction(this::handleExportButton);

        VBox vBox = new VBox(accordion, tableView);
        VBox.setVgrow(vBox, Priority.ALWAYS);
        getChildren().addAll(vBox, exportView);
    }



    /**
     * Reloads for the new range; a reply still pending for the old range is then dropped by the
     * counter check in update.
     */
    @Override
    public void onDateRangeChanged(DateRange dateRange) {
        this.dateRange = dateRange;
        update();
    }

    private void update() {

        List<UserDataType> includedData = new ArrayList<>();
        // Only channel records are requested.
        includedData.add(UserDataType.Channel);

        blockUI();
        // blockUI runs first, then the counter goes up. Example: if request 2 starts while request
        // 1 is pending, reply 1 sees 1 != 2 and returns early, leaving the block layer in place
        // for reply 2 to remove.
        final int load = ++loads;

        userDataModel.getUserData(
                server,
                user,
                includedData,
                dateRange,
                (resultJSONArray, exception) -> Platform.runLater(() -> {
                    if (load != loads) {
                        return;
                    }
                    // The layer is removed before the error check, so it goes away whether the
                    // load succeeds or fails.
                    unblockUI();
                    if (exception != null) {
                        listNotLoaded(exception);
                        return;
                    }

                    final List<ChannelChange> channelChanges;
                    try {
                        // An empty response string gives an empty list without being parsed.
                        channelChanges = resultJSONArray.isEmpty() ?
                                Collections.emptyList() :
                                createChannelList(resultJSONArray);
                    } catch (ParseException | JSONException e) {
                        listNotLoaded(e);
                        return;
                    }

                    ListLoadFailure.clear(tableView);

                    // setAll swaps the content in one change, so the sorted or filtered view over
                    // this list updates without being rebound.
                    dataObservableList.setAll(channelChanges);

                    // Export stays disabled while the load returned no rows.
                    exportManager.getExportHView().disableExportButtons(
                            dataObservableList.isEmpty()
                    );

                    tableView.layout();
                    // sort reapplies the table's current sort order to the new rows.
                    tableView.sort();
                })
        );


    }
    /**
     * Logs the error, then passes the table, the backing list, the export bar and the exception to
     * ListLoadFailure.replaceRows.
     */
    private void listNotLoaded(Exception exception) {
        LOGGER.severe(String.format("Failed to get user data from server. %s", exception.getMessage()));
        ListLoadFailure.replaceRows(
                tableView,
                dataObservableList,
                exportManager.getExportHView(),
                exception
        );
    }


    private void handleExportButton() {
        // Only the rows the table shows are exported, so active filters and the current sort carry
        // into the export; the dialog is shown over this tab's window.
        exportManager.createChannelExport(TabsUtil.displayedRows(tableView));
        exportManager.show(getScene().getWindow());
    }

    private TableView<ChannelChange> createTableView() {
        TableView<ChannelChange> table = new TableView<>();
        table.setId("tableView");
        VBox.setVgrow(table, Priority.ALWAYS);
        // Column widths follow the table width at 10%, 40% and 20%; for example, a 1000 px table
        // gives 100, 400 and 200 px.
        table.getColumns().addAll(
            columnFactory.createIdColumn(table.widthProperty().multiply(0.1)),
            columnFactory.createNameColumn(table.widthProperty().multiply(0.4)),
            columnFactory.createTimeColumn(table.widthProperty().multiply(0.2))
        );

        // Index 2 is the time column, so rows are sorted by time by default.
        TabsUtil.setDefaultSort(table, table.getColumns().get(2));
        TabsUtil.setSortedItems(table, dataObservableList);

        return table;
    }

    /**
     * An empty filter list restores the full list. Otherwise a row is kept only if every filter
     * passes, and checking stops at the first filter that fails.
     */
    private void acceptFilter(ActionEvent actionEvent) {
        if (filterView.getFilterList().isEmpty()) {
            TabsUtil.setSortedItems(tableView, dataObservableList);
        } else {
            FilteredList<ChannelChange> dataFilteredList = new FilteredList<>(dataObservableList, data -> {
                boolean ok = true;
                for(Filter filter : filterView.getFilterList()) {
                    // Filters are matched by the exact text of the column menu button. A filter
                    // with any other text leaves ok as true, so it hides no rows.
                    switch (filter.getMenuButtonColumn().getText()) {
                        case "Id":
                            ok = FilterUtils.check(filter, String.valueOf(data.getId()));
                            break;
                        case "Channel name":
                            ok = FilterUtils.check(filter, String.valueOf(data.getName()));
                            break;
                        case "Time":
                            // Time is compared as the string from UserDataUtils.stringFromDate, so
                            // filter values must use that format.
                            ok = FilterUtils.check(filter, UserDataUtils.stringFromDate(data.getTime()));
                            break;
                        default:
                            break;
                    }

                    if (!ok) {
                        break;
                    }

                }
                return ok;
            });
            // The filtered list wraps the backing list, so later loads pass through the same
            // filters until accept is pressed again.
            TabsUtil.setSortedItems(tableView, dataFilteredList);
        }
    }

    /**
     * Each element needs a channel object with a numeric id and a string name, plus an on_changed
     * string. A missing key throws JSONException, which update catches.
     */
    private List<ChannelChange> createChannelList(String inputString) throws ParseException
    {
        JSONArray jsonArray = new JSONArray(inputString);
        List<ChannelChange> channelChangeObservableList = new ArrayList<>();
        // Iterate over json
        for (int i = 0; i < jsonArray.length(); i++)
        {
            JSONObject gpsJSON = jsonArray.getJSONObject(i);
            ChannelChange channelChange = new ChannelChange();
            channelChange.setId(gpsJSON.getJSONObject("channel").getLong("id"));
            channelChange.setName(ServerText.decode(gpsJSON.getJSONObject("channel").getString("name")));
            // The pattern expects an ISO 8601 time with milliseconds and a zone written as Z or a
            // ±hh:mm offset; any other form throws ParseException.
            channelChange.setTime(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").parse(gpsJSON.getString("on_changed")));
            channelChangeObservableList.add(channelChange);
        }
        return channelChangeObservableList;
    }



    /**
     * blockUI and unblockUI keep at most one BlockLayer. A second call to block while already
     * blocked does nothing, and a null blockLayer marks the unblocked state.
     */
    private synchronized void blockUI() {
        if (blockLayer != null) {
            return;
        }

        // Disabling the table stops sorting and selection while the old rows are still shown under
        // the loading layer.
        tableView.setDisable(true);
        blockLayer = new BlockLayer(Globals.getStringString("loading"));
        getChildren().add(blockLayer);
    }

    private synchronized void unblockUI() {
        if (blockLayer == null) {
            return;
        }

        tableView.setDisable(false);
        getChildren().remove(blockLayer);
        blockLayer = null;
    }
}
