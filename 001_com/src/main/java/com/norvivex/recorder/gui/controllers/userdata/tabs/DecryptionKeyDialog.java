package com.norvivex.recorder.gui.controllers.userdata.tabs;

import java.util.Optional;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 * Builds the "Enter a decryption key" {@link Dialog}. The key is rendered in a
 * <em>password</em> field by default and in a <em>text</em> field while the show-key
 * checkbox is ticked; the checkbox label is supplied by the caller.
 */
final class DecryptionKeyDialog {

    /** Inline problem chip colour (the app's error red). */
    private static final String PROBLEM_STYLE =
            "-fx-text-fill: #c62828; -fx-font-weight: bold;";

    private DecryptionKeyDialog() {
    }

    /**
     * Builds the dialog without showing it. OK is enabled unconditionally and the entered
     * key is whatever lands in the field; the problem chip describes why it was re-opened
     * (empty key, or a rejected key) and every other path is the normal first prompt.
     *
     * @param problemLine the inline chip shown above the prompt, or {@code null} for no chip
     * @param icon        the window icon to attach, or {@code null} for none
     */
    static Dialog<String> create(final String title,
                                 final String problemLine,
                                 final String prompt,
                                 final String checkbox,
                                 final String initialKey,
                                 final Image icon) {
        final Dialog<String> dialog = new Dialog<>();
        dialog.setTitle(title);
        // The inline chip and the prompt line go into a header panel above the field.
        final DialogPane pane = dialog.getDialogPane();
        pane.getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        final VBox header = new VBox(4);
        header.getStyleClass().add("header-panel");
        header.setPadding(new Insets(10, 12, 10, 12));
        if (problemLine != null) {
            final Label chip = new Label(problemLine);
            chip.setStyle(PROBLEM_STYLE);
            chip.setWrapText(true);
            header.getChildren().add(chip);
        }
        final Label prompting = new Label(prompt);
        prompting.setWrapText(true);
        header.getChildren().add(prompting);
        pane.setHeader(header);

        // One property, two editors: typing in either mirrors into both, so flipping the
        // checkbox re-masks nothing and loses nothing.
        final PasswordField hidden = new PasswordField();
        final TextField shown = new TextField();
        shown.textProperty().bindBidirectional(hidden.textProperty());
        hidden.setText(initialKey == null ? "" : initialKey);

        // Ticked shows the key as text; unticked masks it with dots.
        final CheckBox revealKey = new CheckBox(checkbox);
        shown.visibleProperty().bind(revealKey.selectedProperty());
        shown.managedProperty().bind(revealKey.selectedProperty());
        hidden.visibleProperty().bind(revealKey.selectedProperty().not());
        hidden.managedProperty().bind(revealKey.selectedProperty().not());
        // Re-establish keyboard focus after the visible half of the editor swaps, or the
        // newly shown field does not receive typed characters.
        revealKey.selectedProperty().addListener((observable, wasRevealed, isRevealed) ->
                Platform.runLater(() -> {
                    final TextField active = isRevealed ? shown : hidden;
                    active.requestFocus();
                    active.positionCaret(active.getText().length());
                }));

        // A fixed preferred width for the content; the vertical gap separates field row from checkbox.
        final VBox content = new VBox(8, hidden, shown, revealKey);
        content.setPrefWidth(340);
        pane.setContent(content);
        final Button okButton = (Button) pane.lookupButton(ButtonType.OK);
        // ENTER in the field confirms the dialog.
        hidden.setOnAction(action -> okButton.fire());
        shown.setOnAction(action -> okButton.fire());
        dialog.setOnShown(shownEvent -> {
            hidden.requestFocus();
            hidden.selectAll();
        });
        dialog.setResultConverter(button ->
                button != null && button.getButtonData() == ButtonBar.ButtonData.OK_DONE
                        ? hidden.getText() : null);
        if (icon != null) {
            ((Stage) pane.getScene().getWindow()).getIcons().add(icon);
        }
        return dialog;
    }

    /**
     * Builds and shows the dialog modally, returning the entered key — or empty when
     * cancelled.
     */
    static Optional<String> show(final String title,
                                 final String problemLine,
                                 final String prompt,
                                 final String checkbox,
                                 final String initialKey,
                                 final Image icon) {
        return create(title, problemLine, prompt, checkbox, initialKey, icon).showAndWait();
    }
}
