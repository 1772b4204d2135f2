/*
 * Builds JavaFX table columns for ConnectionChange rows showing when a connection started and
 * ended. Both methods title a new column from a Globals string key, read a Date through the named
 * row property, show it with a DateCell and bind the preferred width to the given binding.
 */
package com.norvivex.recorder.gui.controllers.userdata.tabs.connection;

import com.norvivex.recorder.Globals;
import com.norvivex.recorder.data.ConnectionChange;
import com.norvivex.recorder.gui.controllers.userdata.tabs.DateCell;

import java.util.Date;

import javafx.beans.binding.DoubleBinding;
import javafx.scene.control.TableColumn;
import javafx.scene.control.cell.PropertyValueFactory;

public class ConnectionColumnFactory {

    public TableColumn<ConnectionChange, Date> createConnectedColumn(DoubleBinding widthProperty) {
        TableColumn<ConnectionChange, Date> result = new TableColumn<>(Globals.getStringString("user_column_name_connected"));
        result.setCellValueFactory(new PropertyValueFactory<>("connected"));
        result.setCellFactory(column -> new DateCell<>());
        result.prefWidthProperty().bind(widthProperty);
        return result;
    }

    public TableColumn<ConnectionChange, Date> createDisconnectedColumn(DoubleBinding widthProperty) {
        TableColumn<ConnectionChange, Date> result = new TableColumn<>(Globals.getStringString("user_column_name_disconnected"));
        // Resolved by reflection through disconnectedProperty() or getDisconnected() on
        // ConnectionChange, so this string must match that member's name.
        result.setCellValueFactory(new PropertyValueFactory<>("disconnected"));
        result.setCellFactory(column -> new DateCell<>());
        result.prefWidthProperty().bind(widthProperty);
        return result;
    }
}
