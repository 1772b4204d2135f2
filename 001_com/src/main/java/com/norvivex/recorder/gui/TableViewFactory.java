package com.norvivex.recorder.gui;

import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

/**
 * Makes a table with one empty column per title.
 */
public class TableViewFactory {

    public static <T> TableView<T> createTable(String... titles) {
        TableView<T> table = new TableView<>();
        for (String title : titles) {
            table.getColumns().add(new TableColumn<>(title));
        }
        return table;
    }
}
