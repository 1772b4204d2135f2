package com.norvivex.recorder.gui.controllers;

import com.norvivex.recorder.Globals;
import com.norvivex.recorder.data.Server;
import com.norvivex.recorder.gui.commons.BlockLayer;
import com.norvivex.recorder.gui.controllers.eventsdata.TimelineMapPanelController;
import com.norvivex.recorder.gui.controllers.lists.UserListController;
import com.norvivex.recorder.gui.controllers.userdata.UserPanelController;
import com.norvivex.recorder.gui.menu.IMenuController;
import com.norvivex.recorder.gui.menu.MenuController;
import com.norvivex.recorder.gui.multi_download.DownloadWindowController;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.MenuBar;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;

/**
 * Root of the main window. It loads Main.fxml into itself and is a StackPane so a BlockLayer can
 * be stacked over the content.
 */
public class MainWindowController extends StackPane implements Initializable
{
    private static final String LAYOUT_RECORDER_FXML_PATH = "/layout/Main.fxml";

    private static final Logger LOGGER = Logger.getLogger(MainWindowController.class.getName());


    private final UserListController userListController;
    private final TimelineMapPanelController timelineMapPanelController;

    private UserPanelController userPanelController;

    @FXML
    private BorderPane contentPane;

    private final MenuController menuController;

    /**
      * block the window, to prevent user actions during some background processes
      */
    private BlockLayer blockLayer;

    private DownloadWindowController downloadWindow;

    public static Logger getLOGGER() {
        return LOGGER;
    }


    public MainWindowController(Server server, Runnable closeRequestHandler)
    {
        // Keeps the panel width in the global settings. The other constructor takes any
        // WidthStore.
        this(server, closeRequestHandler, LeftPanelDivider.settingsStore(Globals.SETTINGS_MANAGER));
    }

    public MainWindowController(Server server, Runnable closeRequestHandler, LeftPanelDivider.WidthStore leftPanelWidth)
    {
        FXMLLoader fxmlLoader = new FXMLLoader(MainWindowController.class.getResource(LAYOUT_RECORDER_FXML_PATH));
        // Main.fxml must declare this class as its root. contentPane is injected during load(), so
        // the load must come before any use of it below.
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);

        try
        {
            fxmlLoader.load();
        }
        catch (IOException e)
        {
            LOGGER.info(Globals.getStringString("logger_message_cannot_find_fxml"));
            // A layout that cannot be loaded aborts construction with an unchecked exception.
            throw new RuntimeException(e);
        }

        userListController = new UserListController(server, closeRequestHandler);

        userPanelController = new UserPanelController();
        timelineMapPanelController = new TimelineMapPanelController(server);
        userListController.setId(Globals.getValueString("id_user_list"));
        userPanelController.setId(Globals.getValueString("id_user_data"));
        timelineMapPanelController.getTimelinePanelController().setId(Globals.getValueString("id_timeline_data"));

        menuController = new MenuController();
        MenuBar menuBar = menuController.geMenuBar();

        menuController.addMenuItem(null, IMenuController.Category.File, Globals.getStringString("menu_open_temp_folder"),
                // Off the JavaFX thread: on Linux, AWT opens the folder through GTK and waits for the
                // GTK lock that the JavaFX thread holds.
                e -> new Thread(() -> openTempFolder(e)).start())
        ;

        menuController.addMenuItem(TimelineMapPanelController.class.getName(), IMenuController.Category.Tools, Globals.getStringString("menu_tools_mass_download"), this::doMassDownload)
        ;
        menuController.addMenuItem(null, IMenuController.Category.File, null, null)
        ;
        menuController.addMenuItem(null, IMenuController.Category.File, Globals.getStringString("menu_tools_mass_download"), this::mass_download)
        ;

        //region building content

        //the user-list divider
        new LeftPanelDivider(contentPane, userListController, leftPanelWidth);

        contentPane.setCenter(userPanelController);
        contentPane.setTop(menuBar);
        //endregion
    }

    private void mass_download(Object o) {
        // The download window is created on first use and then reused.
        if ((downloadWindow == null))  {
            this.downloadWindow = new DownloadWindowController();

        }

        downloadWindow.showWindow();
    }

    public void openTempFolder(Object e) {

        Desktop desktop = Desktop.getDesktop();
        File dirToOpen = null;
        try {
            // Opens the JVM temp directory in the desktop's file browser. Failures are only
            // printed.
            String userFolder = System.getProperty("java.io.tmpdir");
            dirToOpen = new File(userFolder);
            desktop.open(dirToOpen);
        } catch (IllegalArgumentException iae) {
            iae.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        }

    }

    private void doMassDownload(Object o){
    }


    public MenuController getMenuController()
    {
        return menuController;
    }

    /**
     * display a blocking layer in the windows top level StackPane;
     *
     * to remove the layer use {@link MainWindowController#unblock()}
     */
    public BlockLayer block (String text) {
        return block(text, null, false);
    }

    /**
     * display a blocking layer in the windows top level StackPane;
     *
     * to remove the layer use {@link MainWindowController#unblock()}
     */
    public BlockLayer block (String text, Runnable onCancel) {
        return block(text, onCancel, false);
    }

    /**
     * display a blocking layer in the windows top level StackPane;
     *
     * to remove the layer use {@link MainWindowController#unblock()}
     */
    public BlockLayer block (String text, Runnable onCancel,  boolean showTimeEstimation) {
        // Only one layer exists at a time. A second call updates it in place and returns it.
        if (this.blockLayer != null)
        {
            this.blockLayer.updateLayer(text, onCancel, showTimeEstimation);
            return blockLayer;
        }
        // Cancelling removes the layer first and then runs the caller's handler.
        this.blockLayer = new BlockLayer(text, onCancel == null ? null : () -> { unblock(); onCancel.run(); }, showTimeEstimation);

        // Adding is deferred to the FX thread, so block() can be called from background threads.
        // The check skips it if unblock() already ran or the layer is already shown.
        Platform.runLater(() ->
                          {
                              if ((this.blockLayer != null) && (!this.getChildren().contains(this.blockLayer)))
                              {
                                  this.getChildren().add(this.blockLayer);
                                  // The root stays enabled. Blocking is left to the layer on top.
                                  this.setDisabled(false);
                              }
                          });

        return this.blockLayer;
    }


    /**
     * remove a block layer that was added with {@link MainWindowController#block(String)};
     * if no layer is currently displayed, nothing will happen.
     */
    public void unblock () {
        // The field is cleared at once. The queued removal on the FX thread takes away only this layer.
        final BlockLayer layer = this.blockLayer;
        if (layer == null) return;
        this.blockLayer = null;

        Platform.runLater(() -> {
            this.getChildren().remove(layer);
            this.setDisabled(false);
        });
    }


    /**
     * Called by FXMLLoader during load(). Nothing needs setting up here.
     */
    @Override
    public void initialize(URL url, ResourceBundle resourceBundle)
    {
    }



    /**
     * @return control to manipulate the userList of the main windows left panel
     */
    public UserListController getUserListController()
    {
        return userListController;
    }

    /**
     * @return control to manage the main userData panel
     */
    public UserPanelController getUserPanelController()
    {
        return userPanelController;
    }

    /**
     * @param userPanelController new UserPanel
     */
    public void setUserPanelController(UserPanelController userPanelController)
    {
        // Replaces only the field. contentPane's center keeps the old panel.
        this.userPanelController = userPanelController;
    }

    public TimelineMapPanelController getTimelineMapPanelController() {
        return timelineMapPanelController;
    }

    /**
     * @return the content pane of the window
     */
    public BorderPane getContent() {
        return contentPane;
    }
}
