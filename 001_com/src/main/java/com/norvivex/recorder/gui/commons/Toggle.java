/*
 * Image view that shows one of two images for an on or off state, plus a third image for a
 * disabled look. It starts off, and setIsOn redraws from the state. setDisableImage only swaps the
 * picture, so the next setIsOn call replaces it.
 */
package com.norvivex.recorder.gui.commons;

import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

public class Toggle extends ImageView {

    private static final String ID = "toggle";

    public Toggle(String imageOnPath, String imageOffPath, String imageDisablePath) {
        imageOn = new Image(imageOnPath);
        imageOff = new Image(imageOffPath);
        imageDisable = new Image(imageDisablePath);

        setId(ID);

        update();
    }

    private final Image imageOn;
    private final Image imageOff;
    private final Image imageDisable;

    private boolean isOn;

    private void update() {
        Image currentImage = isOn ? imageOn : imageOff;

        setImage(currentImage);
    }

    public boolean isOn() {
        return isOn;
    }

    public void setIsOn(boolean flag) {
        isOn = flag;

        update();
    }

    public void setDisableImage() {
        setImage(imageDisable);
    }
}
