/*
 * Builds a filter whose column choices are the headers of a table's columns.
 */
package com.norvivex.recorder.gui.filters;

import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.control.MenuItem;
import javafx.scene.control.TableView;

public class FilterFactory {

  public static <T> Filter createFilter(TableView<T> tableView) {
    // Makes one menu item per column, in column order, printing each header to standard error.
    List<MenuItem> menuItems = tableView.getColumns()
      .stream().map((column) -> { System.err.println(column.getText());  return new MenuItem(column.getText()); } )
      .collect(Collectors.toList());
    return new Filter().create(menuItems);
  }
}
