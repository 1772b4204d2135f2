/*
 * Builds the login screen: the server list fills the center, and a status bar with a right-aligned
 * label sits below the list. The two setters only pass their handlers on to the server list
 * controller.
 */
package com.norvivex.recorder.gui;

import com.norvivex.recorder.data.Server;
import com.norvivex.recorder.gui.controllers.lists.ServerListController;

import java.util.function.Consumer;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;

class LoginView extends BorderPane {

    private final ServerListController serverListController = new ServerListController();

    public LoginView() {
        setCenter(this.serverListController);

        Label version = new Label("0.8.44");
        version.setPrefHeight(100.0D);
        HBox statusBar = new HBox(version);
        statusBar.getStyleClass().add("status_bar");
        statusBar.setPrefHeight(30.0D);
        statusBar.setAlignment(Pos.CENTER_RIGHT);

        // The status bar goes into the list controller's own bottom slot, so this pane's bottom
        // stays empty.
        serverListController.setBottom(statusBar);
    }

    public void setOnServerChosenHandler(Consumer<Server> onServerChosenHandler) {
        serverListController.setOnServerChosenHandler(onServerChosenHandler);
    }

    public void setOnLanguageChange(Consumer onLanguageChangeHandler) {
        serverListController.setOnLanguageChangeHandler(onLanguageChangeHandler);
    }


}
