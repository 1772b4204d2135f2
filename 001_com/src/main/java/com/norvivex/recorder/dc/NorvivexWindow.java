/*
 * Stage whose scene root may be a Frame; getFrame returns null when there is no scene or the root
 * is another type, and setContent then does nothing.
 */
package com.norvivex.recorder.dc;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

public class NorvivexWindow extends Stage {

    public Frame getFrame() {
        final Scene scene = this.getScene();
        final Parent root = scene == null ? null : scene.getRoot();
        return root instanceof Frame ? (Frame)root : null;
    }

    public void setContent(Node node) {
        if(getFrame() != null) {
            getFrame().setContent(node);
        }
    }

    public void keepInScreenBounds(boolean enabled) {

    }

    protected void setupIcons() {

    }
}
