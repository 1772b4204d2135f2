/*
 * Builds the five table columns of a PTT session list, one per method, each bound by property name
 * to a PTTSession value. The two date columns also draw their cells through DateCell. Each call
 * returns a new column, so every table needs its own calls rather than shared instances.
 */
package com.norvivex.recorder.gui.controllers.userdata.tabs.ptt;

import com.norvivex.recorder.data.PTTSession;
import com.norvivex.recorder.gui.controllers.userdata.tabs.DateCell;

import java.util.Date;

import javafx.scene.control.TableColumn;
import javafx.scene.control.cell.PropertyValueFactory;

public class PTTSessionListColumnFactory {

    public TableColumn<PTTSession, Date> createBeginDateColumn() {
        TableColumn<PTTSession, Date> tableColumn = new TableColumn<>("Begin");
        // PropertyValueFactory finds the value reflectively from this name, through a
        // beginDateProperty or getBeginDate accessor. A misspelled name leaves the cells blank
        // instead of failing at compile time.
        tableColumn.setCellValueFactory(new PropertyValueFactory<>("beginDate"));
        tableColumn.setCellFactory(column -> new DateCell<>());
        return tableColumn;
    }

    public TableColumn<PTTSession, Date> createEndDateColumn() {
        TableColumn<PTTSession, Date> tableColumn = new TableColumn<>("End");
        tableColumn.setCellValueFactory(new PropertyValueFactory<>("endDate"));
        tableColumn.setCellFactory(column -> new DateCell<>());
        return tableColumn;
    }

    public TableColumn<PTTSession, Integer> createUserIdColumn() {
        TableColumn<PTTSession, Integer> tableColumn = new TableColumn<>("User id");
        // With no cell factory set, the default cell shows the value through its toString.
        tableColumn.setCellValueFactory(new PropertyValueFactory<>("userId"));
        return tableColumn;
    }

    public TableColumn<PTTSession, String> createUserNameColumn() {
        TableColumn<PTTSession, String> tableColumn = new TableColumn<>("User name");
        tableColumn.setCellValueFactory(new PropertyValueFactory<>("userName"));
        return tableColumn;
    }

    public TableColumn<PTTSession, String> createUserAliasColumn() {
        TableColumn<PTTSession, String> tableColumn = new TableColumn<>("User alias");
        tableColumn.setCellValueFactory(new PropertyValueFactory<>("userAlias"));
        return tableColumn;
    }
}
