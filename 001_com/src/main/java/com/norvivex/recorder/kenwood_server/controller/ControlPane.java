/*
 * Builds the recorder's header: a left box with a back button and the server's host and port, and
 * a right box with start and end date pickers plus an Apply button. Apply only calls
 * applyTimeRange on the controller given through setController, so that must be set before the
 * button is pressed; the pickers' current values are read back through getStartDate and
 * getEndDate.
 */
package com.norvivex.recorder.kenwood_server.controller;

import com.norvivex.recorder.Globals;
import com.norvivex.recorder.data.Server;
import com.norvivex.recorder.gui.date.DatePicker;
import com.norvivex.recorder.gui.date.DatePickerType;

import java.util.Date;

import javafx.event.ActionEvent;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class ControlPane extends BorderPane {

    private static final double MAX_DATE_PICKER_WIDTH = 220.0;
    /**
     * One day in milliseconds: 1000*60*60*24 = 86,400,000, which fits in int before widening to
     * long.
     */
    private static final long DAY = 1000 * 60 * 60 * 24;

    private final DatePicker startDatePicker;
    private final DatePicker endDatePicker;
    private final Button backButton;

    private RecordListController controller;

    public ControlPane(Server server) {
        VBox datePickerContainer = new VBox();

        datePickerContainer.setId("datePickerContainer");
        // Label texts come from Globals by key, unlike the literal Back caption below.
        Label titleLabel = new Label(Globals.getStringString("time_range"));
        Label fromLabel = new Label(Globals.getStringString("from"));
        Label toLabel = new Label(Globals.getStringString("to"));
        // 3600000 ms is one hour.
        startDatePicker = new DatePicker(DatePickerType.StartDate);
        // Start one hour before now; the picker shows it in the local zone
        startDatePicker.setDateTime(
                new Date(new Date().getTime()
                        - 3600000L));

        // Unlike the start picker, this one is given no initial date here.
        endDatePicker = new DatePicker(DatePickerType.EndDate);
        startDatePicker.setMaxWidth(MAX_DATE_PICKER_WIDTH);
        endDatePicker.setMaxWidth(MAX_DATE_PICKER_WIDTH);

        Button applyButton = new Button(Globals.getStringString("apply"));
        applyButton.setOnAction(this::onApplyPressed);
        applyButton.setAlignment(Pos.CENTER);

        VBox labelsVBox = new VBox(fromLabel, toLabel);
        labelsVBox.getStyleClass().add("labelsVBox");
        VBox pickersVBox = new VBox(startDatePicker, endDatePicker);
        pickersVBox.getStyleClass().add("pickersVBox");
        HBox labelsAndPickersHBox = new HBox();
        labelsAndPickersHBox.getStyleClass().add("labelsAndPickersHBox");
        labelsAndPickersHBox.getChildren().add(labelsVBox);
        labelsAndPickersHBox.getChildren().add(pickersVBox);

        VBox vBox = new VBox(titleLabel, labelsAndPickersHBox, applyButton);
        vBox.setSpacing(5.0);
        vBox.setAlignment(Pos.CENTER);

        datePickerContainer.getChildren().add(vBox);

        backButton = new Button("Back");

        Label serverLabel = new Label();
        Label portLabel = new Label();
        // Each line reads as the looked-up label, a colon and the value; %s also accepts the
        // numeric port.
        serverLabel.setText(String.format("%s: %s",
                Globals.getStringString("label_server_host"), server.getHost()));
        portLabel.setText(String.format("%s: %s",
                Globals.getStringString("label_server_port"), server.getPort()));

        VBox leftBox = new VBox(backButton, serverLabel, portLabel);
        leftBox.setId("infoBox");
        setLeft(leftBox);
        setRight(datePickerContainer);
        setId("headerHBox");
    }

    /**
     * Wired as a method reference in the constructor; throws NullPointerException if setController
     * was never called.
     */
    private void onApplyPressed(ActionEvent event) {
        controller.applyTimeRange();
    }

    /**
     * Returns whatever the picker holds at call time, not a snapshot taken at construction.
     */
    public Date getStartDate() {
        return startDatePicker.getDateTime();
    }

    public Date getEndDate() {
        return endDatePicker.getDateTime();
    }

    public void setController(RecordListController controller) {
        this.controller = controller;
    }

    /**
     * Exposed so the owner can attach its own action to the button.
     */
    public Button getBackButton() {
        return backButton;
    }
}
