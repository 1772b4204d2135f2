/*
 * Declares a menu contract: a provider supplies the menu bar, registers titled items with actions
 * per category and app mode name, and switches the active mode.
 */
package com.norvivex.recorder.gui.menu;

import java.util.function.Consumer;

import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;

public interface IMenuController {

    public enum Category {
        File,
        Tools,
        About
    }

    public enum AppMode {
        none,
        Userpanel,
        Timeline
    }

    MenuBar geMenuBar();

    MenuItem addMenuItem(String appMode, Category category, String title, Consumer<Object> action);

    void switchAppMode(String appMode);

}
