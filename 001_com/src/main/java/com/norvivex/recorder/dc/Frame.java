/*
 * Pane that loads its own layout from /fxml/Frame.fxml as both root and controller, and hosts one
 * content node stretched over its whole area beneath the loaded children. A KeyEvent filter on the
 * scene can swallow one key code, and the scene listener moves that filter to whichever scene the
 * pane joins.
 */
package com.norvivex.recorder.dc;

import java.io.IOException;
import java.util.concurrent.Future;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Frame extends AnchorPane {
    private static final Logger LOGGER = LogManager.getLogger(Frame.class.getName());

    /**
     * Filled in by FXMLLoader.load from the element with the matching fx:id.
     */
    @FXML
    private Parent mOverlay;

    @FXML
    private Label mProgress;

    private boolean show;
    private Node mContentNode;
    private Future<?> timerTask;
    private boolean handleShortcutKeyEvents;

    private EventHandler<KeyEvent> keyEventHandler;
    /**
     * Kept in a final field so removeSceneChangeListener detaches the same object that
     * setSceneChangeListener attached; null scenes and an absent handler are skipped.
     */
    private final ChangeListener<Scene> sceneChangeListener = new ChangeListener<Scene>() {
        @Override
        public void changed(ObservableValue<? extends Scene> observable, Scene oldScene,
                            Scene newScene) {
            if(oldScene != null && keyEventHandler != null) {
                oldScene.removeEventFilter(KeyEvent.ANY, keyEventHandler);
            }

            if(newScene != null && keyEventHandler != null) {
                newScene.addEventFilter(KeyEvent.ANY, keyEventHandler);
            }
        }
    };

    public Frame() {
        this(false);
    }

    public Frame(boolean checkConnection) {
        this(checkConnection, true);
    }

    public Frame(boolean checkConnection, boolean handleShortcutKeyEvents) {
        // The leading slash resolves the path from the classpath root, so subclasses, whose
        // getClass() differs, still find the same file.
        final FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/Frame.fxml"));
        // Root and controller are set before load so the layout attaches to this pane and the
        // @FXML fields are injected here.
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            // Wrapped so the constructors need not declare IOException; a failed load aborts
            // construction.
            throw new RuntimeException(exception);
        }

        this.setHandleShortcutKeyEvents(handleShortcutKeyEvents);
    }

    /**
     * Replaces the current content node; passing null only removes the old one.
     */
    public void setContent(Node node) {
        if(mContentNode != null) {
            getChildren().remove(mContentNode);
        }
        mContentNode = node;
        if(mContentNode != null) {
            AnchorPane.setBottomAnchor(mContentNode, 0.0);
            AnchorPane.setLeftAnchor(mContentNode, 0.0);
            AnchorPane.setRightAnchor(mContentNode, 0.0);
            AnchorPane.setTopAnchor(mContentNode, 0.0);

            mContentNode.prefWidth(-1.0);
            mContentNode.prefHeight(-1.0);

            // Index 0 places the content behind the children added by the FXML load, so they draw
            // on top of it.
            getChildren().add(0, mContentNode);
        }
    }

    public void onParentWindowClose() {

    }

    /**
     * Removes the previous filter from the current scene first, so one filter is active at a time;
     * the new one consumes every key event whose code equals keyCode, which stops it reaching
     * nodes inside the scene.
     */
    private void setKeyEventHandler(final KeyCode keyCode) {
        final Scene scene = this.sceneProperty().getValue();
        if (scene != null && this.keyEventHandler != null) {
            scene.removeEventFilter(KeyEvent.ANY, this.keyEventHandler);
        }

        this.keyEventHandler = new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent event) {
                if (event.getEventType() == KeyEvent.KEY_PRESSED) {
                    if (event.getCode().equals(keyCode)) {
                        event.consume();
                    }
                } else {
                    if (event.getCode().equals(keyCode)) {
                        event.consume();
                    }
                }
            }
        };

        if (scene != null) {
            scene.addEventFilter(KeyEvent.ANY, this.keyEventHandler);
        }
    }

    /**
     * Detaches the filter from the current scene while the handler reference stays in the field.
     */
    private void removeKeyEventHandler() {
        final Scene scene = this.sceneProperty().getValue();
        if (scene != null && this.keyEventHandler != null) {
            scene.removeEventFilter(KeyEvent.ANY, this.keyEventHandler);
        }
    }

    private void setSceneChangeListener() {
        this.sceneProperty().addListener(this.sceneChangeListener);
    }

    private void removeSceneChangeListener() {
        this.sceneProperty().removeListener(this.sceneChangeListener);
    }

    public void setHandleShortcutKeyEvents(boolean handleShortcutKeyEvents) {

    }
}
