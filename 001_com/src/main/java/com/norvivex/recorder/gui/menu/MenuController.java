/*
 * Builds the application menu bar and keeps its app-mode check items and mode-bound entries in
 * step with the current view. The bar is built once, on the first call to geMenuBar, and
 * addMenuItem needs that bar to exist already because it adds items to the menus made there. Items
 * registered with a mode go into menuItemForMode. On each switchAppMode call, those items are
 * shown only when their mode matches the requested mode, and any menu left with no visible items
 * is hidden.
 */
package com.norvivex.recorder.gui.menu;

import com.norvivex.recorder.Globals;
import com.norvivex.recorder.gui.controllers.eventsdata.TimelinePanelController;
import com.norvivex.recorder.gui.controllers.userdata.UserPanelController;
import com.norvivex.recorder.gui.events.EventType;
import com.norvivex.recorder.gui.settings.SettingsFormController;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.scene.Scene;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.input.MouseEvent;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class MenuController implements com.norvivex.recorder.gui.menu.IMenuController
{
    /**
     * Maps each mode-bound item to the mode string that makes it visible; items added with a null
     * mode are never entered here, so switchAppMode never hides them.
     */
    private final Map<MenuItem, String> menuItemForMode = new HashMap<>();
    private final String appMode = "";

    private MenuBar menuBar;
    private Menu menuFile;
    private Menu menuTools;
    private Menu menuAbout;

    private CheckMenuItem itemModeUserTab;
    private CheckMenuItem itemModeTimeline;

    private void init()
    {
        menuBar = new MenuBar();

        menuFile = new Menu(Globals.getStringString("menu_file"));
        menuTools = new Menu(Globals.getStringString("menu_tools"));
        menuAbout = new Menu(Globals.getStringString("menu_about"));

        Menu menuAppMode = new Menu(Globals.getStringString("app_mode"));
        itemModeUserTab = new CheckMenuItem(Globals.getStringString("tab_by_users"));
        itemModeUserTab.setOnAction(e -> modeChange(false));

        itemModeTimeline = new CheckMenuItem(Globals.getStringString("tab_by_events"));
        itemModeTimeline.setOnAction(e -> modeChange(true));

        menuAppMode.getItems().addAll(itemModeUserTab, itemModeTimeline);


        MenuItem itemPlayExported = new MenuItem(Globals.getStringString("play_exported_track"));
        // Switches to the events view before starting playback, because the player belongs to the
        // timeline panel.
        itemPlayExported.setOnAction(e -> {
            modeChange(true);
            Globals.WINDOW_MANAGER.getMainWindowController().getTimelineMapPanelController().getTimelinePanelController().
                    getAudioPlayerRow().playExported(null);
        });

        MenuItem itemSettings = new MenuItem(Globals.getStringString("settings_menu_item"));
        itemSettings.setOnAction(e -> openSettings());

        MenuItem itemExit = new MenuItem(Globals.getStringString("menu_file_exit"));
        itemExit.setOnAction(e -> {
            // The callback ignores both the result and the exception, so the process exits whether
            // or not token removal succeeds.
            Globals.CONNECTION_MANAGER.removeAuthToken((r, ex) -> Runtime.getRuntime().exit(0));
        });

        MenuItem itemLogout = new MenuItem(Globals.getStringString("menu_file_logout"));
        itemLogout.setOnAction(e -> {
                // LOGOUT goes out on the event bus before the login view is restored, so listeners
                // react while the main window's controllers still exist.
                Globals.WINDOW_MANAGER.getEventBus().post(EventType.LOGOUT);
                Globals.WINDOW_MANAGER.backToLoginView();
        });

        menuFile.getItems().addAll(itemPlayExported,
                new SeparatorMenuItem(),
                itemSettings,
                new SeparatorMenuItem(),
                itemLogout,
                itemExit
        );

        CheckMenuItem menuTimeline = new CheckMenuItem(Globals.getStringString("tab_by_users"));
        menuTimeline.setSelected(false);
        CheckMenuItem menuCallsList = new CheckMenuItem(Globals.getStringString("tab_by_users"));
        menuTimeline.setSelected(false);

        menuBar.getMenus().addAll(menuFile, menuTools, menuAppMode, menuAbout);

        // Platform.runLater defers the first mode switch until the current FX task finishes, so
        // items added by addMenuItem in that same task are already mapped when visibility is first
        // applied.
        Platform.runLater(() -> switchAppMode(UserPanelController.class.getName()));
    }

    private void openSettings()
    {
        try {
            SettingsFormController settingsFormController = new SettingsFormController();

            Stage stage = new Stage();
            stage.getIcons().add(Globals.MAIN_ICON);
            stage.setTitle(Globals.APP_NAME);
            stage.setResizable(false);
            stage.setScene(new Scene(settingsFormController.getSettingsFormView()));
            stage.getScene().getStylesheets().add("style/color.css");
            stage.sizeToScene();
            // initModality must be called before show, and APPLICATION_MODAL blocks input to the
            // app's other windows while the settings window is open.
            stage.initModality(Modality.APPLICATION_MODAL);


            settingsFormController.getSaveButton().setOnMouseClicked(new EventHandler<MouseEvent>() {
                @Override
                public void handle(MouseEvent event)
                {
                    // Saving always ends the session: settings are written, LOGOUT is posted and
                    // the login view returns.
                    settingsFormController.save();
                    Globals.WINDOW_MANAGER.getEventBus().post(EventType.LOGOUT);
                    Globals.WINDOW_MANAGER.backToLoginView();
                }
            });

            stage.getIcons().add(Globals.MAIN_ICON);

            stage.show();

        } catch (Throwable ex) {
            // Any failure while building the window is only printed, and the settings window is
            // then not shown.
            ex.printStackTrace();
        }
    }

    /**
     * Forces the two mode items into an exclusive pair. A CheckMenuItem toggles itself on click,
     * so clicking the already-selected item would otherwise leave neither item checked.
     */
    private void modeChange(boolean selectByEventsTab)
    {
        if (!selectByEventsTab) {
            itemModeTimeline.setSelected(false);
            itemModeUserTab.setSelected(true);
            Globals.WINDOW_MANAGER.getMainWindowController().getUserListController().modeSwitch("InfoByUsers");
        } else {
            itemModeUserTab.setSelected(false);
            itemModeTimeline.setSelected(true);
            Globals.WINDOW_MANAGER.getMainWindowController().getUserListController().modeSwitch("InfoByEvents");
        }
    }

    @Override
    public MenuBar geMenuBar()
    {
        // Lazy build: the first call creates the menus, and every later call returns the same bar.
        if (menuBar == null) {
            init();
        }

        return menuBar;
    }

    @Override
    public MenuItem addMenuItem(String appMode, Category category, String title, Consumer<Object> action)
    {
        MenuItem mi;

        if (title != null) {
            mi = new MenuItem(title);
        } else {
            mi = new SeparatorMenuItem();
        }

        mi.setOnAction(e -> action.accept(e));

        if (appMode != null) {
            menuItemForMode.put(mi, appMode);
        }

        switch (category) {
            case File: {
                menuFile.getItems().add(0, mi);
                break;
            }
            case Tools: {
                menuTools.getItems().add(0, mi);
                break;
            }
            case About: {
                menuAbout.getItems().add(mi);
                break;
            }
        }

        return mi;
    }

    @Override
    public void switchAppMode(String appMode)
    {
        for (Map.Entry<MenuItem, String> entry : menuItemForMode.entrySet()) {
            // Exact string match: after switchAppMode(UserPanelController's class name), an item
            // registered under TimelinePanelController's class name is hidden.
            entry.getKey().setVisible(entry.getValue().equals(appMode));
        }

        // Only the timeline controller's class name checks the events item; any other string,
        // including null, checks the user-tab item.
        boolean isTimeline = TimelinePanelController.class.getName().equals(appMode);
        itemModeTimeline.setSelected(isTimeline);
        itemModeUserTab.setSelected(!isTimeline);

        checkMenuItem(menuFile);
        checkMenuItem(menuTools);
        checkMenuItem(menuAbout);
    }

    private void checkMenuItem(Menu menuItem)
    {
        // Starts false, so a menu with no items, or with all items hidden, is itself hidden; a
        // visible separator alone still keeps it shown.
        boolean toShow = false;

        for (MenuItem item : menuItem.getItems()) {
            toShow |= item.isVisible();
        }

        menuItem.setVisible(toShow);
    }
}
