/*
 * Lays out a BorderPane form for one server: a heading at the top, a single tab in the centre with
 * host, port, key, TLS version, a Kenwood checkbox and a map tile-source choice, and an attention
 * label with Save and Cancel buttons at the bottom. The constructor builds the whole tree once.
 * Later, the getters and setters let a controller read and fill each control. Ticking Kenwood
 * hides the tile-source row, both when the user clicks it and when setCheckBoxIsKenwood is called.
 */
package com.norvivex.recorder.gui.ServerForm;

import com.gluonhq.impl.maps.ImageRetriever;
import com.norvivex.recorder.Globals;
import com.norvivex.recorder.gui.ButtonFactory;

import javafx.collections.FXCollections;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.shape.SVGPath;

public class ServerFormView extends BorderPane {


    /**
     * Created first in the constructor because createBottomView places them in the button row.
     */
    private final Button saveButton;
    private final Button cancelButton;
    /**
     * These controls are assigned inside the create methods, not at declaration, so they are null
     * until the constructor has run createCenter and createBottomView.
     */
    private Label attentionLabel;
    private TextField textFieldRecorderPort;
    private TextField textFieldRecorderServer;
    private TextField keyTextFieldServer;
    private ComboBox<String> tlsVersionComboBox;
    private CheckBox isKenwoodCheckBox;
    private ComboBox<String> mapSourceComboBox;

    public ServerFormView() {
        saveButton = new ButtonFactory().createFloatButton(Globals.getStringString("save").toUpperCase(),"saveServerButton");
        cancelButton = new ButtonFactory().createFloatButton(Globals.getStringString("cancel").toUpperCase(),"cancelServerButton");

        VBox topVBox = createTop();
        VBox centerVBox = createCenter();
        VBox bottomVBox = createBottomView();

        // Must run after createCenter, which creates the three text fields it sets prompts on.
        handleTextFields();

        setTop(topVBox);
        setCenter(centerVBox);
        setBottom(bottomVBox);
        setId("BorderPaneAddServer");
        getStylesheets().add("/style/AddServer.css");
    }

    private VBox createTop() {
        VBox vBox = new VBox();
        VBox.setVgrow(vBox, Priority.ALWAYS);
        vBox.setId("topVBox");

        Label label = new Label("Add");
        label.setId("addServerLabel");
        vBox.getChildren().add(label);
        return vBox;
    }

    private VBox createCenter() {

        VBox vBox = new VBox();
        VBox.setVgrow(vBox, Priority.ALWAYS);
        vBox.setId("centerVBox");
        Tab recorderTab = new Tab("T.RECORDER");
        VBox recorderTabView = createRecorderTabView();

        recorderTab.setContent(recorderTabView);

        TabPane tabPane = new TabPane(recorderTab);
        // Only one tab exists, so closing is turned off to stop the user from emptying the form.
        tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);

        vBox.getChildren().addAll(tabPane);
        return vBox;
    }

    private VBox createRecorderTabView() {
        VBox textFieldsVBox = new VBox();
        textFieldsVBox.setId("textFieldsVBox");
        VBox.setVgrow(textFieldsVBox, Priority.ALWAYS);

        textFieldRecorderServer = new TextField();
        textFieldRecorderServer.setId("textFieldRecorderServer");
        textFieldRecorderPort = new TextField();
        textFieldRecorderPort.setId("textFieldRecorderPort");

        keyTextFieldServer = new TextField();
        keyTextFieldServer.setId("textFieldRecorderPort");

        isKenwoodCheckBox = new CheckBox(Globals.getStringString("Kenwood server"));
        tlsVersionComboBox = new ComboBox<>();
        // Nothing is selected at first, so getTLSVersion returns null until the user or
        // setComboBoxTLSVersion picks an item.
        tlsVersionComboBox.getItems().addAll("5.4", "5.5", "5.6+");

        // The choices come from ImageRetriever.admissibleTileSources, and setSelectedTileSource
        // can only select one of them.
        mapSourceComboBox = new ComboBox<>(FXCollections.observableArrayList(ImageRetriever.admissibleTileSources));

        HBox serverTextFieldHBox = createTextFieldHBox("serverTextFieldHBox", "serverIconVBox", "serverIcon", Globals.getValueString("icon_server_svg"), textFieldRecorderServer);
        HBox portTextFieldHBox = createTextFieldHBox("portTextFieldHBox", "portIconVBox", "portIcon", Globals.getValueString("icon_port_svg"), textFieldRecorderPort);
        // The key row reuses the port row's ids, so it matches the port row's style rules.
        HBox keyTextFieldHBox = createTextFieldHBox("portTextFieldHBox", "portIconVBox", "portIcon", Globals.getValueString("icon_key"), keyTextFieldServer);
        HBox isKenwoodCheckBoxHBox = createCheckBoxHBox("checkBoxHBox", isKenwoodCheckBox);
        VBox mapSourceComboBoxRow = new VBox();
        mapSourceComboBoxRow.setId("comboBoxTileSource");
        mapSourceComboBoxRow.getChildren().addAll(new Label(Globals.getStringString("map_tile_source")), mapSourceComboBox);

        VBox tlsVersionComboBoxRow = new VBox();
        tlsVersionComboBoxRow.setId("comboBoxTileSource");
        tlsVersionComboBoxRow.getChildren().addAll(new Label(Globals.getStringString("tls_version_label")), tlsVersionComboBox);

        // This order sets the on-screen order of the rows, top to bottom.
        textFieldsVBox.getChildren().addAll(serverTextFieldHBox, portTextFieldHBox, keyTextFieldHBox, tlsVersionComboBoxRow, isKenwoodCheckBoxHBox, mapSourceComboBoxRow);

        // Fires only on a user click. Programmatic changes go through setCheckBoxIsKenwood, which
        // hides the row itself.
        isKenwoodCheckBox.onActionProperty().setValue(event -> mapSourceComboBoxRow.setVisible(!isKenwoodCheckBox.isSelected()));

        return textFieldsVBox;
    }

    private HBox createCheckBoxHBox(String hBoxId, CheckBox checkBox) {
        HBox checkBoxHBox = new HBox();
        checkBoxHBox.setId(hBoxId);
        HBox.setHgrow(checkBoxHBox, Priority.ALWAYS);

        checkBoxHBox.getChildren().add(checkBox);

        return checkBoxHBox;

    }

    /**
     * Puts an SVG icon, drawn from the given path data, in its own VBox to the left of the field,
     * and sets the three ids so the stylesheet can reach the row, the icon box and the icon.
     */
    private HBox createTextFieldHBox(String mainHBoxId, String iconVBoxId, String iconSVGid, String iconSVG, TextField textField) {
        HBox textFieldHBox = new HBox();
        textFieldHBox.setId(mainHBoxId);
        HBox.setHgrow(textFieldHBox, Priority.ALWAYS);

        VBox iconVBox = new VBox();
        iconVBox.setId(iconVBoxId);

        SVGPath loginIcon = new SVGPath();
        loginIcon.setId(iconSVGid);
        loginIcon.setContent(iconSVG);

        iconVBox.getChildren().add(loginIcon);
        textFieldHBox.getChildren().addAll(iconVBox, textField);

        return textFieldHBox;

    }

    /**
     * Also assigns attentionLabel, which the controller hides and fills with messages.
     */
    private VBox createBottomView() {
        VBox vBox = new VBox();
        VBox.setVgrow(vBox, Priority.ALWAYS);

        attentionLabel = new Label();
        attentionLabel.setId("attentionLabel");
        HBox attentionHBox = new HBox();
        HBox.setHgrow(attentionHBox, Priority.ALWAYS);
        attentionHBox.setId("attentionHBox");
        attentionHBox.getChildren().add(attentionLabel);

        HBox buttonHBox = new HBox();
        HBox.setHgrow(buttonHBox, Priority.ALWAYS);
        buttonHBox.setId("buttonHBox");
        buttonHBox.getChildren().addAll(saveButton, cancelButton);

        vBox.getChildren().addAll(attentionHBox, buttonHBox);
        return vBox;
    }

    public Button getSaveButton() {
        return saveButton;
    }

    public Button getCancelButton() {
        return cancelButton;
    }

    public Label getAttentionLabel() {
        return attentionLabel;
    }

    public void setCheckBoxIsKenwood(boolean isKenwood) {
        isKenwoodCheckBox.setSelected(isKenwood);
        // The combo box's parent is mapSourceComboBoxRow, so this hides the same row as the
        // checkbox's action handler. That handler does not run on setSelected, so this line keeps
        // the row in step.
        getTileSourcesComboBox().getParent().setVisible(!isKenwood);
    }

    public TextField getTextFieldRecorderPort() {
        return textFieldRecorderPort;
    }

    public void setTextFieldRecorderPort(String text) {
        textFieldRecorderPort.setText(text);
    }


    public TextField getTextFieldRecorderServer() {
        return textFieldRecorderServer;
    }

    public void setTextFieldRecorderServer(String text) {
        textFieldRecorderServer.setText(text);
    }

    public TextField getKeyTextFieldServer() {
        return keyTextFieldServer;
    }
    public void setKeyTextFieldServer(String text) {
        keyTextFieldServer.setText(text);
    }

    public CheckBox getIsKenwoodCheckBox() {
        return isKenwoodCheckBox;
    }

    private void handleTextFields() {
        textFieldRecorderServer.setPromptText(Globals.getStringString("label_enter_server"));
        textFieldRecorderPort.setPromptText(Globals.getStringString("label_enter_port"));
        keyTextFieldServer.setPromptText(Globals.getStringString("label_key"));
    }

    public void setSelectedTileSource(String tileSource) {
        // Linear match by equals. If nothing matches, including when tileSource is null, the
        // current selection is kept.
        for (String item : mapSourceComboBox.getItems()) {
            if (item.equals(tileSource)) {
                mapSourceComboBox.getSelectionModel().select(item);
                break;
            }
        }
    }

    /**
     * Returned as a raw ComboBox, so callers must cast the selected item to String.
     */
    public ComboBox getTileSourcesComboBox() {
        return mapSourceComboBox;
    }

    public void setComboBoxTLSVersion(String selected) {
        // Selection is by value, so the string must equal one of "5.4", "5.5" or "5.6+" to match a
        // listed option.
        tlsVersionComboBox.getSelectionModel().select(selected);
    }

    public String getTLSVersion() {
        return tlsVersionComboBox.getSelectionModel().getSelectedItem();
    }

}
