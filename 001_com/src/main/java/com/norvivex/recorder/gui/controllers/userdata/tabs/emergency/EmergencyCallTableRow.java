/*
 * Builds a table row for emergency calls that opens a detail window when it is double-clicked. The
 * click handler wraps the row's current EmergencyCall in an EmergencyCallForm and shows it in a
 * new modal stage. If building the form throws, the handler logs the failure, raises a user
 * notification, and opens no window.
 */
package com.norvivex.recorder.gui.controllers.userdata.tabs.emergency;

import com.norvivex.recorder.Globals;
import com.norvivex.recorder.data.EmergencyCall;

import java.util.logging.Logger;

import javafx.scene.Scene;
import javafx.scene.control.TableRow;
import javafx.stage.Modality;
import javafx.stage.Stage;

class EmergencyCallTableRow extends TableRow<EmergencyCall> {

    private static final Logger LOGGER = Logger.getLogger(EmergencyCallTableRow.class.getName());

    public EmergencyCallTableRow() {
        this.setOnMouseClicked(event -> {
            // Any click count other than exactly two, including a triple click, is ignored.
            if (event.getClickCount() != 2) {
                return;
            }
            final Stage emergencyCallStage = new Stage();
            emergencyCallStage.getIcons().add(Globals.MAIN_ICON);
            // Application-modal blocks input to every other window of the application until this
            // one is closed.
            emergencyCallStage.initModality(Modality.APPLICATION_MODAL);
            // If the form or scene constructor throws, the stage has no scene yet and is dropped
            // without being shown.
            try {
                emergencyCallStage.setScene(new Scene(new EmergencyCallForm(getItem())));
                emergencyCallStage.getScene().getStylesheets().add("style/color.css");
            } catch (Exception e) {
                LOGGER.warning("The emergency has no messages or calls to showSaveDialog.");
                Globals.NOTIFICATION_MANAGER.warning("The emergency has no messages or calls");
                return;
            }
            // The title is set only after the scene is built, and it fills the localized format
            // with the call's channel id.
            emergencyCallStage.setTitle(String.format(Globals.getStringString("emergency_call_with_id"), getItem().getChannelId()));
            emergencyCallStage.show();
        });
    }
}
