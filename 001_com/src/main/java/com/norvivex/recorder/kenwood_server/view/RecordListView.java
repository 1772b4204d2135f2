/*
 * Shows the record list: a filter accordion above a table of records, with a right-click menu to
 * start or stop decoding and an overlay that blocks input while work runs. User actions go to the
 * RecordListController given to init. init must be called once before setItems, refresh or the
 * block methods, since they all use the table it creates. The filter's accept button hands the
 * current filter list to the controller.
 */
package com.norvivex.recorder.kenwood_server.view;

import com.norvivex.recorder.Globals;
import com.norvivex.recorder.gui.commons.BlockLayer;
import com.norvivex.recorder.gui.filters.FilterView;
import com.norvivex.recorder.kenwood_server.controller.RecordListController;
import com.norvivex.recorder.kenwood_server.model.Record;
import com.norvivex.recorder.kenwood_server.model.RecordStatus;
import com.norvivex.recorder.kenwood_server.view.table.RecordColumnFactory;
import com.norvivex.recorder.kenwood_server.view.table.RecordTableRow;

import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.scene.control.Accordion;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public class RecordListView extends StackPane {

	private RecordListController controller;

	private FilterView filterView;

	private TableView<Record> tableView;

	private BlockLayer blockLayer;

	private ContextMenu contextMenu;

    public RecordListView() {
		super();
		setPrefWidth(960);
		setPrefHeight(675);
    }

	public void init(RecordListController controller) {
    	this.controller = controller;

		// The table is built before the filter accordion because the accordion is created from it.
		// It is built after the controller is set because the row factory asks the controller for
		// the audio player row.
		this.createTableView();
    	createContextMenu();
		this.filterView = new FilterView();
		Accordion accordion = filterView.createFilterAccordion(this.tableView);
		filterView.getAcceptButton().setOnAction(event -> this.onFilterApplied(event));

		VBox contentBox = new VBox(accordion, this.tableView);
		getChildren().add(contentBox);
		// This constraint only takes effect when this view's parent is a VBox.
		VBox.setVgrow(this, Priority.ALWAYS);
	}

	private void createContextMenu() {
		MenuItem startMenuItem = new MenuItem(Globals.getStringString("start_decode"));
		MenuItem stopMenuItem = new MenuItem(Globals.getStringString("stop_decode"));
		// Both actions use the row that is selected when the item is clicked, not when the menu
		// was built.
		startMenuItem.setOnAction(event -> controller.onStartDecode(this.tableView.getSelectionModel().getSelectedItem()));
		stopMenuItem.setOnAction(event -> controller.onStopDecode(this.tableView.getSelectionModel().getSelectedItem()));

		contextMenu = new ContextMenu();
		contextMenu.getItems().addAll(startMenuItem, stopMenuItem);
		contextMenu.setAutoHide(true);
	}

	private void createTableView() {
		tableView = new TableView<>();
		tableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
		VBox.setVgrow(tableView, Priority.ALWAYS);
		tableView.setId("tableView");

		tableView.getColumns().addAll(
				RecordColumnFactory.createIdColumn(),
				RecordColumnFactory.createSourceIdColumn(),
				RecordColumnFactory.createDestinationIdColumn(),
				RecordColumnFactory.createCallTypeColumn(),
				RecordColumnFactory.createIsEmergencyColumn(),
				RecordColumnFactory.createUpdatedColumn(),
				RecordColumnFactory.createDurationColumn(),
				RecordColumnFactory.createStatusColumn()
		);

		tableView.setRowFactory(table -> new RecordTableRow(controller.getAudioPlayerRow()));
		// A filter sees every mouse click on the table; showContextMenu decides which clicks open
		// the menu.
		tableView.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> showContextMenu(event));
	}

	private void onFilterApplied(ActionEvent event) {
		controller.applyFilter(filterView.getFilterList());
	}

	public void setItems(ObservableList<Record> items) {
		tableView.setItems(items);
	}

	private void showContextMenu(MouseEvent event) {
		// Hidden on every click, so a left click closes an open menu and a new right click reopens
		// it at the new spot.
		contextMenu.hide();

		Record record = this.tableView.getSelectionModel().getSelectedItem();
		if(event.getButton() == MouseButton.SECONDARY && record != null) {
			// Only offer the decode action that fits the record's current state
			contextMenu.getItems().forEach(menuItem -> {
				// Items are found by their localized text, so the start and stop labels must
				// differ. A RAW record enables only start, a CONVERTING one enables only stop, and
				// any other status disables both.
				if(menuItem.getText().equals(Globals.getStringString("start_decode"))) {
					menuItem.setDisable(record.getStatus() != RecordStatus.RAW);
				} else if(menuItem.getText().equals(Globals.getStringString("stop_decode"))) {
					menuItem.setDisable(record.getStatus() != RecordStatus.CONVERTING);
				}
			});
			contextMenu.show(this.tableView, event.getScreenX(), event.getScreenY());
		}
	}

	public synchronized void blockUI() {
		// Repeated calls add no second overlay; only the first call since the last unblock takes
		// effect.
		if (this.blockLayer != null) {
			return;
		}
		this.tableView.setDisable(true);
		this.blockLayer = new BlockLayer(Globals.getStringString("loading"));
		getChildren().add(blockLayer);
	}

	public synchronized void unblockUI() {
		// Calling this while unblocked does nothing, so callers may unblock on paths that never
		// blocked.
		if (this.blockLayer == null) {
			return;
		}
		this.tableView.setDisable(false);
		getChildren().remove(this.blockLayer);
		this.blockLayer = null;
	}

	public void refresh() {
		this.tableView.refresh();
	}
}
