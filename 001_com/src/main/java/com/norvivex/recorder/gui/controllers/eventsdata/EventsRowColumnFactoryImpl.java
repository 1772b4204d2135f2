/*
 * Builds the events table's caller, start and type columns. Each column reads its value from an
 * EventRow property named in a PropertyValueFactory, with its header text taken from Globals
 * strings. The start column renders dates through DateCell at a fixed width, while the type column
 * can be resized only within set bounds.
 */
package com.norvivex.recorder.gui.controllers.eventsdata;

import com.norvivex.recorder.Globals;
import com.norvivex.recorder.data.EventRow;
import com.norvivex.recorder.gui.controllers.userdata.tabs.DateCell;

import java.util.Date;

import javafx.scene.control.TableColumn;
import javafx.scene.control.cell.PropertyValueFactory;

/**
 * @see EventsRowColumnFactory
 */
public class EventsRowColumnFactoryImpl implements EventsRowColumnFactory {

    /**
     * Width of the start column, which stays at this size because the column is made
     * non-resizable.
     */
    private static final double STARTED_WIDTH = 120;
    private static final double TYPE_WIDTH = 100;
    /**
     * The type column starts at 100 and can be dragged only between 90 and 160.
     */
    private static final double TYPE_LEAST_WIDTH = 90;
    private static final double TYPE_MOST_WIDTH = 160;

    public EventsRowColumnFactoryImpl() {
    }

    @Override
    public TableColumn<EventRow, Integer> createCallerColumn() {
        TableColumn<EventRow, Integer> result = new TableColumn<>(Globals.getStringString("column_caller"));
        // The value is looked up by the property name "callerName" at run time, so renaming that
        // EventRow property empties the column without a compile error.
        result.setCellValueFactory(new PropertyValueFactory<>("callerName"));

        return result;
    }

    @Override
    public TableColumn<EventRow, Date> createBeginDateColumn() {
        TableColumn<EventRow, Date> result = new TableColumn<>(Globals.getStringString("column_started"));
        result.setCellValueFactory(new PropertyValueFactory<>("beginDate"));
        result.setCellFactory(c -> new DateCell<>());
        result.setPrefWidth(STARTED_WIDTH);
        result.setResizable(false);

        return result;
    }

    @Override
    public TableColumn<EventRow, String> createTypeColumn() {
        TableColumn<EventRow, String> result = new TableColumn<>(Globals.getStringString("column_type"));
        result.setCellValueFactory(new PropertyValueFactory<>("type"));
        result.setPrefWidth(TYPE_WIDTH);
        result.setMinWidth(TYPE_LEAST_WIDTH);
        result.setMaxWidth(TYPE_MOST_WIDTH);

        return result;
    }
}
