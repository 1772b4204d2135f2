/*
 * Shows a message subtype's label as a table cell's text, blank for empty rows or null values.
 */
package com.norvivex.recorder.gui.controllers.userdata.tabs.messages;

import com.norvivex.recorder.data.MessageSubtype;

import javafx.scene.control.TableCell;

public class SubtypeCell<T> extends TableCell<T, MessageSubtype> {
    @Override
    protected void updateItem(MessageSubtype messageSubtype, boolean empty) {
        super.updateItem(messageSubtype, empty);
        // Reused cells must be cleared, or an earlier row's label lingers.
        if (empty || messageSubtype == null) {
            setText(null);
            setGraphic(null);
            return;
        }

        setText(messageSubtype.getLabel());
    }
}
