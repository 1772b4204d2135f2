/*
 * Modal window that lists PTT sessions in a table and offers an export of them. The constructor
 * builds the scene once. setData then replaces the shared observable list, which the table shows
 * and the export reads, and switches the export buttons by whether the list is empty. Pressing
 * export builds a PTT session export from the current list and shows it over this window.
 */
package com.norvivex.recorder.gui.controllers.userdata.tabs.ptt;

import com.norvivex.recorder.Globals;
import com.norvivex.recorder.data.PTTSession;
import com.norvivex.recorder.export.ExportHView;
import com.norvivex.recorder.export.ExportManager;

import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Scene;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class PTTSessionListWindow extends Stage {

    private final TableView<PTTSession> tableView = new TableView<>();
    private final PTTSessionListColumnFactory columnFactory = new PTTSessionListColumnFactory();
    private final ObservableList<PTTSession> data = FXCollections.observableArrayList();
    private final ExportManager exportManager = new ExportManager();

    public PTTSessionListWindow() {
        init();
    }

    private void init() {
        getIcons().add(Globals.MAIN_ICON);
        // Application modal blocks input to the application's other windows while this one is
        // open.
        initModality(Modality.APPLICATION_MODAL);

        StackPane stackPane = buildContent();
        Scene scene = new Scene(stackPane);
        scene.getStylesheets().add("style/color.css");
        setScene(scene);
    }

    private StackPane buildContent() {
        tableView.setItems(data);
        tableView.setId("tableView");
        tableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        tableView.setRowFactory(view -> new PTTSessionListTableRow());
        tableView.getColumns().addAll(
                columnFactory.createBeginDateColumn(),
                columnFactory.createEndDateColumn(),
                columnFactory.createUserIdColumn(),
                columnFactory.createUserNameColumn(),
                columnFactory.createUserAliasColumn()
        );
        // Index 0 is the begin date column only because it is added first above; reordering that
        // call moves the default sort to another column.
        TableColumn<PTTSession, ?> beginDateColumn = tableView.getColumns().get(0);
        beginDateColumn.setSortType(TableColumn.SortType.DESCENDING);
        // Putting it in the sort order makes the table sort by begin date, newest first.
        tableView.getSortOrder().add(beginDateColumn);

        ExportHView exportView = exportManager.getExportHView();
        exportView.setExportAction(this::handleExportButton);

        VBox vBox = new VBox(tableView);
        VBox.setVgrow(vBox, Priority.ALWAYS);
        VBox.setVgrow(tableView, Priority.ALWAYS);

        StackPane stackPane = new StackPane();
        stackPane.getStylesheets().add(getClass().getResource("/style/UserTab.css").toExternalForm());
        stackPane.getChildren().addAll(vBox, exportView);
        return stackPane;
    }

    private void handleExportButton() {
        exportManager.createPTTSessionListExport(data);
        exportManager.show(getScene().getWindow());
    }

    public void setData(List<PTTSession> pttSessions) {
        data.clear();
        data.addAll(pttSessions);
        // Passes true only for an empty list, so the export buttons are disabled when there is
        // nothing to export.
        exportManager.getExportHView().disableExportButtons(pttSessions.isEmpty());
    }
}
