/*
 * Lays out the settings form: a header, one non-closable tab with a language chooser and a
 * TLS-exception check box, and a row with save and cancel buttons. The controls are filled from
 * the current settings and TLS policy when the view is constructed, so reopening the form shows
 * the stored values. The view attaches no button handlers itself and exposes the buttons so a
 * caller can wire them. setSettings copies the chosen values back and persists them.
 */
package com.norvivex.recorder.gui.settings;

import com.norvivex.recorder.Globals;
import com.norvivex.recorder.gui.ButtonFactory;
import com.norvivex.recorder.security.tls.TlsPolicy;
import com.norvivex.recorder.settings.LanguageSettings;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class SettingsFormView extends BorderPane
{
    private final Button saveButton;
    private final Button cancelButton;

    private ComboBox<String> languageBox;
    private CheckBox tlsExceptionsBox;

    public SettingsFormView()
    {
        // The buttons are created before the sections are built, because createBottomView places
        // these same instances into its row.
        saveButton = new ButtonFactory().createFloatButton(Globals.getStringString("save").toUpperCase(), "saveServerButton");
        cancelButton = new ButtonFactory().createFloatButton(Globals.getStringString("cancel").toUpperCase(), "cancelServerButton");

        VBox topVBox = createTop();
        VBox centerVBox = createCenter();
        VBox bottomVBox = createBottomView();

        setTop(topVBox);
        setCenter(centerVBox);
        setBottom(bottomVBox);
        setId("BorderPaneAddServer");
        getStylesheets().add("/style/AddServer.css");
    }

    private VBox createTop()
    {
        VBox vBox = new VBox();
        VBox.setVgrow(vBox, Priority.ALWAYS);
        vBox.setId("topVBox");

        Label label = new Label("Settings");
        label.setId("addServerLabel");

        vBox.getChildren().add(label);

        return vBox;
    }

    private VBox createCenter()
    {
        VBox vBox = new VBox();
        VBox.setVgrow(vBox, Priority.ALWAYS);
        vBox.setId("centerVBox");

        Tab recorderTab = new Tab("T.RECORDER");

        VBox recorderTabView = createRecorderTabView();
        recorderTab.setContent(recorderTabView);


        TabPane tabPane = new TabPane(recorderTab);
        // Tab closing is disabled so the only tab cannot be removed, which would leave an empty
        // form.
        tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);

        vBox.getChildren().addAll(new Node[]{tabPane});

        return vBox;
    }

    private VBox createBottomView()
    {
        VBox vBox = new VBox();
        VBox.setVgrow(vBox, Priority.ALWAYS);

        HBox buttonHBox = new HBox();
        HBox.setHgrow(buttonHBox, Priority.ALWAYS);
        buttonHBox.setId("buttonHBox");
        buttonHBox.getChildren().addAll(saveButton, cancelButton);

        vBox.getChildren().addAll(buttonHBox);

        return vBox;
    }

    private VBox createRecorderTabView()
    {
        VBox textFieldsVBox = new VBox();
        textFieldsVBox.setId("textFieldsVBox");
        VBox.setVgrow(textFieldsVBox, Priority.ALWAYS);

        languageBox = new ComboBox<>();
        // The choices are the keys of LOCALE_MAP, listed in that map's iteration order, and the
        // stored setting holds one of these keys.
        languageBox.getItems().addAll(LanguageSettings.LOCALE_MAP.keySet());
        languageBox.getSelectionModel().select(Globals.SETTINGS_MANAGER.getSettings(LanguageSettings.class).getValue());

        VBox languageVBox = new VBox();
        languageVBox.setId("comboBoxLanguage");
        languageVBox.getChildren().addAll(new Label(Globals.getStringString("language_label")),
                                          languageBox);

        //  Whether the user may accept TLS certificate exceptions.
        tlsExceptionsBox = new CheckBox(Globals.getStringString("settings_tls_allow_exceptions"));
        tlsExceptionsBox.setId("checkBoxTlsExceptions");
        // Reflects the policy as it stands when the form opens, so setSettings can tell whether
        // the user changed it.
        tlsExceptionsBox.setSelected(TlsPolicy.allowUserExceptions());

        textFieldsVBox.getChildren().addAll(languageVBox, tlsExceptionsBox);

        return textFieldsVBox;
    }

    public Button getSaveButton()
    {
        return saveButton;
    }

    public Button getCancelButton()
    {
        return cancelButton;
    }

    public void setSettings()
    {
        Globals.SETTINGS_MANAGER.getSettings(LanguageSettings.class).setValue(languageBox.getValue());
        // initLanguage runs right after the new language value is stored, so it reloads text for
        // the chosen locale.
        Globals.initLanguage();

        //  Only touch the TLS policy when the choice changed.
        if (tlsExceptionsBox.isSelected() != TlsPolicy.allowUserExceptions()) {
            TlsPolicy.setAllowUserExceptions(tlsExceptionsBox.isSelected());
        }

        // A single save at the end persists both the language change and any TLS change together.
        Globals.SETTINGS_MANAGER.save();
    }
}
