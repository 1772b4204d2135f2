/*
 * Builds the table columns for records. Each column reads one Record property by name through
 * PropertyValueFactory, which looks up a matching property method or getter, so every name string
 * must stay in step with Record's accessors. Columns that need special display get their own cell
 * class, and the others show the value's text.
 */
package com.norvivex.recorder.kenwood_server.view.table;

import com.norvivex.recorder.gui.controllers.userdata.tabs.TimeCell;
import com.norvivex.recorder.kenwood_server.model.Record;
import com.norvivex.recorder.kenwood_server.model.RecordStatus;

import javafx.scene.control.TableColumn;
import javafx.scene.control.cell.PropertyValueFactory;

public class RecordColumnFactory {

	public static TableColumn<Record, Integer> createIdColumn() {
		TableColumn<Record, Integer> result =  new TableColumn<>("ID");
		result.setCellValueFactory(new PropertyValueFactory<>("id"));
		return result;
	}

	public static TableColumn<Record, Integer> createSourceIdColumn() {
		TableColumn<Record, Integer> result =  new TableColumn<>("Source ID");
		result.setCellValueFactory(new PropertyValueFactory<>("sourceId"));
		return result;
	}

	public static TableColumn<Record, Integer> createDestinationIdColumn() {
		TableColumn<Record, Integer> result =  new TableColumn<>("Destination ID");
		result.setCellValueFactory(new PropertyValueFactory<>("destinationId"));
		return result;
	}

	public static TableColumn<Record, Integer> createCallTypeColumn() {
		TableColumn<Record, Integer> result =  new TableColumn<>("Type");
		result.setCellValueFactory(new PropertyValueFactory<>("callType"));
		result.setCellFactory(column -> new CallTypeCell<>());
		return result;
	}

	public static TableColumn<Record, Boolean> createIsEmergencyColumn() {
		TableColumn<Record, Boolean> result =  new TableColumn<>("Emergency");
		// There is no cell factory here, so the default cell shows the Boolean as true or false.
		result.setCellValueFactory(new PropertyValueFactory<>("emergency"));
		return result;
	}

	public static TableColumn<Record, String> createUpdatedColumn() {
		TableColumn<Record, String> result =  new TableColumn<>("Time");
		// The value is the raw update_time string from the server; DateTimeCell decides how it is
		// shown.
		result.setCellValueFactory(new PropertyValueFactory<>("updateTime"));
		result.setCellFactory(column -> new DateTimeCell<>());
		return result;
	}

	public static TableColumn<Record, Long> createDurationColumn() {
		TableColumn<Record, Long> result =  new TableColumn<>("Duration");
		// Duration is a Long, the same value that RecordTableRow checks against zero before
		// loading a track.
		result.setCellValueFactory(new PropertyValueFactory<>("duration"));
		result.setCellFactory(column -> new TimeCell<>());
		return result;
	}

	public static TableColumn<Record, RecordStatus> createStatusColumn() {
		TableColumn<Record, RecordStatus> result =  new TableColumn<>("Status");
		// The cell holds the RecordStatus constant itself rather than its text.
		result.setCellValueFactory(new PropertyValueFactory<>("status"));
		result.setCellFactory(column -> new StatusCell<>());
		return result;
	}

}
