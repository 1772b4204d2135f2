package com.norvivex.recorder.journal.dialogs;

import com.norvivex.recorder.Globals;

import javafx.scene.control.Alert;
import javafx.scene.control.TextArea;

import norvivex.dc.common.ExceptionUtils;

/**
 * Builds the error and warning dialogs of the notification manager. Call on the FX thread.
 *
 * <p>It is created while Globals initialises, so it reads the bundles only when a dialog is shown.
 * A plain dialog returns at once; a dialog with an exception shows the stack trace as expandable
 * content and returns only when it is closed.
 */
public class NotificationDialogFactory {

    public void showErrorDialog(String title, String header, String content) {
        createAlert(Alert.AlertType.ERROR, title, header, content).show();
    }

    public void showWarningDialog(String title, String header, String content) {
        createAlert(Alert.AlertType.WARNING, title, header, content).show();
    }

    public void showWarningExceptionDialog(String title, String header, String content, Throwable exception) {
        showExceptionDialog(createAlert(Alert.AlertType.WARNING, title, header, content), exception);
    }

    public void showErrorExceptionDialog(String header, String content, Throwable exception) {
        showExceptionDialog(createAlert(Alert.AlertType.ERROR, Globals.getJournalString("error"), header, content),
                exception);
    }

    private Alert createAlert(Alert.AlertType type, String title, String header, String content) {
        Alert alert = new Alert(type);
        alert.setTitle(title);
        alert.setHeaderText(header);
        alert.setContentText(content);
        return alert;
    }

    private void showExceptionDialog(Alert alert, Throwable exception) {
        if (exception != null) {
            TextArea area = new TextArea(ExceptionUtils.buildStackTrace(exception));
            area.setEditable(false);
            alert.getDialogPane().setExpandableContent(area);
        }
        alert.showAndWait();
    }
}
