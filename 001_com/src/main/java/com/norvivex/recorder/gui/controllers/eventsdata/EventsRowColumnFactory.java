/*
 * Contract for building the caller, begin-date and type columns of a table whose rows are EventRow
 * objects.
 */
package com.norvivex.recorder.gui.controllers.eventsdata;

import com.norvivex.recorder.data.EventRow;

import java.util.Date;

import javafx.scene.control.TableColumn;

public interface EventsRowColumnFactory {
    TableColumn<EventRow, Integer> createCallerColumn();
    TableColumn<EventRow, Date> createBeginDateColumn();
    TableColumn<EventRow, String> createTypeColumn();
}
