/*
 * Builds the JavaFX table columns that show IndividualCall records. Each method makes one column,
 * titles it with a localized string from Globals, and fills its cells with a PropertyValueFactory
 * that reads the call property of the given name. Each method then binds the column's preferred
 * width to the caller's DoubleBinding, so the caller controls column widths through those
 * bindings. The time, missed and length columns also install custom cells, so a Date, Boolean or
 * Long is rendered as formatted text rather than its raw toString.
 */
package com.norvivex.recorder.gui.controllers.userdata.tabs.individual_call;

import com.norvivex.recorder.Globals;
import com.norvivex.recorder.data.IndividualCall;
import com.norvivex.recorder.gui.controllers.userdata.tabs.DateCell;
import com.norvivex.recorder.gui.controllers.userdata.tabs.TabsUtil;
import com.norvivex.recorder.gui.controllers.userdata.tabs.TimeCell;

import java.util.Date;

import javafx.beans.binding.DoubleBinding;
import javafx.scene.control.TableColumn;
import javafx.scene.control.cell.PropertyValueFactory;

/**
 * Holds no state, so one instance can build columns for any number of tables.
 */
public class IndividualCallColumnFactory {

    public TableColumn<IndividualCall, Integer> createIdColumn(DoubleBinding prefWidthProperty) {
        TableColumn<IndividualCall, Integer> result = new TableColumn<>(Globals.getStringString("user_column_name_id"));
        // PropertyValueFactory finds the value by reflection: it looks for an idProperty() method
        // first and then a getId() getter. The string must match the property name in
        // IndividualCall exactly; if neither method is found, the cell shows nothing rather than
        // failing.
        result.setCellValueFactory(new PropertyValueFactory<>("id"));
        // Once prefWidth is bound, calling setPrefWidth on the column throws. To change the width,
        // change the binding that is passed in.
        result.prefWidthProperty().bind(prefWidthProperty);

        return result;
    }

    public TableColumn<IndividualCall, Integer> createSenderIdColumn(DoubleBinding prefWidthProperty) {
        TableColumn<IndividualCall, Integer> result = new TableColumn<>(Globals.getStringString("user_column_name_sender_id"));
        result.setCellValueFactory(new PropertyValueFactory<>("senderId"));
        // TabsUtil.setColumnSize is called before the width is bound; the receiver id and missed
        // columns use the same order.
        TabsUtil.setColumnSize(result);
        result.prefWidthProperty().bind(prefWidthProperty);

        return result;
    }

    public TableColumn<IndividualCall, String> createSenderNameColumn(DoubleBinding prefWidthProperty) {
        TableColumn<IndividualCall, String> result = new TableColumn<>(Globals.getStringString("user_column_name_sender_name"));
        result.setCellValueFactory(new PropertyValueFactory<>("senderName"));
        result.prefWidthProperty().bind(prefWidthProperty);

        return result;
    }

    public TableColumn<IndividualCall, String> createSenderAliasColumn(DoubleBinding prefWidthProperty) {
        TableColumn<IndividualCall, String> result = new TableColumn<>(Globals.getStringString("user_column_name_sender_alias"));
        result.setCellValueFactory(new PropertyValueFactory<>("senderAlias"));
        result.prefWidthProperty().bind(prefWidthProperty);

        return result;
    }

    public TableColumn<IndividualCall, Integer> createUserIdColumn(DoubleBinding prefWidthProperty) {
        // The header says receiver, but the column reads the userId property. The receiver name
        // and alias columns below follow the same mapping.
        TableColumn<IndividualCall, Integer> result = new TableColumn<>(Globals.getStringString("user_column_name_receiver_id"));
        result.setCellValueFactory(new PropertyValueFactory<>("userId"));
        TabsUtil.setColumnSize(result);
        result.prefWidthProperty().bind(prefWidthProperty);

        return result;
    }

    public TableColumn<IndividualCall, String> createUserNameColumn(DoubleBinding prefWidthProperty) {
        TableColumn<IndividualCall, String> result = new TableColumn<>(Globals.getStringString("user_column_name_receiver_name"));
        result.setCellValueFactory(new PropertyValueFactory<>("userName"));
        result.prefWidthProperty().bind(prefWidthProperty);

        return result;
    }

    public TableColumn<IndividualCall, String> createUserAliasColumn(DoubleBinding prefWidthProperty) {
        TableColumn<IndividualCall, String> result = new TableColumn<>(Globals.getStringString("user_column_name_receiver_alias"));
        result.setCellValueFactory(new PropertyValueFactory<>("userAlias"));
        result.prefWidthProperty().bind(prefWidthProperty);

        return result;
    }

    public TableColumn<IndividualCall, String> createDirectionColumn(DoubleBinding prefWidthProperty) {
        TableColumn<IndividualCall, String> result = new TableColumn<>(Globals.getStringString("user_column_name_direction"));
        result.setCellValueFactory(new PropertyValueFactory<>("direction"));
        result.prefWidthProperty().bind(prefWidthProperty);

        return result;
    }

    public TableColumn<IndividualCall, Date> createTimeColumn(DoubleBinding prefWidthProperty) {
        TableColumn<IndividualCall, Date> result = new TableColumn<>(Globals.getStringString("user_column_name_time"));
        result.setCellValueFactory(new PropertyValueFactory<>("time"));
        // The cell factory runs once for each visible cell the table creates, so each cell gets
        // its own DateCell instance.
        result.setCellFactory(column -> new DateCell<>());
        result.prefWidthProperty().bind(prefWidthProperty);

        return result;
    }

    public TableColumn<IndividualCall, Boolean> createMissedColumn(DoubleBinding prefWidthProperty) {
        TableColumn<IndividualCall, Boolean> result = new TableColumn<>(Globals.getStringString("user_column_name_missed"));
        // A boolean property is read through isMissed() as well as getMissed(), so either getter
        // style works here.
        result.setCellValueFactory(new PropertyValueFactory<>("missed"));
        // The custom cell turns the raw Boolean into a localized "yes" or a dash instead of true
        // or false.
        result.setCellFactory(column -> new IndividualCallMissedCell());
        TabsUtil.setColumnSize(result);
        result.prefWidthProperty().bind(prefWidthProperty);

        return result;
    }

    public TableColumn<IndividualCall, Long> createLengthColumn(DoubleBinding prefWidthProperty) {
        TableColumn<IndividualCall, Long> result = new TableColumn<>(Globals.getStringString("user_column_name_length"));
        result.setCellValueFactory(new PropertyValueFactory<>("length"));
        // The length is a Long and is displayed through TimeCell.
        result.setCellFactory(column -> new TimeCell<>());
        result.prefWidthProperty().bind(prefWidthProperty);

        return result;
    }
}
