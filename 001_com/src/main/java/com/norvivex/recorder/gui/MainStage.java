package com.norvivex.recorder.gui;

import com.norvivex.recorder.Globals;

import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

class MainStage extends Stage {

    public MainStage() {
        setTitle(Globals.APP_NAME);
        setMinHeight(Globals.MIN_HEIGHT_STAGE);
        // Globals.SERVER must already be set before this constructor runs, because it picks the
        // Kenwood or the default minimum width.
        setMinWidth(Globals.SERVER.isKenwood() ? Globals.KENWOOD_MIN_WIDTH_STAGE : Globals.MIN_WIDTH_STAGE);
        setResizable(true);
        getIcons().add(Globals.MAIN_ICON);
        // The process exits only after the auth-token removal reports back, whether it succeeded
        // or failed. A Kenwood window never logged in, so it has no session to remove.
        setOnCloseRequest(event -> {
            if (Globals.CONNECTION_MANAGER == null) {
                Runtime.getRuntime().exit(0);
            }
            Globals.CONNECTION_MANAGER.removeAuthToken((value, exception) -> Runtime.getRuntime().exit(0));
        });
    }

    public MainStage(Parent mainController) {
        this();
        setParent(mainController);
    }

    public void setParent(Parent mainController) {
        setScene(new Scene(mainController));
        getScene().getStylesheets().add("style/color.css");
        sizeToScene();
    }
}
