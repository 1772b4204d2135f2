/*
 * Keeps one process-wide events table model, builds JavaFX tables over it, and turns server JSON
 * into journal records. addEvents stores fetched rows in a full loaded list and shows only those
 * that match the channel filter. setChannelFilter rebuilds the shown rows from the loaded list,
 * and clearEvents empties both lists. Every table from createTableView shares the one observable
 * list, and setupSortType relies on the column order that fillWithColumns sets.
 */
package com.norvivex.recorder.models;

import com.norvivex.recorder.data.EventRow;
import com.norvivex.recorder.data.JournalRecord;
import com.norvivex.recorder.gui.controllers.eventsdata.EventsRowColumnFactory;
import com.norvivex.recorder.gui.controllers.eventsdata.EventsRowColumnFactoryImpl;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;

import org.json.JSONObject;

public class EventsManager {

    /**
     * Backing list of every table view; it holds only the part of loadedEvents that passes
     * channelFilter.
     */
    private static final ObservableList<EventRow> eventsObservableList = FXCollections.observableArrayList(new ArrayList<EventRow>());
    private static final EventsRowColumnFactory columnFactory = new EventsRowColumnFactoryImpl();
    /**
     * Every event received since the last clearEvents, in arrival order. It is kept so that a
     * filter change can rebuild the table without fetching again.
     */
    private static final List<EventRow> loadedEvents = new ArrayList<>();
    private static String channelFilter = null;

    public static ObservableList<EventRow> getEventsObservableList() {
        return eventsObservableList;
    }

    /**
     * The full set of loaded events, before any channel filter is applied.
     */
    public static List<EventRow> getLoadedEvents() {
        return Collections.unmodifiableList(loadedEvents);
    }

    /**
     * Record freshly fetched events. Events are kept for filter changes
     * (filtering happens client-side) and appended to the table when they pass
     * the current channel filter.
     */
    public static void addEvents(Collection<EventRow> events) {
        // Events are stored before filtering, so events hidden now come back if the filter later
        // widens. The same event passed twice is stored and shown twice.
        loadedEvents.addAll(events);
        List<EventRow> passing = new ArrayList<>();
        for (EventRow event : events) {
            if (passesChannelFilter(event)) {
                passing.add(event);
            }
        }
        // Passing rows are collected first so the table gets one batched addition, and no change
        // at all when nothing passes.
        if (!passing.isEmpty()) {
            eventsObservableList.addAll(passing);
        }
    }

    /**
     * Drop all loaded events - the table and the loaded set. The channel
     * filter is kept.
     */
    public static void clearEvents() {
        loadedEvents.clear();
        eventsObservableList.clear();
    }

    /** The key of the selected channel, or null for all channels. */
    public static String getChannelFilter() {
        return channelFilter;
    }

    /**
     * Show only events of the given channel, or all events for null.
     */
    public static void setChannelFilter(String channelKey) {
        channelFilter = channelKey;
        List<EventRow> passing = new ArrayList<>();
        for (EventRow event : loadedEvents) {
            if (passesChannelFilter(event)) {
                passing.add(event);
            }
        }
        // setAll replaces the contents in one change. Example: with events of channels "a" and "b"
        // loaded, setting "a" leaves only the "a" rows, and setting null restores both.
        eventsObservableList.setAll(passing);
    }

    private static boolean passesChannelFilter(EventRow event) {
        // A null filter lets every event through; otherwise an event whose channel key is null
        // never matches.
        return channelFilter == null || channelFilter.equals(event.getChannelKey());
    }

    public static TableView<EventRow> createTableView(){
        TableView<EventRow> result = new TableView<>();
        result.setItems(eventsObservableList);
        result.setId("tableView");
        result.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        result.setRowFactory(table -> new TableRow<>());
        fillWithColumns(result);
        return result;
    }

    private static void fillWithColumns(TableView<EventRow> result) {
        // Column order matters, because setupSortType sorts by index 0, the begin-date column.
        result.getColumns().addAll(
                columnFactory.createBeginDateColumn(),
                columnFactory.createCallerColumn(),
                columnFactory.createTypeColumn()
        );
    }

    public static JournalRecord buildJournalDataFromJSON(JSONObject jsonObject){
        JournalRecord journalRecord = new JournalRecord();
        journalRecord.setId(jsonObject.getInt("id"));
        try {
            // The pattern needs a zone offset such as +02:00 or Z after the seconds. On a parse
            // failure the stack trace is printed, createdAt stays unset and the remaining fields
            // are still filled.
            journalRecord.setCreatedAt(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").parse(jsonObject.getString("created_at")));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        journalRecord.setServerId(jsonObject.getInt("server_id"));
        journalRecord.setType(jsonObject.getString("type"));
        // A subtype that is absent or JSON null leaves the record's subtype untouched instead of
        // throwing.
        if(jsonObject.has("subtype")){
            if(!jsonObject.isNull("subtype")) {
                journalRecord.setSubtype(jsonObject.getString("subtype"));
            }
        }
        // A user_id that is present but cannot be read as an int sets the user id to 0 and logs
        // the whole object; a missing key leaves it unset.
        try{
            if (jsonObject.has("user_id")) {
                journalRecord.setUserId(jsonObject.getInt("user_id"));
            }
        }catch (Exception ex){
            journalRecord.setUserId(0);
            System.err.println("ERROR! " + ex.getMessage() + "\n" + jsonObject.toString());
        }
        // data holds a nested JSON document as a string, and a missing data key throws out of the
        // method. Bad inner JSON or bad gps fields are only logged, and lat may already be set
        // when lon fails.
        String sData = jsonObject.getString("data");
        try {
            JSONObject data = new JSONObject(sData);
            if(data.has("gps")) {
                JSONObject gps = data.getJSONObject("gps");
                if (gps != null) {
                    journalRecord.setGpsLat(gps.getDouble("lat"));
                    journalRecord.setGpsLon(gps.getDouble("lon"));
                }
            }
        } catch (Exception e) {
            System.err.println(String.format("Error! %s", e.getMessage()));
        }
        return journalRecord;
    }

    public static void setupSortType(TableView<EventRow> tableView) {
        // The sort is queued on the JavaFX application thread rather than run at once. Putting the
        // begin-date column in the sort order in descending mode lists the newest events first.
        Platform.runLater(()->{
            TableColumn timeColumn = tableView.getColumns().get(0);
            timeColumn.setSortType(TableColumn.SortType.DESCENDING);
            tableView.getSortOrder().add(timeColumn);
        });
    }

}
