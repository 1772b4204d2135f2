/*
 * Builds a server-picker panel that loads its layout from FXML with itself as both root and
 * controller, shows the servers from a ServerListModel in a ListView, and puts connect, settings,
 * add, edit and remove buttons under it. Add and edit open modal forms whose save handlers check
 * for duplicates, write the list back through writeServerToJSON and then refresh the view; remove
 * does the same without a form. Connecting passes the selected server to a caller-supplied
 * consumer and sets a flag that blocks further double-click connects until an AUTHENTICATION_ERROR
 * event arrives on the shared event bus or the pane becomes enabled again.
 */
package com.norvivex.recorder.gui.controllers.lists;

import com.google.common.eventbus.Subscribe;
import com.norvivex.recorder.Globals;
import com.norvivex.recorder.data.Server;
import com.norvivex.recorder.gui.ButtonFactory;
import com.norvivex.recorder.gui.ServerForm.ServerFormController;
import com.norvivex.recorder.gui.controllers.lists.cells.ServerListCell;
import com.norvivex.recorder.gui.events.EventType;
import com.norvivex.recorder.gui.settings.SettingsFormController;
import com.norvivex.recorder.models.ServerListEdit;
import com.norvivex.recorder.models.ServerListModel;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class ServerListController extends BorderPane implements Initializable {
    private static final String LAYOUT_SERVER_LIST_FXML_PATH = "/layout/ServerList.fxml";
    private static final Logger LOGGER = Logger.getLogger(ServerListController.class.getName());
    /**
     * Index 0 puts the list view before any child the FXML already placed in the bottom VBox, so
     * the list sits above the buttons row.
     */
    private static final int LIST_VIEW_POSITION = 0;
    private final ServerListModel serverListModel = new ServerListModel();
    private final ListView<Server> serverListView = new ListView<>();
    // Guards against starting a second connection by double click while one is in progress
    private AtomicBoolean isServerWindowActivated = new AtomicBoolean(false);
    @FXML
    private Label serverListLabel;
    @FXML
    private VBox serverListBottomVBox;
    @FXML
    private HBox serverListBottomButtonsHBox;
    /**
     * Receives the selected server on connect; while it is null, connecting does nothing and the
     * guard flag stays clear.
     */
    private Consumer<Server> onServerChoosedHander;
    /**
     * Raw consumer that is called with null after the settings form saves.
     */
    private Consumer onLanguageChangeHandler;

    public ServerListController(){
        Globals.WINDOW_MANAGER.getEventBus().register(this);

        final FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(LAYOUT_SERVER_LIST_FXML_PATH));
        // Because this object is the root, the FXML must declare an fx:root of a
        // BorderPane-compatible type rather than create its own root node.
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        try {
            fxmlLoader.load();
        } catch (IOException e) {
            LOGGER.severe("FXML error");
            throw new RuntimeException(e);
        }
    }

    public void setOnServerChosenHandler(Consumer<Server> onServerChosenHandler) {
        this.onServerChoosedHander = onServerChosenHandler;
    }

    public void setOnLanguageChangeHandler(Consumer onLanguageChangeHandler) {
        this.onLanguageChangeHandler = onLanguageChangeHandler;
    }

    /**
     * Called by the Guava EventBus for every posted EventType; only AUTHENTICATION_ERROR clears
     * the guard, so after a failed login a double click can start a new connect.
     */
    @Subscribe
    public void onReceiveEvent(EventType event){
        if (event.equals(EventType.AUTHENTICATION_ERROR)){
            isServerWindowActivated.set(false);
        }
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Each button gets its label from the localized strings in Globals; the second argument is
        // the same for all five.
        Button addButton = new ButtonFactory().createFloatButton(Globals.getStringString("button_add_server"),
                "addServerButton");
        Button removeButton = new ButtonFactory().createFloatButton(Globals.getStringString("button_remove_server"),
                "addServerButton");
        Button editButton = new ButtonFactory().createFloatButton(Globals.getStringString("button_edit_server"),
                "addServerButton");
        Button connectButton = new ButtonFactory().createFloatButton(Globals.getStringString("button_connect_server"),
                "addServerButton");
        Button settingsButton = new ButtonFactory().createFloatButton(Globals.getStringString("button_settings"),
                "addServerButton");

        serverListLabel.setText(Globals.getStringString("login_servers"));

        connectButton.setOnAction((ActionEvent event) -> connectToSelectedServer());
        settingsButton.setOnAction((ActionEvent event) -> openSettings());
        addButton.setOnAction((ActionEvent event) -> addServer());
        editButton.setOnAction((ActionEvent event) -> editSelectedServer());
        removeButton.setOnAction((ActionEvent event) -> removeSelectedServer());

        VBox.setVgrow(serverListView, Priority.ALWAYS);
        serverListBottomVBox.getChildren().add(LIST_VIEW_POSITION, serverListView);
        serverListBottomButtonsHBox.getChildren().addAll(connectButton, settingsButton, addButton, editButton, removeButton);
        serverListView.setId(Globals.getValueString("id_server_list_view"));
        serverListView.setCellFactory((ListView<Server> list) -> new ServerListCell());
        // FXCollections.observableList wraps the list it is given rather than copying it, so the
        // view shows the model's list as returned at this point.
        serverListView.setItems(FXCollections.observableList(serverListModel.getServerList()));

        // Nothing is selected at start-up, so the selection-dependent buttons begin disabled.
        connectButton.setDisable(true);
        removeButton.setDisable(true);
        editButton.setDisable(true);

        serverListView.getSelectionModel().getSelectedItems().addListener((ListChangeListener<? super Server>) (c) -> {
            // Despite its name this is true when the selection is empty, so connect, remove and
            // edit are disabled exactly when no server is selected.
            boolean serverIsSelected = c.getList().size() == 0;
            connectButton.setDisable(serverIsSelected);
            removeButton.setDisable(serverIsSelected);
            editButton.setDisable(serverIsSelected);
        });

        serverListView.setOnMouseClicked((MouseEvent event) -> {
            // Only a double click with the guard clear connects; the connect button, by contrast,
            // calls the same method without checking the guard.
            if (event.getClickCount() == 2 && !isServerWindowActivated.get()){
                connectToSelectedServer();
            }
        });

        // Whenever the pane goes from disabled to enabled the guard is cleared, so re-enabling the
        // panel always allows a new double-click connect.
        this.disabledProperty().addListener((observable, wasDisabled, isDisabled) -> {
           if (!isDisabled){
               isServerWindowActivated.set(false);
           }
        });
    }

    /**
     * The guard is set before the handler runs so double clicks during the handler are ignored;
     * anything thrown clears the guard again and is only logged.
     */
    private void connectToSelectedServer(){
        try {
            Server selectedItem = serverListView.getSelectionModel().getSelectedItem();
            if (onServerChoosedHander != null && selectedItem != null){
                isServerWindowActivated.set(true);
                onServerChoosedHander.accept(selectedItem);
            }
        } catch (Throwable ex){
            isServerWindowActivated.set(false);
            LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
        }
    }

    private void editSelectedServer(){
        try {
            Server server = serverListView.getSelectionModel().getSelectedItem();
            // Index and server are captured when the form opens; the save handler later uses both
            // to locate the entry, even if the selection has changed since.
            int selectedIndex = serverListView.getSelectionModel().getSelectedIndex();
            ServerFormController serverFormController = new ServerFormController();
            serverFormController.setServer(server);
            Stage editServerStage = createServerEditStage(serverFormController);
            editServerStage.getIcons().add(Globals.MAIN_ICON);
            serverFormController.getSaveButton().setOnMouseClicked((MouseEvent event) -> {
                // A null result means the form rejected the input, so the window stays open for
                // correction.
                Server newServerValue = serverFormController.getServerOrShowError();
                if (newServerValue == null){
                    return;
                } else {
                    List<Server> serverList = serverListModel.getServerList();
                    // replace reports DUPLICATE, NOT_FOUND or another result; the file is written
                    // only for the other case, since the || short-circuits on NOT_FOUND and
                    // DUPLICATE is handled first.
                    ServerListEdit.Result result = ServerListEdit.replace(serverList, selectedIndex, server, newServerValue);
                    if (result == ServerListEdit.Result.DUPLICATE){
                        serverFormController.attentionLabelMessage(Globals.getValueString("attention_message_key_server_exist"));
                    } else if(result == ServerListEdit.Result.NOT_FOUND || !serverListModel.writeServerToJSON(serverList)){
                        serverFormController.attentionLabelMessage(Globals.getValueString("attention_message_key_save_error"));
                    } else {
                        // A fresh wrapper around the edited list replaces the items so the view
                        // shows the new value; the stage closes only after the save succeeded.
                        serverListView.setItems(FXCollections.observableList(serverList));
                        editServerStage.close();
                    }
                }
            });
            editServerStage.show();
        } catch (Throwable ex) {
           LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
        }
    }

    private void removeSelectedServer(){
        // Reads the selected server and index and passes both to ServerListEdit.remove.
        Server server = serverListView.getSelectionModel().getSelectedItem();
        int selectedIndex = serverListView.getSelectionModel().getSelectedIndex();
        List<Server> serverList = serverListModel.getServerList();
        // Keep the entry in the view if it was removed from the stored list but could not be saved
        if (ServerListEdit.remove(serverList, selectedIndex, server) != -1 && !serverListModel.writeServerToJSON(serverList))
            return;
        serverListView.getItems().remove(server);
    }

    private void addServer(){
        try {
            ServerFormController serverFormController = new ServerFormController();
            Stage addServerStage = createServerEditStage(serverFormController);
            addServerStage.getIcons().add(Globals.MAIN_ICON);
            Button saveButton = serverFormController.getSaveButton();
            saveButton.setOnMouseClicked((MouseEvent event) -> {
                Server server = serverFormController.getServerOrShowError();
                if (server == null){
                    return;
                } else if (serverListModel.findIndexServer(serverListModel.getServerList(), server) == -1) {
                    List<Server> readServerList = serverListModel.getServerList();
                    readServerList.add(server);
                    if(serverListModel.writeServerToJSON(readServerList)){
                        serverListView.setItems(FXCollections.observableList(serverListModel.getServerList()));
                        addServerStage.close();
                    } else {
                        serverFormController.attentionLabelMessage(Globals.getValueString("attention_message_key_save_error"));
                    }
                } else {
                    serverFormController.attentionLabelMessage(Globals.getValueString("attention_message_key_server_exist"));
                }
            });
            addServerStage.show();
        } catch (Throwable ex) {
            LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
        }
    }

    /**
     * Opens the settings form in a modal window; its save click stores the settings and then
     * notifies the language handler, without closing the window itself.
     */
    private void openSettings(){
        try {
            SettingsFormController settingsFormController = new SettingsFormController();
            Stage stage = new Stage();
            stage.getIcons().add(Globals.MAIN_ICON);
            stage.setTitle(Globals.APP_NAME);
            stage.setResizable(false);
            stage.setScene(new Scene(settingsFormController.getSettingsFormView()));
            stage.getScene().getStylesheets().add("style/color.css");
            stage.sizeToScene();
            stage.initModality(Modality.APPLICATION_MODAL);
            settingsFormController.getSaveButton().setOnMouseClicked(event -> {
                settingsFormController.save();
                onLanguageChangeHandler.accept(null);
            });
            stage.getIcons().add(Globals.MAIN_ICON);
            stage.show();
        } catch (Throwable ex) {
            LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
        }
    }

    /**
     * Shared by add and edit; initModality is called before the stage is shown, as JavaFX rejects
     * it afterwards, making the form block input to every other application window.
     */
    private Stage createServerEditStage(ServerFormController serverFormController){
        Stage createServerStage = new Stage();
        createServerStage.getIcons().add(Globals.MAIN_ICON);
        createServerStage.setTitle(Globals.APP_NAME);
        createServerStage.setResizable(false);
        createServerStage.setScene(new Scene(serverFormController.getServerFormView()));
        createServerStage.getScene().getStylesheets().add("style/color.css");
        createServerStage.sizeToScene();
        createServerStage.initModality(Modality.APPLICATION_MODAL);
        return createServerStage;
    }
}
