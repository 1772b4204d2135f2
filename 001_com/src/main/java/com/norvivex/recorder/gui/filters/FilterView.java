/*
 * Builds a collapsible filter panel for a table: an accordion with one titled pane that holds a
 * stack of filter rows above a bar of accept, clear, add and delete-all buttons. The filterList
 * field and the rows in filtersVBox are kept in step: adding appends to both, a row's own delete
 * button removes from both, and delete-all clears both. createFilterAccordion must run first,
 * since it creates the row container and the buttons that the handlers and getAcceptButton rely
 * on.
 */
package com.norvivex.recorder.gui.filters;

import com.norvivex.recorder.Globals;
import com.norvivex.recorder.gui.ButtonFactory;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Insets;
import javafx.scene.control.Accordion;
import javafx.scene.control.Button;
import javafx.scene.control.TableView;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

public class FilterView {
  /**
   * Lives for the whole view, so calling createFilterAccordion again replaces the row container
   * but keeps earlier filters here.
   */
  private final List<Filter> filterList = new ArrayList<>();
  private Button acceptButton;
  private Button addFilterButton;
  private Button deleteAllButton;
  private Button clearButton;

  /**
   * Assigned in createFilterAccordion; the button handlers read this field, not the parameter of
   * the same name.
   */
  private VBox filtersVBox;


  public <T> Accordion createFilterAccordion(TableView<T> tableView) {
    Accordion accordion = new Accordion();
    TitledPane titledPane = new TitledPane();
    VBox mainVBoxFilter = new VBox();
    filtersVBox = new VBox();
    var filterData = tableView.getItems();

    titledPane.setId("filterTitledPane");
    titledPane.setText(Globals.getStringString("filter"));
    mainVBoxFilter.setId("mainVBoxFilter");

    mainVBoxFilter.getChildren().addAll(filtersVBox, createButtonsHBox(tableView, filtersVBox));

    titledPane.setContent(mainVBoxFilter);
    accordion.getPanes().add(titledPane);

    return accordion;
  }

  /**
   * Returns null until createFilterAccordion has built the buttons.
   */
  public Button getAcceptButton() {
    return acceptButton;
  }

  public List<Filter> getFilterList() {
    return filterList;
  }

  private <T> HBox createButtonsHBox(TableView<T> tableView, VBox filtersVBox) {
    addFilterButton = ButtonFactory.createSVGButton(
      Globals.getValueString("icon_add_filter_svg"),
      Globals.getValueString("icon_add_filter_id"),
      Color.web("#FFAB00"));

    deleteAllButton = ButtonFactory.createSVGButton(
      Globals.getValueString("icon_delete_filter_svg"),
      Globals.getValueString("icon_delete_all_filter_id"),
      Color.web("#FFAB00"));

    acceptButton = new ButtonFactory().createFloatButton(Globals.getStringString("accept").toUpperCase(), "acceptButton");
    clearButton = new ButtonFactory().createFloatButton(Globals.getStringString("clear").toUpperCase(), "clearButton");

    // The handlers are attached right after the buttons are created, since each one calls
    // setOnAction on its button field.
    handleAcceptFilter(tableView);
    handleAddFilterButton(tableView);
    handleClearButton();
    handleDeleteAllButton();

    HBox hBoxResult = new HBox();
    hBoxResult.getChildren().addAll(acceptButton, clearButton, addFilterButton, deleteAllButton);

    return hBoxResult;
  }

  private void handleDeleteAllButton() {
    deleteAllButton.setOnAction(event -> {
      // Clears the visible rows and the list together so they stay in step.
      filtersVBox.getChildren().clear();
      filterList.clear();
    });
  }

  private void handleClearButton() {
    clearButton.setOnAction(event -> {
      // Only empties the value fields; the column and parameter choices and the rows themselves
      // remain.
      for(Filter filter: filterList) {
        filter.getTextFieldValue().setText("");
      }
    });
  }

  private <T> void handleAcceptFilter(TableView<T> tableView) {

  }

  private <T> void handleAddFilterButton(TableView<T> tableView) {
    addFilterButton.setOnAction(event -> {
      // Each filter gets fresh menu items built from the table's current columns.
      Filter filter = FilterFactory.createFilter(tableView);
      filterList.add(filter);
      filtersVBox.getChildren().add(createFilterHBox(filter));
    });
  }

  private HBox createFilterHBox(Filter filter) {
    Button deleteButton = ButtonFactory.createSVGButton(
      Globals.getValueString("icon_delete_filter_svg"),
      Globals.getValueString("icon_delete_all_filter_id"),
      Color.web("#FFAB00"));

    HBox hBoxResult = new HBox();
    deleteButton.setPadding(new Insets(3, 0, 1, 0));
    hBoxResult.setSpacing(5);
    hBoxResult.setPadding(new Insets(0, 5, 5, 0));
    // The row is laid out as column menu, parameter menu, value field, then its delete button.
    hBoxResult.getChildren().addAll(filter.getMenuButtonColumn(), filter.getMenuButtonParameter(), filter.getTextFieldValue(), deleteButton);

    // Removes this row and its own filter only, leaving the other filters as they are.
    deleteButton.setOnAction(event -> {
      filtersVBox.getChildren().remove(hBoxResult);
      filterList.remove(filter);
    });

    return hBoxResult;
  }
}
