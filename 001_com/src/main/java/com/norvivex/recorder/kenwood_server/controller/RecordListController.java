/*
 * Runs a record list screen. A control pane with date fields and a back button, a list view and an
 * audio player row are stacked in a StackPane. Records for the chosen date range are fetched
 * through RecordService into recordList. That list is wrapped first in a SortedList and then in a
 * FilteredList. A filter change only swaps the predicate, while a date change refetches from the
 * server. Decode start and stop requests go to the service, and on success the record's status is
 * changed locally. block and unblock add or remove one overlay.
 */
package com.norvivex.recorder.kenwood_server.controller;

import com.norvivex.recorder.Globals;
import com.norvivex.recorder.gui.commons.BlockLayer;
import com.norvivex.recorder.gui.controllers.userdata.tabs.AudioPlayerRow;
import com.norvivex.recorder.gui.date.DateRange;
import com.norvivex.recorder.gui.filters.Filter;
import com.norvivex.recorder.kenwood_server.model.Record;
import com.norvivex.recorder.kenwood_server.model.RecordStatus;
import com.norvivex.recorder.kenwood_server.service.RecordService;
import com.norvivex.recorder.kenwood_server.view.RecordListView;
import com.norvivex.recorder.utils.Callback;
import com.norvivex.recorder.utils.FilterUtils;

import java.util.Date;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.scene.Parent;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public class RecordListController
{
    private final RecordListView listView;
    private final ControlPane controlPane;

    // Lists
    private final ObservableList<Record>       recordList;
    /**
     * Sorted view of recordList. filteredList wraps it, so sorting is applied before filtering.
     */
    private final SortedList<Record>           sortedRecords;
    private final FilteredList<Record>         filteredList;

    private final RecordService service;

    /**
     * Closes the screen; called by the back button and after a failed load.
     */
    private final Callback closeRequestHandler;

    private final AudioPlayerRow audioPlayerRow;

    private StackPane view;

    private BlockLayer blockLayer;


    public RecordListController(
        RecordService service,
        AudioPlayerRow audioPlayerRow,
        Callback closeRequestHandler)
    {
        this.service = service;
        this.closeRequestHandler = closeRequestHandler;

        listView = new RecordListView();
        this.audioPlayerRow = audioPlayerRow;
        // The control pane is built for the server the service talks to.
        controlPane = new ControlPane(service.getServer());

        controlPane.getBackButton().setOnAction((event) -> closeRequestHandler.call());

        // Create the array lists.
        recordList = FXCollections.observableArrayList();
        sortedRecords = new SortedList<>(recordList);
        // The chain runs listView to filteredList to sortedRecords to recordList. A setAll on
        // recordList therefore flows through both views without rewiring.
        filteredList = new FilteredList<>(sortedRecords);

        // Hook them up to the main list.
        listView.init(this);
        listView.setItems(filteredList);

        // Hook up control panel to the list.
        controlPane.setController(this);

        // The view is built before the first load starts.
        buildView();

        updateList();
    }


    private void buildView()
    {
        view = new StackPane();

        VBox contentBox = new VBox(controlPane, listView, audioPlayerRow.createAudioPlayerRow());
        // Preferred size of the whole screen is 960 by 675.
        contentBox.setPrefWidth(960);
        contentBox.setPrefHeight(675);

        view.getChildren().add(contentBox);
    }


    /**
     * A changed date range triggers a full reload from the server.
     */
    public void applyTimeRange()
    {
        updateList();
    }


    public void applyFilter(List<Filter> list)
    {
        // A record stays visible only if every filter accepts it, so an empty filter list shows
        // all records.
        filteredList.setPredicate((record) -> {
            for (Filter filter : list)
                if (!FilterUtils.checkRecordData(filter, record))
                    return false;
            return true;
        });
    }


    private void updateList()
    {
        Date startDate = controlPane.getStartDate();
        Date endDate = controlPane.getEndDate();

        // The list stays blocked until the callback runs. Unblocking happens on both the success
        // path and the error path.
        listView.blockUI();

        // The service callback can arrive on another thread, so all UI work is moved onto the
        // JavaFX thread with Platform.runLater.
        service.getAll(new DateRange(startDate, endDate), (records, error) ->
                Platform.runLater(() ->
                {
                    listView.unblockUI();
                    if (error == null)
                    {
                        // Replaces the whole content; the current filter predicate still applies
                        // to the new records.
                        recordList.setAll(records);
                    }
                    else
                    {
                        String description = Globals.getNotificationString("get_records");
                        Globals.NOTIFICATION_MANAGER.error(description + " : " + error.getMessage());
                        // After reporting the error, a failed load closes the screen.
                        closeRequestHandler.call();
                    }
                }));
    }


    public void onStartDecode(Record record)
    {
        if (record != null)
        {
            // On success only the local status is set to CONVERTING and redrawn; the list is not
            // fetched again.
            service.startDecode(record.getId(), exception -> {
                if (exception != null)
                    Globals.NOTIFICATION_MANAGER.error(exception.getMessage());
                else {
                    record.setStatus(RecordStatus.CONVERTING);
                    listView.refresh();
                }
            });
        }
    }


    public void onStopDecode(Record record)
    {
        if (record != null)
        {
            service.stopDecode(record.getId(), exception -> {
                if (exception != null)
                    Globals.NOTIFICATION_MANAGER.error(exception.getMessage());
                else
                {
                    // Stopping sets the local status back to RAW.
                    record.setStatus(RecordStatus.RAW);
                    listView.refresh();
                }
            });
        }
    }


    public AudioPlayerRow getAudioPlayerRow()
    {
        return audioPlayerRow;
    }


    public Parent getView()
    {
        return view;
    }


    public void block(String description)
    {
        // At most one overlay exists. A repeated block call is ignored and keeps the first
        // description.
        if (blockLayer != null)  return;
        blockLayer = new BlockLayer(description);
        view.getChildren().add(blockLayer);
    }


    public void unblock()
    {
        // Calling unblock without a prior block does nothing. Clearing the field lets the next
        // block add a new layer.
        if (blockLayer == null)  return;
        view.getChildren().remove(blockLayer);
        blockLayer = null;
    }
}
