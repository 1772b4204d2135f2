package com.norvivex.recorder;

import com.norvivex.recorder.gui.controllers.MainWindowController;
import com.norvivex.recorder.gui.controllers.lists.UserListController;
import com.norvivex.recorder.models.EventsManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ListView;
import javafx.scene.control.TabPane;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Test support: the main window connected to the stand-in's recorder through the login window's
 * Connect, switched to the events tab with its default range applied (all four lists loaded).
 */
public final class EventsMode {

    private static final Path SETTINGS = Path.of("Settings.json");
    private static String settingsBefore;

    private EventsMode() {
    }

    public static MainWindowController open() throws Exception {
        settingsBefore = Files.exists(SETTINGS) ? Files.readString(SETTINGS) : null;
        MainWindowController main = StandInServers.connect();
        UserListController list = main.getUserListController();
        Fx.run(() -> ((TabPane) list.lookup(".tab-pane")).getSelectionModel().select(1));
        Fx.run(() -> button(list, Globals.getStringString("apply")).fire());
        Fx.waitFor("the four lists", 30_000, () -> !button(list, Globals.getStringString("apply")).isDisabled()
            && !EventsManager.getLoadedEvents().isEmpty());
        return main;
    }

    /** Closes the windows and puts back the servers and settings files. */
    public static void close() throws Exception {
        Fx.run(() -> new ArrayList<>(Window.getWindows()).forEach(Window::hide));
        Files.deleteIfExists(Path.of("servers.json"));
        if (settingsBefore == null) {
            Files.deleteIfExists(SETTINGS);
        } else {
            Files.writeString(SETTINGS, settingsBefore);
        }
    }

    /** The button (or toggle) with this text under the node. */
    public static ButtonBase button(Parent parent, String text) {
        for (Node node : parent.lookupAll(".button")) {
            if (text.equals(((ButtonBase) node).getText())) {
                return (ButtonBase) node;
            }
        }
        for (Node node : parent.lookupAll(".toggle-button")) {
            if (text.equals(((ButtonBase) node).getText())) {
                return (ButtonBase) node;
            }
        }
        throw new AssertionError("no button " + text);
    }
}
