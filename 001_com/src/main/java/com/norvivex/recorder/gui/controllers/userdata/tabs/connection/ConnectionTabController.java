/*
 * Loads one user's connect and disconnect records from the server for a date range and shows them
 * in a table that can be sorted, filtered and exported. The constructor loads the FXML with this
 * pane as root and controller, which runs initialize. initialize builds the table, starts the
 * first load, and wires up the filter accordion and export bar. update blocks the UI, numbers each
 * request and applies only the newest reply, on the FX thread. UserDataUtils.createConnectionList
 * turns the reply into ConnectionChange rows, which are copied into the backing list.
 */
package com.norvivex.recorder.gui.controllers.userdata.tabs.connection;

import com.norvivex.recorder.Globals;
import com.norvivex.recorder.data.ConnectionChange;
import com.norvivex.recorder.data.Server;
import com.norvivex.recorder.data.User;
import com.norvivex.recorder.export.ExportHView;
import com.norvivex.recorder.export.ExportManager;
import com.norvivex.recorder.gui.commons.BlockLayer;
import com.norvivex.recorder.gui.controllers.userdata.tabs.ListLoadFailure;
import com.norvivex.recorder.gui.controllers.userdata.tabs.TabsUtil;
import com.norvivex.recorder.gui.controllers.userdata.tabs.channel.ChannelTabController;
import com.norvivex.recorder.gui.date.DateRange;
import com.norvivex.recorder.gui.date.DateRangeListener;
import com.norvivex.recorder.gui.filters.FilterView;
import com.norvivex.recorder.models.UserDataModel;
import com.norvivex.recorder.network.operations.users.data.UserDataType;
import com.norvivex.recorder.utils.FilterUtils;
import com.norvivex.recorder.utils.UserDataUtils;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.Accordion;
import javafx.scene.control.TableView;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.json.JSONException;

public class ConnectionTabController extends StackPane implements Initializable, DateRangeListener
{
    private static final String LAYOUT_USER_CHANNEL_CHANGES_TAB_FXML_PATH = "/layout/UserConnectionsChangesTab.fxml";
    private static final Logger LOGGER = Logger.getLogger(ChannelTabController.class.getName());

    private final ConnectionColumnFactory columnFactory;
    private final ObservableList<ConnectionChange> dataObservableList;
    private final UserDataModel userDataModel;
    private final FilterView filterView;

    private final Server server;
    private final User user;

    private TableView<ConnectionChange> tableView;

    private ExportManager exportManager;
    private BlockLayer blockLayer;
    private DateRange dateRange;
    private int loads;

    /**
     * The collaborators and fields are set before FXMLLoader.load, because load calls initialize,
     * which builds the table and starts a load that uses them.
     */
    public ConnectionTabController(Server server, User user, DateRange dateRange)
    {
        this.columnFactory = new ConnectionColumnFactory();
        this.userDataModel = new UserDataModel();
        this.filterView = new FilterView();

        this.server = server;
        this.user = user;
        this.dateRange = dateRange;

        this.dataObservableList = FXCollections.observableList(new ArrayList<>());

        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(LAYOUT_USER_CHANNEL_CHANGES_TAB_FXML_PATH));
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);

        // If the layout fails to load, the error is logged and rethrown unchecked, so construction
        // fails.
        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            LOGGER.info(Globals.getStringString("logger_message_cannot_find_fxml"));
            throw new RuntimeException(exception);
        }
    }

    @Override
    public void initialize(URL location, ResourceBundle resources)
    {
        this.exportManager = new ExportManager();
        // The table is created before update, because blockUI disables it.
        this.tableView = this.createTableView();

        this.update();

        Accordion accordion = this.filterView.createFilterAccordion(this.tableView);
        // The handler ignores the event and rebuilds the filtered view from the current filters.
        this.filterView.getAcceptButton().setOnAction(event -> this.handleAcceptButton());

        ExportHView exportView = this.exportManager.getExportHView();
        exportView.setExportAction(this::handleExportButton);

        VBox vBox = new VBox(accordion, this.tableView);
        VBox.setVgrow(vBox, Priority.ALWAYS);
        this.getChildren().addAll(vBox, exportView);
    }

    @Override
    public void onDateRangeChanged(DateRange dateRange)
    {
        // Reloads for the new range; the counter check in update drops any reply still pending for
        // the old range.
        this.dateRange = dateRange;
        this.update();
    }

    private void update()
    {
        List<UserDataType> includedData = new ArrayList<>();
        // Connect and disconnect records are requested in one call, so both arrive in a single
        // reply.
        includedData.add(UserDataType.Connected);
        includedData.add(UserDataType.Disconnected);

        this.blockUI();
        // Example: if a date change starts request 2 while request 1 is pending, reply 1 fails the
        // check below and returns, and only reply 2 removes the block layer.
        final int load = ++this.loads;

        this.userDataModel.getUserData(
            this.server,
            this.user,
            includedData,
            this.dateRange,
            (resultJSONArray, exception) -> Platform.runLater(() -> {
                // Replies from older requests are dropped without touching the UI.
                if (load != this.loads) {
                    return;
                }
                // The layer is removed before the error check, so it goes away on both success and
                // failure.
                this.unblockUI();
                if (exception != null) {
                    this.listNotLoaded(exception);
                    return;
                }



                final List<ConnectionChange> connectionChanges;
                try {
                    // An empty response string gives an empty list without being parsed.
                    connectionChanges = resultJSONArray.isEmpty() ?
                            Collections.emptyList() :
                            UserDataUtils.createConnectionList(resultJSONArray);
                } catch (JSONException e) {
                    this.listNotLoaded(e);
                    return;
                }


                ListLoadFailure.clear(tableView);

                // setAll replaces the content in one change, so any sorted or filtered view over
                // this list follows it.
                this.dataObservableList.setAll(connectionChanges);

                // Export is disabled when the load returned no rows.
                this.exportManager.getExportHView().disableExportButtons(
                        this.dataObservableList.isEmpty()
                );

                this.tableView.layout();
                // sort reapplies the current sort order to the new rows.
                this.tableView.sort();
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

    private void handleExportButton()
    {
        // Only the rows the table currently shows are exported, after any filter and sort, over
        // this tab's window.
        this.exportManager.createConnectionDataExport(TabsUtil.displayedRows(this.tableView));
        this.exportManager.show(this.getScene().getWindow());
    }

    private void handleAcceptButton()
    {
        // An empty filter list also goes through here: allMatch over no filters is true, so every
        // row shows. Otherwise a row is kept only if FilterUtils.checkData passes for every
        // filter, stopping at the first that fails.
        FilteredList<ConnectionChange> dataFilteredList = new FilteredList<>(
            this.dataObservableList,
            data -> this.filterView.getFilterList()
                                   .stream()
                                   .allMatch(filter -> FilterUtils.checkData(filter, data))
        );

        TabsUtil.setSortedItems(this.tableView, dataFilteredList);
        // The table is sorted again so the new filtered view follows the current sort order.
        this.tableView.sort();
    }

    private TableView<ConnectionChange> createTableView()
    {
        TableView<ConnectionChange> table = new TableView();
        table.setId("tableView");
        VBox.setVgrow(table, Priority.ALWAYS);
        // Each column is 30% of the table width; for example, a 1000 px table gives two 300 px
        // columns.
        table.getColumns().addAll(
            this.columnFactory.createConnectedColumn(table.widthProperty().multiply(0.3)),
            this.columnFactory.createDisconnectedColumn(table.widthProperty().multiply(0.3))
        );

        // Index 0 is the connected column, so rows are sorted by it by default.
        TabsUtil.setDefaultSort(table, table.getColumns().get(0));
        TabsUtil.setSortedItems(table, this.dataObservableList);

        return table;
    }

    /**
     * At most one BlockLayer exists: a second call to block while already blocked does nothing,
     * and a null blockLayer marks the unblocked state.
     */
    private synchronized void blockUI()
    {
        if (this.blockLayer != null) {
            return;
        }

        this.tableView.setDisable(true);
        this.blockLayer = new BlockLayer(Globals.getStringString("loading"));
        this.getChildren().add(this.blockLayer);
    }

    private synchronized void unblockUI()
    {
        if (this.blockLayer == null) {
            return;
        }

        // The table is enabled again and the layer removed, then the field is cleared so the next
        // blockUI can add a new layer.
        this.tableView.setDisable(false);
        this.getChildren().remove(blockLayer);
        this.blockLayer = null;
    }
}
