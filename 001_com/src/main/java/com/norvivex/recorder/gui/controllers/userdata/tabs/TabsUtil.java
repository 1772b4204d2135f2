package com.norvivex.recorder.gui.controllers.userdata.tabs;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.util.Comparator;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.SortedList;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

/**
 *         TabsUtil. Utility class for some stuff a tab has to do/provide.
 */
public class TabsUtil {

    private static final Object DEFAULT_SORT_COLUMN = new Object();
    private static final Object DEFAULT_ORDER_LIST = new Object();

    /**
     * Sets a column's size depending on its label.
     *
     * @param tc the column to be sized
     */
    public static void setColumnSize(TableColumn tc) {

        String labelText = tc.getText();
        AffineTransform affinetransform = new AffineTransform();
        FontRenderContext frc = new FontRenderContext(affinetransform, true, true);
        Font font = new Font("Roboto-Bold", Font.BOLD, 18);
        double textwidth = (font.getStringBounds(labelText, frc).getWidth());

        tc.setMinWidth(textwidth);
        tc.setPrefWidth(textwidth + 20);
        tc.setMaxWidth(textwidth + 40);
    }

    /**
     * Installs a descending comparator for the given column on the table's default-order list.
     *
     * @param tableView   the table view to hold descending comparator
     * @param tableColumn the column whose comparator is used in descending order
     * @param <T>         the row type of the {@code TableView}
     */
    public static <T> void setDefaultSort(TableView<T> tableView, TableColumn<T, ?> tableColumn) {
        tableView.getProperties().put(DEFAULT_SORT_COLUMN, tableColumn);
        Object observableList = tableView.getProperties().get(DEFAULT_ORDER_LIST);
        if (observableList instanceof SortedList) {
            ((SortedList) observableList).setComparator(descending(tableColumn));
        }
    }

    /**
     * Sets the table's items to the specified observable list, wrapped in a default-order list
     * (descending by the default sort column, if one is set) and a list sorted by the table's comparator.
     *
     * @param tableView      a provider of the {@code SortedList}
     * @param observableList list to be in the {@code SortedList}
     * @param <T>            data type in observable list
     */
    public static <T> void setSortedItems(TableView<T> tableView, ObservableList<T> observableList) {
        SortedList<T> sortedList = new SortedList<>(observableList, defaultComparator(tableView));
        tableView.getProperties().put(DEFAULT_ORDER_LIST, sortedList);
        SortedList<T> userListSortedList = new SortedList<>(sortedList);
        userListSortedList.comparatorProperty().bind(tableView.comparatorProperty());
        tableView.setItems(userListSortedList);
    }

    /**
     * A copy of the rows the table currently displays, in display order; empty when the table has no items.
     *
     * @param tableView the table to inspect
     * @return the displayed records, in display order
     */
    public static <T> ObservableList<T> displayedRows(TableView<T> tableView) {
        ObservableList<T> displayed = tableView.getItems();
        return displayed == null ? FXCollections.observableArrayList() : FXCollections.observableArrayList(displayed);
    }

    private static <T> Comparator<T> defaultComparator(TableView<T> tableView) {
        Object tableColumn = tableView.getProperties().get(DEFAULT_SORT_COLUMN);
        if (!(tableColumn instanceof TableColumn)) {
            return null;
        }

        @SuppressWarnings("unchecked")
        TableColumn<T, ?> typedColumn = (TableColumn<T, ?>) tableColumn;

        return descending(typedColumn);
    }

    /**
     * Compares two rows by the column's cell data using the column's comparator in descending order.
     *
     * @param tableColumn the column to be sorted in descending order
     * @param <T>         the row type
     * @param <V>         type of the sorted values
     * @return a comparator ordering rows by the column's values, largest first
     */
    private static <T, V> Comparator<T> descending(TableColumn<T, V> tableColumn) {
        return (simpleUserInfo1, simpleUserInfo2) -> tableColumn.getComparator()
                .compare(tableColumn.getCellData(simpleUserInfo2), tableColumn.getCellData(simpleUserInfo1));
    }
}
