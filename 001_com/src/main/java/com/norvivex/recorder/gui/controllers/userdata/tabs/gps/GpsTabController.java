/*
 * Shows one user's GPS positions from one server in a sortable table, with a filter accordion and
 * an export bar, and reloads whenever the date range changes. The constructor loads the FXML
 * layout with this object as both root and controller, and that load calls initialize, which
 * builds the table and starts the first load. Each load bumps the loads counter, blocks the UI and
 * fetches positions through UserDataModel. Its callback runs on the JavaFX thread: it returns
 * early if a newer load has begun, and otherwise swaps in the new list, sets the export buttons
 * and passes a copy of the positions to the update listener. Accepting filters wraps the current
 * list in a FilteredList and does not fetch again.
 */
package com.norvivex.recorder.gui.controllers.userdata.tabs.gps;

import com.norvivex.recorder.Globals;
import com.norvivex.recorder.data.GpsPosition;
import com.norvivex.recorder.data.Server;
import com.norvivex.recorder.data.User;
import com.norvivex.recorder.export.ExportHView;
import com.norvivex.recorder.export.ExportManager;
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
import com.norvivex.recorder.utils.UserDataUtils;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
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

public class GpsTabController extends StackPane implements Initializable, DateRangeListener {
    private static final String LAYOUT_GPS_LAST_TABLE_VIEW_FXML_PATH = "/layout/UserGpsTab.fxml";
    private final GpsColumnFactory columnFactory = new GpsColumnFactory();

    private TableView<GpsPosition> tableView;
    private static final Logger LOGGER = Logger.getLogger(GpsTabController.class.getName());
    /**
     * Each load replaces this list rather than changing it, so a caller holding an earlier
     * reference no longer sees the table's data after a reload.
     */
    private ObservableList<GpsPosition> dataObservableList;
    private final UserDataModel userDataModel = new UserDataModel();
    private final FilterView filterView = new FilterView();
    private final Server server;
    private final User user;
    private final GpsTabUpdateListener updateListener;
    private BlockLayer blockLayer;
    private DateRange dateRange;
    /**
     * Counts the loads that have started. Each request captures its own number, and only a
     * callback whose number still equals this field applies its result. The cancel check passed to
     * getGpsData reads this field as well.
     */
    private volatile int loads;
    private ExportManager exportManager;
    /**
     * Owner key passed to the connection manager's abort call at the start of each load.
     */
    private static final String GPS_REQUEST_OWNER = "gps_request_owner";


    public GpsTabController(Server server, User user, GpsTabUpdateListener updateListener,
                            DateRange dateRange) {
        this.server = server;
        this.user = user;
        this.updateListener = updateListener;
        // Both this list and dateRange must be set before fxmlLoader.load(), because the load
        // calls initialize: createTableView binds the table to this list, and update reads
        // dateRange.
        dataObservableList = FXCollections.observableList(new ArrayList<>());
        this.dateRange = dateRange;

        final FXMLLoader fxmlLoader = new FXMLLoader(getClass()
            .getResource(LAYOUT_GPS_LAST_TABLE_VIEW_FXML_PATH));

        // Because this object is both root and controller, the FXML fills this StackPane and its
        // initialize method runs inside load().
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);

        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            LOGGER.info(Globals.getStringString("logger_message_cannot_find_fxml"));
            // A missing or broken layout stops construction with an unchecked exception that wraps
            // the IOException.
            throw new RuntimeException(exception);
        }
    }


    @Override
    public void initialize(URL location, ResourceBundle resources) {
        tableView = createTableView();
        exportManager = new ExportManager();

        // The table must exist before update runs, because blockUI disables it. The first fetch
        // starts before the filter accordion and the export view are attached.
        update();

        final Accordion accordion = filterView.createFilterAccordion(tableView);
        filterView.getAcceptButton().setOnAction(this::acceptFilter);
        final ExportHView exportView = exportManager.getExportHView();
        exportView.setExportAction(this::handleExportButton);

        final VBox vBox = new VBox(accordion, tableView);
        VBox.setVgrow(vBox, Priority.ALWAYS);
        getChildren().addAll(vBox, exportView);
    }


    @Override
    public void onDateRangeChanged(DateRange dateRange) {
        this.dateRange = dateRange;
        update();
    }


    private void update() {
        final List<UserDataType> includedData = new ArrayList<>();
        includedData.add(UserDataType.Gps);

        blockUI();
        // The counter is bumped before the abort call and the new request, so a late reply from an
        // older request compares its captured number with the newer value. Example: the first load
        // gets 1, and a date change starts load 2 before reply 1 arrives; reply 1 sees 1 != 2 and
        // returns, leaving the block layer for reply 2 to remove.
        final int load = ++loads;

        Globals.CONNECTION_MANAGER.abort(GPS_REQUEST_OWNER);

        // The second argument to getGpsData is a check that turns true once a newer load has
        // started.
        userDataModel.getGpsData(server, user, dateRange, (positions, exception) -> Platform.runLater(() -> {
            // Stale replies return without touching the UI, and they also leave the block layer in
            // place; only the newest load removes it.
            if (load != loads) {
                return;
            }

            unblockUI();

            if(exception != null) {
                LOGGER.severe(String.format("Failed to get GPS positions. %s", exception.getMessage()));

                // On failure the table shows an empty list with the failure message, and export is
                // disabled whatever was shown before.
                dataObservableList = FXCollections.observableArrayList();
                TabsUtil.setSortedItems(tableView, dataObservableList);

                exportManager.getExportHView().disableExportButtons(true);
                ListLoadFailure.show(tableView, exception);

                return;
            }

            ListLoadFailure.clear(tableView);

            // The table is given the full list here, so a filter accepted earlier is not
            // reapplied; acceptFilter must run again to filter the new data.
            dataObservableList = positions;
            TabsUtil.setSortedItems(tableView, dataObservableList);

            tableView.layout();
            // The sort is reapplied after the items change, so the default or user-chosen order
            // holds for the new rows.
            tableView.sort();
            exportManager.getExportHView().disableExportButtons(dataObservableList.isEmpty());

            // The listener gets a copy of the positions, so changes it makes to that list do not
            // reach the table's list.
            updateListener.onGpsTabUpdated(user.getUserId(), new ArrayList<>(positions));

        }), () -> load != loads);
    }


    private TableView<GpsPosition> createTableView() {

        TableView<GpsPosition> table = new TableView<>();

        VBox.setVgrow(table, Priority.ALWAYS);

        table.setId("tableView");

        // Four columns get 15% of the table width each and the time column gets 30%, so the
        // preferred widths add up to 90% of the table.
        table.getColumns().addAll(
            columnFactory.createLatitudeColumn(table.widthProperty().multiply(0.15)),
            columnFactory.createLongitudeColumn(table.widthProperty().multiply(0.15)),
            columnFactory.createSpeedColumn(table.widthProperty().multiply(0.15)),
            columnFactory.createAngleColumn(table.widthProperty().multiply(0.15)),
            columnFactory.createTimeColumn(table.widthProperty().multiply(0.3))
        );

        // Index 4 is the time column, the fifth one added above, so rows sort by time by default.
        TabsUtil.setDefaultSort(table, table.getColumns().get(4));
        // At this point dataObservableList is still the empty list created in the constructor.
        TabsUtil.setSortedItems(table, dataObservableList);

        return table;
    }


    private void handleExportButton() {
        // The export is built from TabsUtil.displayedRows(tableView) rather than from
        // dataObservableList. The window is then shown over this node's window, so getScene() must
        // be non-null, which holds only once the tab is in a scene.
        exportManager.createGpsExport(TabsUtil.displayedRows(tableView));
        exportManager.show(getScene().getWindow());
    }


    private void acceptFilter(ActionEvent actionEvent) {
        // With no filters, the table is reset to the full current list.
        if (filterView.getFilterList().isEmpty()) {
            TabsUtil.setSortedItems(tableView, dataObservableList);
        } else {
            // A row must pass every filter, and the loop stops at the first filter that rejects
            // it. A filter whose header text matches no case leaves ok as it was, so it accepts
            // the row. Example: with filters on Speed and Time, a row whose speed fails is
            // rejected without checking Time. Values are compared as strings, and the time goes
            // through UserDataUtils.stringFromDate.
            final FilteredList<GpsPosition> dataFilteredList = new FilteredList<>(
                dataObservableList,
                // predicate: Predicate<? super GpsPosition>
                data -> {
                    boolean ok = true;
                    for (final Filter filter : filterView.getFilterList()) {
                        // The case labels are matched against the filter column's header text; the
                        // heading value is tested under the label Course.
                        final String columnHeaderName = filter.getMenuButtonColumn().getText();
                        switch (columnHeaderName) {
                            case "Latitude":
                                ok = FilterUtils.check(filter, String.valueOf(data.getLatitude()));
                                break;
                            case "Longitude":
                                ok = FilterUtils.check(filter, String.valueOf(data.getLongitude()));
                                break;
                            case "Speed":
                                ok = FilterUtils.check(filter, String.valueOf(data.getSpeed()));
                                break;
                            case "Course":
                                ok = FilterUtils.check(filter, String.valueOf(data.getHeading()));
                                break;
                            case "Time":
                                ok = FilterUtils.check(filter, UserDataUtils.stringFromDate(data.getTime()));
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
     * Returns the current list before any filtering; each reload replaces it.
     */
    public ObservableList<GpsPosition> getDataObservableList() {
        return dataObservableList;
    }

    /**
     * Does nothing if a layer is already shown, so overlapping loads add only one overlay.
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
