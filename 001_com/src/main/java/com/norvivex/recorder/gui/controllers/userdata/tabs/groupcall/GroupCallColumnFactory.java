/*
 * Defines the contract for the group call table's columns: each method receives the table that the
 * column may size itself against and returns one column bound to a GroupCall value.
 */
package com.norvivex.recorder.gui.controllers.userdata.tabs.groupcall;

import com.norvivex.recorder.data.GroupCall;

import java.util.Date;

import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

public interface GroupCallColumnFactory {
    TableColumn<GroupCall, Integer> createCallIdColumn(TableView tableView);

    TableColumn<GroupCall, Integer> createUserNameColumn(TableView tableView);

    TableColumn<GroupCall, String> createTypeColumn(TableView tableView);

    TableColumn<GroupCall, Date> createEndDateColumn(TableView tableView);

    TableColumn<GroupCall, Date> createBeginDateColumn(TableView tableView);

    TableColumn<GroupCall, Long> createDurationColumn(TableView tableView);
}
