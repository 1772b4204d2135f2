/*
 * Builds the emergency-call table columns. Each method creates a column headed by a localized
 * string from Globals and attaches a cell value factory that pulls one value from the row's
 * EmergencyCall. It then binds the column's preferred width to the caller's binding, so the caller
 * controls how the table's width is shared. The date columns also swap in DateCell for display,
 * and the GPS column turns a list of positions into multi-line text.
 */
package com.norvivex.recorder.gui.controllers.userdata.tabs.emergency;

import com.norvivex.recorder.Globals;
import com.norvivex.recorder.data.EmergencyCall;
import com.norvivex.recorder.gui.controllers.userdata.tabs.DateCell;
import com.norvivex.recorder.gui.controllers.userdata.tabs.TabsUtil;
import com.norvivex.recorder.utils.UserDataUtils;

import java.util.Date;

import javafx.beans.binding.DoubleBinding;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.control.TableColumn;
import javafx.scene.control.cell.PropertyValueFactory;

public class EmergencyCallColumnFactoryImpl implements EmergencyCallColumnFactory {

    @Override
    public TableColumn<EmergencyCall, Integer> createIdColumn(DoubleBinding widthBinding) {
        final TableColumn<EmergencyCall, Integer> result = new TableColumn<>(
                Globals.getStringString("user_column_name_id"));
        // PropertyValueFactory finds the value by name on each row object, trying an idProperty()
        // method first and then a getId() getter. If it finds neither, the cell is left empty.
        result.setCellValueFactory(new PropertyValueFactory<>("id"));
        // Once prefWidth is bound, calling setPrefWidth on this column would throw, so width
        // changes must go through the binding.
        result.prefWidthProperty().bind(widthBinding);
        return result;
    }

    @Override
    public TableColumn<EmergencyCall, Integer> createChannelIdColumn(DoubleBinding widthBinding) {
        final TableColumn<EmergencyCall, Integer> result = new TableColumn<>(
                Globals.getStringString("user_column_name_channel_id"));
        result.setCellValueFactory(new PropertyValueFactory<>("channelId"));
        // Only the channel-id and sender-id columns pass through TabsUtil.setColumnSize, and they
        // do so before the width binding is attached.
        TabsUtil.setColumnSize(result);
        result.prefWidthProperty().bind(widthBinding);
        return result;
    }

    @Override
    public TableColumn<EmergencyCall, String> createChannelNameColumn(DoubleBinding widthBinding) {
        final TableColumn<EmergencyCall, String> result = new TableColumn<>(
                Globals.getStringString("user_column_name_channel_name"));
        result.setCellValueFactory(new PropertyValueFactory<>("channelName"));
        result.prefWidthProperty().bind(widthBinding);
        return result;
    }

    @Override
    public TableColumn<EmergencyCall, Integer> createSenderIdColumn(DoubleBinding widthBinding) {
        final TableColumn<EmergencyCall, Integer> result = new TableColumn<>(
                Globals.getStringString("user_column_name_sender_id"));
        result.setCellValueFactory(new PropertyValueFactory<>("senderId"));
        TabsUtil.setColumnSize(result);
        result.prefWidthProperty().bind(widthBinding);
        return result;
    }

    @Override
    public TableColumn<EmergencyCall, String> createSenderNameColumn(DoubleBinding widthBinding) {
        final TableColumn<EmergencyCall, String> result = new TableColumn<>(
                Globals.getStringString("user_column_name_sender_name"));
        result.setCellValueFactory(new PropertyValueFactory<>("senderName"));
        result.prefWidthProperty().bind(widthBinding);
        return result;
    }

    @Override
    public TableColumn<EmergencyCall, String> createSenderAliasColumn(DoubleBinding widthBinding) {
        final TableColumn<EmergencyCall, String> result = new TableColumn<>(
                Globals.getStringString("user_column_name_sender_alias"));
        result.setCellValueFactory(new PropertyValueFactory<>("senderAlias"));
        result.prefWidthProperty().bind(widthBinding);
        return result;
    }

    @Override
    public TableColumn<EmergencyCall, Date> createBeginDateColumn(DoubleBinding widthBinding) {
        final TableColumn<EmergencyCall, Date> result = new TableColumn<>(
                Globals.getStringString("user_column_name_begin"));
        result.setCellValueFactory(new PropertyValueFactory<>("beginDate"));
        // Each cell the table creates for this column is a fresh DateCell, which replaces the
        // default cell's display of the Date value.
        result.setCellFactory((column) -> new DateCell<>());
        result.prefWidthProperty().bind(widthBinding);
        return result;
    }

    @Override
    public TableColumn<EmergencyCall, Date> createEndDateColumn(DoubleBinding widthBinding) {
        final TableColumn<EmergencyCall, Date> result = new TableColumn<>(
                Globals.getStringString("user_column_name_end"));
        result.setCellValueFactory(new PropertyValueFactory<>("endDate"));
        // This is the same cell setup as the begin-date column, so both dates render the same way.
        result.setCellFactory((column) -> new DateCell<>());
        result.prefWidthProperty().bind(widthBinding);
        return result;
    }

    @Override
    public TableColumn<EmergencyCall, String> createGpsPositionsColumn(DoubleBinding widthBinding) {
        final TableColumn<EmergencyCall, String> result = new TableColumn<>(Globals.getStringString("user_column_name_gps"));
        // A custom factory is used here instead of a property name because the cell text is
        // derived from a list of positions rather than read directly.
        result.setCellValueFactory(cellDataFeatures -> {
            // A new, unbound property is built on every call. Later changes to the call's GPS
            // positions show up only when the table asks for the cell value again.
            StringProperty property = new SimpleStringProperty();
            // With a newline separator, each position sits on its own line. For example, a call
            // with two positions fills a two-line cell.
            property.setValue(UserDataUtils.gpsPositionsToString(cellDataFeatures.getValue().getGpsPositions(), "\n"));
            return property;
        });
        result.prefWidthProperty().bind(widthBinding);
        return result;
    }
}
