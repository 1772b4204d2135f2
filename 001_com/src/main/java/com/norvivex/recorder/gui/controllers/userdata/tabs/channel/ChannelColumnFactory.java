/*
 * Builds JavaFX table columns for ChannelChange rows (id, name, time). Each method makes a new
 * column, titles it from a Globals string key, reads cell values from the named row property and
 * binds its preferred width to the given binding; the factory holds no state.
 */
package com.norvivex.recorder.gui.controllers.userdata.tabs.channel;

import com.norvivex.recorder.Globals;
import com.norvivex.recorder.data.ChannelChange;
import com.norvivex.recorder.gui.controllers.userdata.tabs.DateCell;

import java.util.Date;

import javafx.beans.binding.DoubleBinding;
import javafx.scene.control.TableColumn;
import javafx.scene.control.cell.PropertyValueFactory;

public class ChannelColumnFactory {

    public TableColumn<ChannelChange, Integer> createIdColumn(DoubleBinding multiply) {
        TableColumn<ChannelChange, Integer> result = new TableColumn<>(Globals.getStringString("user_column_name_id"));
        // Values are found by reflection, trying idProperty() and then getId() on ChannelChange,
        // so a renamed member leaves the cells blank instead of failing to compile.
        result.setCellValueFactory(new PropertyValueFactory<>("id"));
        // Once bound, the width follows the binding, and calling setPrefWidth on this column would
        // throw.
        result.prefWidthProperty().bind(multiply);
        return result;
    }

    public TableColumn<ChannelChange, String> createNameColumn(DoubleBinding multiply) {
        TableColumn<ChannelChange, String> result = new TableColumn<>(Globals.getStringString("user_column_name_channel_name"));
        result.setCellValueFactory(new PropertyValueFactory<>("name"));
        result.prefWidthProperty().bind(multiply);
        return result;
    }

    public TableColumn<ChannelChange, Date> createTimeColumn(DoubleBinding multiply) {
        TableColumn<ChannelChange, Date> result = new TableColumn<>(Globals.getStringString("user_column_name_time"));
        result.setCellValueFactory(new PropertyValueFactory<>("time"));
        // A new DateCell is made for each cell the table creates, replacing the default display of
        // the Date.
        result.setCellFactory(column -> new DateCell<>());
        result.prefWidthProperty().bind(multiply);
        return result;
    }

}
