/*
 * Shows a filterable, exportable table of one user's emergency calls, reloaded whenever the date
 * range changes. Each reload blocks the table and clears it, then starts a Load that sends two
 * requests: one for the emergency calls and one for GPS positions. When both have answered, or as
 * soon as the list request fails, the Load switches once to the JavaFX thread. There it either
 * shows the failure or attaches matching GPS positions to each call before filling the table.
 * currentLoad lets a newer reload discard the results of an older one, and blockLayer tracks
 * whether the loading overlay is present.
 */
package com.norvivex.recorder.gui.controllers.userdata.tabs.emergency;

import com.norvivex.recorder.Globals;
import com.norvivex.recorder.data.EmergencyCall;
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
import com.norvivex.recorder.network.data.EmergencyCallFilter;
import com.norvivex.recorder.network.operations.emergency.data.EmergencyCallDataType;
import com.norvivex.recorder.utils.FilterUtils;
import com.norvivex.recorder.utils.UserDataUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.scene.control.Accordion;
import javafx.scene.control.TableView;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public class EmergencyCallsController extends StackPane implements DateRangeListener {
    private static final Logger LOGGER = Logger.getLogger(EmergencyCallsController.class.getName());

    private final int serverPort;
    private final Server server;
    private final User user;

    private final TableView<EmergencyCall> tableView;
    private final FilterView filterView;
    private final ObservableList<EmergencyCall> dataObservableList = FXCollections.observableArrayList();
    private final EmergencyCallColumnFactory columnFactory = new EmergencyCallColumnFactoryImpl();
    private final ExportManager exportManager;
    private final UserDataModel userDataModel = new UserDataModel();

    /**
     * Non-null exactly while the loading overlay is shown; blockUI and unblockUI use it to add and
     * remove the overlay only once.
     */
    private BlockLayer blockLayer;
    private DateRange dateRange;
    /**
     * The most recent reload; a Load whose results arrive after it has been replaced drops them in
     * show.
     */
    private Load currentLoad;


    public EmergencyCallsController(final Server server, final User user, final DateRange dateRange) {
        this.server = server;
        this.serverPort = server.getPort();
        this.user = user;
        this.dateRange = dateRange;

        exportManager = new ExportManager();

        tableView = createTableView();
        filterView = new FilterView();

        final Accordion accordion = filterView.createFilterAccordion(tableView);
        filterView.getAcceptButton()
                .setOnAction(event -> acceptFilter());

        final ExportHView exportView = exportManager.getExportHView();
        exportView.setExportAction(this::handleExportButton);

        final VBox vBox = new VBox(accordion, tableView);
        VBox.setVgrow(vBox, Priority.ALWAYS);
        VBox.setVgrow(tableView, Priority.ALWAYS);

        getChildren().addAll(vBox, exportView);

        getStylesheets().add(getClass().getResource("/style/UserTab.css").toExternalForm());

        // The constructor starts the first load itself, so the table begins blocked and empty
        // until the requests answer.
        update();
    }

    @Override
    public void onDateRangeChanged(final DateRange dateRange) {
        // The stored range is read by the next Load's requests, so it must be set before update
        // runs.
        this.dateRange = dateRange;
        update();
    }

    private void handleExportButton() {
        // Only the rows currently displayed, after filtering, are exported.
        exportManager.createEmergencyCall(TabsUtil.displayedRows(tableView));
        exportManager.show(getScene().getWindow());
    }


    private void acceptFilter() {
        // With no filters the table is bound straight back to the full list. Otherwise a
        // FilteredList view over the same list is used, so later reloads still pass through the
        // filters.
        if (filterView.getFilterList().isEmpty()) {
            TabsUtil.setSortedItems(tableView, dataObservableList);
        } else {
            final FilteredList<EmergencyCall> dataFilteredList = new FilteredList<>(
                    dataObservableList,
                    data -> {
                        // A row must pass every filter. The loop stops at the first filter that
                        // fails, so ok stays true unless a filter rejects the row.
                        boolean ok = true;

                        for (final Filter filter : filterView.getFilterList()) {
                            String columnHeaderName = filter.getMenuButtonColumn().getText();
                            // Filters are matched to fields by the column header text. A header
                            // not listed here leaves ok unchanged, so it does not reject the row.
                            switch (columnHeaderName) {
                                case "Id":
                                    ok = FilterUtils.check(filter, String.valueOf(data.getId()));
                                    break;
                                case "Channel Id":
                                    ok = FilterUtils.check(filter, String.valueOf(data.getChannelId()));
                                    break;
                                case "Channel name":
                                    ok = FilterUtils.check(filter, data.getChannelName());
                                    break;
                                case "Sender ID":
                                    ok = FilterUtils.check(filter, String.valueOf(data.getSenderId()));
                                    break;
                                case "Sender name":
                                    ok = FilterUtils.check(filter, data.getSenderName());
                                    break;
                                case "Sender alias":
                                    ok = FilterUtils.check(filter, data.getSenderAlias());
                                    break;
                                case "Begin":
                                    ok = FilterUtils.check(filter, UserDataUtils.stringFromDate(data.getBeginDate()));
                                    break;
                                case "End":
                                    ok = FilterUtils.check(filter, UserDataUtils.stringFromDate(data.getEndDate()));
                                    break;
                                case "GPS":
                                    // GPS positions are joined with newlines into one string
                                    // before matching.
                                    ok = FilterUtils.check(filter, UserDataUtils.gpsPositionsToString(data.getGpsPositions(), "\n"));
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

    private void update() {
        LOGGER.info("Updating emergency call panel.");

        blockUI();

        final EmergencyCallFilter dataFilter = new EmergencyCallFilter();
        // The server port is sent as the server id in the filter.
        dataFilter.setServerId(serverPort);
        dataFilter.setSenderId(user.getUserId());

        final List<EmergencyCallDataType> dataTypes = new ArrayList<>();
        dataTypes.add(EmergencyCallDataType.Call);
        dataTypes.add(EmergencyCallDataType.Message);

        // Clearing here means the table stays empty while the load runs, and stays empty if the
        // load fails.
        dataObservableList.clear();

        // The new Load is made current before it starts, so an older Load that finishes later sees
        // it has been replaced.
        currentLoad = new Load();
        currentLoad.start(dataFilter, dataTypes);
    }

    private TableView<EmergencyCall> createTableView() {
        final TableView<EmergencyCall> result = new TableView<>();
        result.setId("tableView");
        result.setRowFactory(table -> new EmergencyCallTableRow());

        fillWithColumns(result);
        // The first column added, the Id column, becomes the default sort column.
        TabsUtil.setDefaultSort(result, result.getColumns().get(0));
        TabsUtil.setSortedItems(result, dataObservableList);

        return result;
    }

    private void fillWithColumns(final TableView<EmergencyCall> result) {
        // Each width is a fraction of the table's width property, so the columns resize with the
        // table; the fractions add up to 0.95.
        result.getColumns().addAll(
                columnFactory.createIdColumn(result.widthProperty().multiply(0.05)),
                columnFactory.createSenderIdColumn(result.widthProperty().multiply(0.05)),
                columnFactory.createSenderNameColumn(result.widthProperty().multiply(0.15)),
                columnFactory.createSenderAliasColumn(result.widthProperty().multiply(0.15)),
                columnFactory.createChannelIdColumn(result.widthProperty().multiply(0.05)),
                columnFactory.createChannelNameColumn(result.widthProperty().multiply(0.2)),
                columnFactory.createBeginDateColumn(result.widthProperty().multiply(0.1)),
                columnFactory.createEndDateColumn(result.widthProperty().multiply(0.1)),
                columnFactory.createGpsPositionsColumn(result.widthProperty().multiply(0.1)));
    }

    /**
     * Calling this again while already blocked does nothing, so overlapping reloads never stack a
     * second overlay.
     */
    private synchronized void blockUI() {
        if (blockLayer != null) {
            return;
        }

        tableView.setDisable(true);
        blockLayer = new BlockLayer(Globals.getStringString("loading"));
        getChildren().add(blockLayer);
    }

    /**
     * Does nothing when no overlay is shown, so calling it twice is harmless.
     */
    private synchronized void unblockUI() {
        if (blockLayer == null) {
            return;
        }

        tableView.setDisable(false);
        getChildren().remove(blockLayer);
        blockLayer = null;
    }

    /**
     * Collects the answers of one reload's two requests and hands the result to the JavaFX thread
     * once.
     */
    private final class Load {
        private final ObservableList<GpsPosition> positions = FXCollections.observableArrayList();
        private final ObservableList<EmergencyCall> emergencies = FXCollections.observableArrayList();
        /**
         * Counts the requests still outstanding: one for the emergency list and one for the GPS
         * positions.
         */
        private final AtomicInteger unanswered = new AtomicInteger(2);
        /**
         * Ensures show is scheduled at most once, even when a list failure and the final answer
         * both lead to handOver.
         */
        private final AtomicBoolean handedOver = new AtomicBoolean();

        /**
         * Written from request callbacks and read later on the JavaFX thread, hence volatile.
         */
        private volatile Exception failure;

        void start(EmergencyCallFilter dataFilter,
                   List<EmergencyCallDataType> dataTypes) {
            // A request may throw an exception straight away. If so - treat it as its answer.

            try {
                userDataModel.getEmergencyCalls(
                        emergencies,
                        dataFilter,
                        dataTypes,
                        dateRange,
                        (value, exception) -> listAnswered(exception));
            } catch (RuntimeException e) {
                listAnswered(e);
            }

            try {
                userDataModel.getEmergentGpsData(
                        positions,
                        server,
                        user,
                        dateRange,
                        (resultJSONArray, e) -> positionsAnswered(e)
                );
            } catch (RuntimeException e) {
                positionsAnswered(e);
            }
        }

        /**
         * A list failure hands over at once, without waiting for the GPS request. It still counts
         * as an answer, so the counter reaches zero normally, and the later handOver is a no-op.
         */
        private void listAnswered(Exception exception) {
            if (exception != null) {
                LOGGER.severe(String.format("Failed to update emergency call panel. %s", exception.getMessage()));
                failure = exception;
                handOver();
            }
            oneAnswered();
        }

        /**
         * A GPS failure is only logged. The calls are still shown, just without positions
         * attached.
         */
        private void positionsAnswered(Exception exception) {
            if (exception != null) {
                LOGGER.severe(String.format("Failed to get gps data for update emergency call panel. %s", exception.getMessage()));
            }
            oneAnswered();
        }

        /**
         * Only the call that brings the count from 1 to 0 hands over, regardless of which request
         * answers last.
         */
        private void oneAnswered() {
            if (unanswered.decrementAndGet() == 0) {
                handOver();
            }
        }

        private void handOver() {
            if (handedOver.compareAndSet(false, true)) {
                Platform.runLater(this::show);
            }
        }

        private void show() {
            // Results of a superseded reload are dropped, and the overlay is left in place for the
            // current Load to remove.
            if (this != currentLoad) {
                return;
            }

            unblockUI();
            // On failure the export buttons are disabled and the failure is shown in the table,
            // which stays empty.
            if (failure != null) {
                exportManager.getExportHView().disableExportButtons(true);
                ListLoadFailure.show(tableView, failure);
            } else {
                ListLoadFailure.clear(tableView);
                for (final EmergencyCall emergencyCall : emergencies) {
                    if (!positions.isEmpty()) {
                        for (GpsPosition position : positions) {
                            // A position matches when its time lies from 1800 below to 3000 above
                            // the call's begin time. For example, a begin value of 10000 gives a
                            // window from 8200 to 13000.
                            long start = emergencyCall.getBeginDate().getTime() - 1800L;
                            long finish = emergencyCall.getBeginDate().getTime() + 3000L;

                            if (position.getTime().getTime() >= start && position.getTime().getTime() <= finish) {
                                // Each matching position overwrites the previous one, so the last
                                // match in list order is the one kept.
                                emergencyCall.setGpsPosition(position);
                            }
                        }
                    }
                }

                // Replacing the whole list also updates any FilteredList built over it, so active
                // filters apply to the new rows.
                dataObservableList.setAll(emergencies);
                // Export stays disabled when the load returned no emergency calls.
                exportManager.getExportHView().disableExportButtons(emergencies.isEmpty());
                tableView.layout();
                tableView.sort();
            }
        }
    }
}
