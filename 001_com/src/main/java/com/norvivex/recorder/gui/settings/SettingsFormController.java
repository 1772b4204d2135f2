/*
 * Links a settings form view to window closing: the constructor builds the view and makes cancel
 * close the window, while save applies the view's settings first.
 */
package com.norvivex.recorder.gui.settings;

import javafx.scene.control.Button;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

public class SettingsFormController {
    private final SettingsFormView settingsFormView;

    private final Button saveButton;
    private final Button cancelButton;

    public SettingsFormController() {
        settingsFormView = new SettingsFormView();
        saveButton = settingsFormView.getSaveButton();
        cancelButton = settingsFormView.getCancelButton();

        // Cancel closes without calling setSettings, so edits are discarded.
        cancelButton.setOnMouseClicked(
                (MouseEvent event) -> {
                    Stage stage = (Stage) cancelButton.getScene().getWindow();
                    stage.close();
                });
    }

    /**
     * The constructor binds no handler to the save button, so callers attach this via
     * getSaveButton; the button must be in a shown window.
     */
    public void save() {
        settingsFormView.setSettings();
        Stage stage = (Stage) saveButton.getScene().getWindow();
        stage.close();
    }

    public SettingsFormView getSettingsFormView() {
        return settingsFormView;
    }

    public Button getSaveButton() {
        return saveButton;
    }
}
