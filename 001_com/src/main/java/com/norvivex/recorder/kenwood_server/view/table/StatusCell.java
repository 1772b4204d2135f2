/*
 * Shows a record's conversion status in a JavaFX table as an icon loaded from the draw/ path, with
 * no text; empty rows or null values clear the cell.
 */
package com.norvivex.recorder.kenwood_server.view.table;

import com.norvivex.recorder.kenwood_server.model.RecordStatus;

import javafx.scene.control.TableCell;
import javafx.scene.image.ImageView;

public class StatusCell<T> extends TableCell<T, RecordStatus> {
    @Override
    protected void updateItem(RecordStatus item, boolean empty) {
        super.updateItem(item, empty);
        if (empty || item == null) {
            setText(null);
            setGraphic(null);
        } else {
            String iconName = null;
            switch (item) {
                case CONVERTED:
                    iconName = "ic_right.png";
                    break;
                case CONVERTING:
                    iconName = "ic_timer.png";
                    break;
                // Every status other than CONVERTED or CONVERTING gets the cancel icon, so any
                // other enum value lands here.
                default:
                    iconName = "ic_cancel.png";
                    break;
            }
            setGraphic(new ImageView(String.format("draw/%s", iconName)));
        }
    }
}
