/*
 * Drives the application's window flow: the login view on the primary stage, a server login chain,
 * then a main window, plus a registry of secondary windows. Choosing a server disables the login
 * view. A Kenwood server then gets a record-list window at once. Any other server runs three
 * asynchronous requests in order (own servers, gate auth token, server version), and each callback
 * hops to the JavaFX thread through connectStep before the next request starts. Every failure
 * branch re-enables the login view. Opening a main window writes Globals.SERVER and
 * Globals.CONNECTION_MANAGER, which MainStage and the logout path read.
 */
package com.norvivex.recorder.gui;

import com.gluonhq.impl.maps.ImageRetriever;
import com.google.common.eventbus.EventBus;
import com.norvivex.recorder.Globals;
import com.norvivex.recorder.data.Server;
import com.norvivex.recorder.data.User;
import com.norvivex.recorder.dc.NorvivexWindow;
import com.norvivex.recorder.dc.WindowController;
import com.norvivex.recorder.gui.controllers.MainWindowController;
import com.norvivex.recorder.gui.controllers.eventsdata.TimelineMapPanelController;
import com.norvivex.recorder.gui.controllers.eventsdata.TimelinePanelController;
import com.norvivex.recorder.gui.controllers.lists.UserListController;
import com.norvivex.recorder.gui.controllers.userdata.UserPanelController;
import com.norvivex.recorder.gui.controllers.userdata.tabs.AudioPlayerRow;
import com.norvivex.recorder.gui.controllers.userdata.tabs.EncryptionProviderImpl;
import com.norvivex.recorder.gui.events.EventType;
import com.norvivex.recorder.kenwood_server.RecordPlayerRow;
import com.norvivex.recorder.kenwood_server.controller.RecordListController;
import com.norvivex.recorder.kenwood_server.network.RecordConnectionManager;
import com.norvivex.recorder.kenwood_server.network.RecordConnectionManagerImpl;
import com.norvivex.recorder.kenwood_server.service.RecordService;
import com.norvivex.recorder.kenwood_server.service.RecordServiceImp;
import com.norvivex.recorder.network.ConnectionManager;
import com.norvivex.recorder.network.ConnectionManagerImpl;
import com.norvivex.recorder.network.execution.NoAuthException;
import com.norvivex.recorder.utils.ServerEntryText;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.scene.Scene;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.apache.commons.codec.digest.DigestUtils;
import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONObject;

import norvivex.modules.multimedia.encryption.EncryptedVoice;

public class WindowManager {

    private static final Logger LOGGER = Logger.getLogger(WindowManager.class.getName());

    /**
     * Controllers whose secondary windows are open; show adds one and closeWindow removes it, and
     * show ignores a controller already listed.
     */
    private final List<WindowController> controllers = new ArrayList<>();

    /**
     * Primary stage passed to start; it hosts every login view and is only closed, never replaced,
     * when a main window opens.
     */
    private Stage stage;
    /**
     * Replaced with a fresh MainStage each time a main window opens, and closed by
     * backToLoginView.
     */
    private MainStage mainStage;

    private MainWindowController mainWindowController;
    private RecordListController recordListController;
    /**
     * Receives AUTHENTICATION_ERROR when the own-servers request fails with NoAuthException.
     */
    private EventBus eventBus = new EventBus("windowManager");

    /**
     * Most recent login view; showLoginView replaces it, so the connect callbacks enable or
     * disable the one currently shown.
     */
    private LoginView loginView;

    public void start(Stage stage) {
        this.stage = stage;
        EncryptedVoice.init();
        showLoginView();
    }

    /**
     * Builds a new login view on each call and wires server choice to onServerChange and a
     * language change back into this method.
     */
    private void showLoginView() {
        LOGGER.info("Showing login view.");
        loginView = new LoginView();
        loginView.setOnServerChosenHandler(this::onServerChange);
        loginView.setOnLanguageChange(this::reloadLoginView);
        stage.setTitle(Globals.APP_NAME);
        stage.getIcons().add(Globals.MAIN_ICON);
        stage.setScene(new Scene(loginView));
        stage.getScene().getStylesheets().add("style/color.css");
        stage.sizeToScene();
        // Closing the login window ends the process with status 0; the stage.close calls in the
        // main-window paths are programmatic and do not fire this handler.
        stage.setOnCloseRequest(event -> System.exit(0));
        stage.show();
    }

    /**
     * The argument is ignored and the whole login view is rebuilt on the same stage.
     */
    private void reloadLoginView(Object o) {
        showLoginView();
    }

    private void onServerChange(Server server) {
        // Blocks a second choice while requests are in flight; each failure branch below, and
        // connectStep on an unexpected exception, re-enables it.
        loginView.setDisable(true);

        if (server.isKenwood()) {
            showKenwoodMainWindow(server);
        } else {
            String tileSource = server.getTileSource();
            if ("local".equals(tileSource)) {
                tileSource = "http://" + server.getGateHost() + "/osm/";
            }
            ImageRetriever.setHost(tileSource);

            // This manager only lists the servers the key may use; getAuthToken creates the one
            // kept in Globals.
            ConnectionManager connectionManager = new ConnectionManagerImpl(server);
            connectionManager.getOwnServers((jsonString, exception) ->
                    connectStep(() -> {
                        if (exception instanceof NoAuthException) {
                            LOGGER.severe(exception.getMessage());
                            String description = Globals.getNotificationString("error_no_auth");
                            Globals.NOTIFICATION_MANAGER.error(description);
                            this.eventBus.post(EventType.AUTHENTICATION_ERROR);
                        } else if (exception != null) {
                            LOGGER.severe(exception.getMessage());
                            Globals.NOTIFICATION_MANAGER.error(
                                    Globals.getNotificationString("unable_operation"), exception.getMessage()
                            );
                        } else {
                            // A reply without a servers array throws here and is reported by
                            // connectStep.
                            JSONObject jsonObject = new JSONObject(jsonString);
                            final JSONArray dataServers = jsonObject.getJSONArray("servers");

                            ImageRetriever.MAPBOX_AT = "YOUR_MAPBOX_ACCESS_TOKEN";

                            for (int i = 0; i < dataServers.length(); i++) {
                                JSONObject dataServer = dataServers.getJSONObject(i);
                                // Servers are matched by port alone, and the first match ends the
                                // search through the return below.
                                if (dataServer.getInt("port") == server.getPort()) {
                                    try {
                                        server.setServerId(dataServer.getInt("id"));
                                        JSONObject dataUser = dataServer.getJSONObject("user");
                                        server.setUserLogin(dataUser.getString("login"));
                                        server.setUserId(dataUser.getInt("id"));
                                        // With TLS version "5.4" the password is stored as
                                        // received; otherwise its SHA-1 hex digest is stored.
                                        server.setPassword("5.4".equals(server.getTlsVersion())
                                                ? dataUser.getString("password")
                                                : DigestUtils.sha1Hex(dataUser.getString("password")));

                                        // On success the view stays disabled, since the return
                                        // below skips the re-enable at the end of the callback and
                                        // the next step takes over.
                                        getAuthToken(server);
                                    } catch (Exception ex) {
                                        LOGGER.severe(String.format(
                                                "Unable to get serverId or userId of server %s:%d. %s",
                                                server.getHost(), server.getPort(), ex.getMessage()));
                                        Globals.NOTIFICATION_MANAGER.error(
                                                Globals.getNotificationString("unable_get_ids"),
                                                ServerEntryText.withoutCredentials(dataServer));
                                        this.loginView.setDisable(false);
                                    }
                                    return;
                                }
                            }
                            // Reached only when no entry has the chosen port; the entry count
                            // tells how many servers the key covers.
                            LOGGER.severe(String.format(
                                    "Not permission to server %s:%d. The recorder key is valid for %d servers, none of them has this port.",
                                    server.getHost(), server.getPort(), dataServers.length()));
                            Globals.NOTIFICATION_MANAGER.error(
                                    Globals.getNotificationString("not_access_to_server") + server.getPort()
                            );
                        }
                        loginView.setDisable(false);
                    })
            );
        }
    }

    /**
     * Runs an async callback's body on the JavaFX thread, since it touches the UI. A
     * RuntimeException, such as a JSON key error or a NumberFormatException from the version
     * check, re-enables the login view and is shown with its message, or with its toString when
     * the message is null.
     */
    private void connectStep(Runnable step) {
        Platform.runLater(() -> {
            try {
                step.run();
            } catch (RuntimeException e) {
                loginView.setDisable(false);

                LOGGER.log(Level.SEVERE, "A step of the connect failed unexpectedly.", e);
                Globals.NOTIFICATION_MANAGER.error(
                        Globals.getNotificationString("unable_operation"),
                        e.getMessage() != null ? e.getMessage() : e.toString()
                );
            }
        });
    }

    /**
     * Second step: installs a global connection manager for the server, which MainStage's close
     * handler and backToLoginView later use, then asks the gate for a token.
     */
    private void getAuthToken(Server server) {
        EncryptionProviderImpl.getInstance();
        Globals.CONNECTION_MANAGER = new ConnectionManagerImpl(server);
        Globals.CONNECTION_MANAGER.getGateAuthToken((jsonString, exception) -> {
            connectStep(() -> {
                if (exception instanceof NoAuthException) {
                    LOGGER.severe(exception.getMessage());
                    String description = Globals.getNotificationString("error_no_auth_on_gate");
                    Globals.NOTIFICATION_MANAGER.error(description);
                    loginView.setDisable(false);
                } else if (exception != null) {
                    LOGGER.severe(exception.getMessage());
                    Globals.NOTIFICATION_MANAGER.error(
                            Globals.getNotificationString("unable_operation"), exception.getMessage()
                    );
                    loginView.setDisable(false);
                } else {
                    JSONObject jsonObject = new JSONObject(jsonString);
                    // The token is stored with the Bearer scheme prefix, so it is ready to use as
                    // an Authorization header value.
                    String gateAuthToken = "Bearer " + jsonObject.getString("token");
                    server.setGateAuthToken(gateAuthToken);

                    checkServerVersionAndShowMainWindow(server);
                }
            });
        });
    }

    /**
     * Third step: the main window opens only when the version request succeeds and the reported
     * version is at least the configured minimum.
     */
    private void checkServerVersionAndShowMainWindow(final Server server) {
        Globals.CONNECTION_MANAGER.getVersion((jsonString, exception) -> {
            connectStep(() -> {
                if (exception instanceof NoAuthException) {
                    String description = Globals.getNotificationString("error_no_auth");
                    Globals.NOTIFICATION_MANAGER.error(description);
                    loginView.setDisable(false);
                } else if (exception != null) {
                    LOGGER.severe(exception.getMessage());
                    Globals.NOTIFICATION_MANAGER.error(
                            Globals.getNotificationString("unable_operation"), exception.getMessage()
                    );
                    loginView.setDisable(false);
                } else if (!serverVersionIsValid(jsonString)) {
                    String text = Globals.getNotificationString("server_version_invalid");
                    Globals.NOTIFICATION_MANAGER.error(text);
                    loginView.setDisable(false);
                } else {
                    showMainWindow(server, Globals.CONNECTION_MANAGER);
                }
            });
        });
    }

    /**
     * Null or empty input is invalid. A missing "version" key throws, which connectStep reports.
     * The dot-separated parts are compared as numbers, so "1.10" is newer than "1.9".
     */
    private boolean serverVersionIsValid(String jsonString) {
        if (jsonString == null || jsonString.isEmpty()) {
            return false;
        }
        final JSONObject jsonObject = new JSONObject(jsonString);
        final String serverVersion = jsonObject.getString("version");
        final String minServerVersion = Globals.getValueString("min_server_version");

        if (serverVersion == null || serverVersion.isEmpty()) {
            return false;
        }
        // Missing trailing parts count as zero: server "2.1" against minimum "2.1.0" compares 2=2,
        // 1=1, 0=0 and is valid, while against "2.1.3" the last step 0 < 3 returns false. A
        // non-numeric part throws NumberFormatException.
        final String[] server = serverVersion.split("\\.");
        final String[] min = minServerVersion.split("\\.");
        for (int i = 0; i < Math.max(server.length, min.length); i++) {
            final int part = i < server.length ? Integer.parseInt(server[i]) : 0;
            final int minPart = i < min.length ? Integer.parseInt(min[i]) : 0;
            if (part != minPart) {
                return part > minPart;
            }
        }
        return true;
    }

    /**
     * Kenwood servers skip the login chain: no auth token and no version check, and this path does
     * not set the global connection manager; the record list gets its own connection manager and
     * service.
     */
    private void showKenwoodMainWindow(Server server) {
        LOGGER.info("Showing main window view for Kenwood records.");

        // Globals.SERVER must be set before new MainStage, whose constructor reads it to choose
        // the Kenwood or normal minimum width.
        Globals.SERVER = server;
        stage.close();
        mainStage = new MainStage();
        mainStage.getIcons().add(Globals.MAIN_ICON);
        RecordConnectionManager connectionManager = new RecordConnectionManagerImpl(server);
        RecordService service = new RecordServiceImp(server, connectionManager);
        AudioPlayerRow audioPlayerRow = new RecordPlayerRow(service);
        // The back callback leads to backToLoginView, which closes this stage and shows the login
        // view again.
        recordListController = new RecordListController(service, audioPlayerRow, () -> backToLoginView());
        mainStage.setParent(recordListController.getView());
        mainStage.getScene().getStylesheets().addAll("style/UserTab.css", "style/UserData.css");
        mainStage.show();
    }

    public void showMainWindow(Server server, ConnectionManager connectionManager) {
        LOGGER.info("Showing main window view.");

        // Both globals are set before the MainStage constructor reads Globals.SERVER; when called
        // from the version check, the connection manager is the one getAuthToken already stored.
        Globals.SERVER = server;
        Globals.CONNECTION_MANAGER = connectionManager;
        stage.close();
        mainStage = new MainStage();
        mainStage.getIcons().add(Globals.MAIN_ICON);
        mainWindowController = new MainWindowController(server, () -> backToLoginView());
        mainStage.setParent(mainWindowController);
        UserListController userListController = mainWindowController.getUserListController();
        // Choosing a user in the list opens that user's panel in the center of the main window.
        userListController.setOnUserChosenHandler(user -> showUserPanel(server, user));
        mainStage.show();
    }

    public void backToLoginView() {
        LOGGER.config("Going back to server list.");

        // Deferred to the JavaFX thread. Token removal is asynchronous and only logged, so the
        // login view returns without waiting for it. Decryption keys are cleared before the view
        // switch. A Kenwood window never logged in, so it has no connection manager and no session.
        Platform.runLater(() -> {
            if (Globals.CONNECTION_MANAGER != null)
                Globals.CONNECTION_MANAGER.removeAuthToken((value, exception) -> {
                    LOGGER.info("Session removed.: " + value);
                });
            ((EncryptionProviderImpl) EncryptionProviderImpl.getInstance()).clearDecryptionKeys();
            // mainStage.close is programmatic, so MainStage's exiting close handler does not run
            // and the process stays alive for the login view.
            mainStage.close();
            showLoginView();
        });
    }

    public void showUserPanel(Server server, User user) {
        // A null user creates no new panel; the panel the main window controller already holds is
        // shown again.
        if (user != null){
            LOGGER.info(String.format("Showing user panel for user %s.", user.getName()));
            UserPanelController userPanelController = new UserPanelController(server, user);
            Globals.WINDOW_MANAGER.getMainWindowController().setUserPanelController(userPanelController);
        }
        mainWindowController.getContent().setCenter(Globals.WINDOW_MANAGER.getMainWindowController().getUserPanelController());
        mainWindowController.getMenuController().switchAppMode(UserPanelController.class.getName());
    }

    public void showTimelineMapPanel() {
        LOGGER.info(String.format("Showing timeline panel"));
        // The map panel is taken from the main window controller rather than created here, so
        // repeated visits show the same instance.
        TimelineMapPanelController timelineMapPanelController = Globals.WINDOW_MANAGER.getMainWindowController().getTimelineMapPanelController();
        mainWindowController.getContent().setCenter(timelineMapPanelController);
        mainWindowController.getMenuController().switchAppMode(TimelinePanelController.class.getName());
    }

    @NotNull
    private String buildUrlFromServer(Server server) {
        return String.format("https://%s:%d", server.getRecorderHost(), server.getRecorderPort());
    }

    public MainWindowController getMainWindowController() {
        return mainWindowController;
    }

    public RecordListController getRecordListController() {
        return recordListController;
    }

    public Stage getMainStage() {
        return mainStage;
    }

    /**
     * Shows a secondary window.
     *
     * @param controller the controller that has the secondary window
     */
    public void show(WindowController controller) {
        // A controller already open is ignored, so the window is not brought to the front again.
        if (controllers.contains(controller)) {
            return;
        }
        controllers.add(controller);

        NorvivexWindow window = controller.getWindow();
        // The window's earlier close handler is captured and still runs first inside the wrapper.
        EventHandler<WindowEvent> closeHandler = window.getOnCloseRequest();
        window.setOnCloseRequest(event -> {
            if (closeHandler != null) {
                closeHandler.handle(event);
            }
            // Consuming stops the default close, so the window closes only through closeWindow,
            // after beforeClose runs.
            event.consume();
            closeWindow(controller);
        });

        // Hooks run in order: beforeShow, show, afterShow; toFront and setIconified(false) then
        // raise the window and restore it if minimized.
        controller.beforeShow();
        window.show();
        controller.afterShow();
        window.toFront();
        window.setIconified(false);
    }

    /**
     * Tries to close a secondary window.
     *
     * @param controller the controller that has the secondary window
     */
    public void closeWindow(WindowController controller) {
        // beforeClose runs before the window closes, and the removal lets show open this
        // controller again later.
        controller.beforeClose();
        controllers.remove(controller);
        controller.getWindow().close();
    }

    /**
     * Returns mainStage, the same as getMainStage; the login stage field is not exposed.
     */
    public Stage getStage() {
        return mainStage;
    }

    public EventBus getEventBus() {
        return eventBus;
    }
}
