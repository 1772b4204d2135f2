/*
 * Builds the two columns of a name-change table, each with a localized header and a preferred
 * width that tracks the caller's binding; the time column also renders its dates through DateCell.
 */
package com.norvivex.recorder.gui.controllers.userdata.tabs.names;

import com.norvivex.recorder.Globals;
import com.norvivex.recorder.data.NameChange;
import com.norvivex.recorder.gui.controllers.userdata.tabs.DateCell;

import java.util.Date;

import javafx.beans.binding.DoubleBinding;
import javafx.scene.control.TableColumn;
import javafx.scene.control.cell.PropertyValueFactory;

public class NamesColumnFactory {

    public TableColumn<NameChange, String> createNameColumn(DoubleBinding multiply) {
        TableColumn<NameChange, String> result = new TableColumn<>(
                Globals.getStringString("user_column_name_name"));
        // PropertyValueFactory reads each row's name reflectively, through a nameProperty() method
        // or a getName() getter.
        result.setCellValueFactory(new PropertyValueFactory<>("name"));
        // Once bound, the width follows the binding and cannot be set directly.
        result.prefWidthProperty().bind(multiply);
        return result;
    }

    public TableColumn<NameChange, Date> createTimeColumn(DoubleBinding multiply) {
        TableColumn<NameChange, Date> result = new TableColumn<>(
                Globals.getStringString("user_column_name_time"));
        result.setCellValueFactory(new PropertyValueFactory<>("time"));
        result.setCellFactory(column -> new DateCell<NameChange>());
        result.prefWidthProperty().bind(multiply);
        return result;
    }
}
