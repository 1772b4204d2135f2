/*
 * Shows a date-time string column in a JavaFX table, reformatted by TimeUtils without a zone;
 * empty rows or null values get no text or graphic.
 */
package com.norvivex.recorder.kenwood_server.view.table;

import com.norvivex.recorder.utils.TimeUtils;

import javafx.scene.control.TableCell;

public class DateTimeCell<T> extends TableCell<T, String> {
    @Override
    protected void updateItem(String item, boolean empty) {
        super.updateItem(item, empty);
        if (empty || item == null) {
            setText(null);
            setGraphic(null);
        } else {
            setText(TimeUtils.getFormattedDateTimeWithoutZone(item));
        }
    }
}
