/*
 * Table cell that shows a Long column as text from UserDataUtils.stringFromSeconds.
 */
package com.norvivex.recorder.gui.controllers.userdata.tabs;

import com.norvivex.recorder.utils.UserDataUtils;

import javafx.scene.control.TableCell;

public class TimeCell<T> extends TableCell<T, Long>
{
    @Override
    protected void updateItem(Long item, boolean empty) {
        // Runs first so the cell's stored item and empty flag are updated before the text is
        // chosen.
        super.updateItem(item, empty);
        if (empty || item == null) {
            setText(null);
            setGraphic(null);
        } else {
            String data = UserDataUtils.stringFromSeconds(item);
            setText(data);
        }
    }
}
