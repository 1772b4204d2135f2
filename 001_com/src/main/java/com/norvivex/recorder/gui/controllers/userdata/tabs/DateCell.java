/*
 * Table cell that shows a Date column as text from UserDataUtils.stringFromDate.
 */
package com.norvivex.recorder.gui.controllers.userdata.tabs;

import com.norvivex.recorder.utils.UserDataUtils;

import java.util.Date;

import javafx.scene.control.TableCell;

public class DateCell<T> extends TableCell<T, Date>
{
    @Override
    protected void updateItem(Date item, boolean empty) {
        super.updateItem(item, empty);
        if (empty || item == null) {
            // Cells are reused across rows, so an empty row or null date must clear both the old
            // text and the graphic.
            setText(null);
            setGraphic(null);
        } else {
            String data = UserDataUtils.stringFromDate(item);
            setText(data);
        }
    }
}
