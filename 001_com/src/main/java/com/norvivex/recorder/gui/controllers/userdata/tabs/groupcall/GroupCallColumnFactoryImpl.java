/*
 * Builds the six columns of the group call table. Each column gets its title from a localized
 * string key, reads its value from a GroupCall property, and binds its preferred width to a
 * fraction of the table width. The fractions are 0.1, 0.1, 0.3, 0.15, 0.15 and 0.1, which add up
 * to 90% of the table. The date columns render through DateCell and the duration column through
 * TimeCell.
 */
package com.norvivex.recorder.gui.controllers.userdata.tabs.groupcall;

import com.norvivex.recorder.Globals;
import com.norvivex.recorder.data.GroupCall;
import com.norvivex.recorder.gui.controllers.userdata.tabs.DateCell;
import com.norvivex.recorder.gui.controllers.userdata.tabs.TimeCell;

import java.util.Date;

import javafx.beans.property.SimpleStringProperty;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;

public class GroupCallColumnFactoryImpl implements GroupCallColumnFactory {

    @Override
    public TableColumn<GroupCall, Integer> createCallIdColumn(TableView tableView) {
        final TableColumn<GroupCall, Integer> result = new TableColumn<>(Globals.getStringString("user_column_name_id"));
        // PropertyValueFactory looks up the named property on GroupCall by reflection, either an
        // idProperty method or a getId getter. If the accessor is renamed, the column's cells are
        // left empty with no compile error.
        result.setCellValueFactory(new PropertyValueFactory<>("id"));
        result.prefWidthProperty().bind(tableView.widthProperty().multiply(.1));
        return result;
    }

    @Override
    public TableColumn<GroupCall, Integer> createUserNameColumn(TableView tableView) {
        final TableColumn<GroupCall, Integer> result = new TableColumn<>(Globals.getStringString("user_column_name_channel_id"));
        // Values come from the groupId property and are shown under the channel id header key.
        result.setCellValueFactory(new PropertyValueFactory<>("groupId"));
        result.prefWidthProperty().bind(tableView.widthProperty().multiply(.1));
        return result;
    }

    @Override
    public TableColumn<GroupCall, String> createTypeColumn(TableView tableView) {
        final TableColumn<GroupCall, String> result = new TableColumn<>(Globals.getStringString("user_column_name_channel_name"));
        // Builds a new property for each cell: the group name alone, or the name followed by " >>
        // " when the call has an include list. Example: name "Ops" with a non-null include list,
        // even an empty one, shows "Ops >> ".
        result.setCellValueFactory(p -> {
            final SimpleStringProperty returnedProperty = new SimpleStringProperty();
            if (p.getValue().getIncludeList() == null) {
                returnedProperty.setValue(p.getValue().getGroupName());
            } else {
                returnedProperty.setValue(p.getValue().getGroupName() + " >> ");
            }
            return returnedProperty;
        });
        result.prefWidthProperty().bind(tableView.widthProperty().multiply(.3));
        return result;
    }

    @Override
    public TableColumn<GroupCall, Date> createEndDateColumn(TableView tableView) {
        final TableColumn<GroupCall, Date> result = new TableColumn<>(Globals.getStringString("user_column_name_end"));
        result.setCellValueFactory(new PropertyValueFactory<>("endDate"));
        // DateCell replaces the default text rendering of the Date value; the begin column below
        // does the same.
        result.setCellFactory(param -> new DateCell<>());
        result.prefWidthProperty().bind(tableView.widthProperty().multiply(.15));
        return result;
    }

    @Override
    public TableColumn<GroupCall, Date> createBeginDateColumn(TableView tableView) {
        final TableColumn<GroupCall, Date> result = new TableColumn<>(Globals.getStringString("user_column_name_begin"));
        result.setCellValueFactory(new PropertyValueFactory<>("beginDate"));
        result.setCellFactory(param -> new DateCell<>());
        result.prefWidthProperty().bind(tableView.widthProperty().multiply(.15));
        return result;
    }

    @Override
    public TableColumn<GroupCall, Long> createDurationColumn(TableView tableView) {
        final TableColumn<GroupCall, Long> result = new TableColumn<>(Globals.getStringString("user_column_name_length"));
        result.setCellValueFactory(new PropertyValueFactory<>("duration"));
        // The duration is a Long and is rendered through TimeCell rather than shown as the raw
        // number.
        result.setCellFactory(param -> new TimeCell<>());
        result.prefWidthProperty().bind(tableView.widthProperty().multiply(.1));
        return result;
    }
}
