/*
 * Shows an integer call-type column in a JavaFX table as the label RecordUtils gives for it, and
 * clears text and graphic for empty rows or null values.
 */
package com.norvivex.recorder.kenwood_server.view.table;

import com.norvivex.recorder.kenwood_server.util.RecordUtils;

import javafx.scene.control.TableCell;

public class CallTypeCell<T> extends TableCell<T, Integer> {
    @Override
    protected void updateItem(Integer type, boolean empty) {
        super.updateItem(type, empty);
        if (empty || type == null) {
            setText(null);
            setGraphic(null);
        } else {
            String text = RecordUtils.getCallTypeString(type);
            setText(text);
        }
    }
}
