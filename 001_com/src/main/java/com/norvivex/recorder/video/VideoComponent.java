/*
 * A JavaFX pane that shows the video frames of one stream, identified by its ssrc, letterboxed to
 * keep the frame's aspect ratio. pushVideoStream converts each AWT frame to an FX image and stores
 * it in ref, then publishes it on the FX thread through imageProperty, which frameView is bound
 * to. It also records the aspect ratio that onResize uses to centre the view, and pane resizes
 * trigger the same layout. putOut replaces the shown frame with a blurred copy once, and the next
 * pushed frame clears that state.
 */
package com.norvivex.recorder.video;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;

public class VideoComponent extends Pane {

    /**
     * A static 10x10 kernel shared by every instance. Each constructor refills all 100 cells with
     * the same value, so the convolution is a uniform box blur.
     */
    private static final float[] matrix = new float[100];
    
    private final ImageView frameView;
    
    /**
     * Each queued FX task reads ref when it runs, not when it is queued. When frames arrive faster
     * than the FX thread runs, every pending task shows the newest frame.
     */
    private final AtomicReference<WritableImage> ref = new AtomicReference<>();
    private final ObjectProperty<Image> imageProperty = new SimpleObjectProperty<>();
    
    private final Region activeState;
    
    private final HBox stateBox;
    
    /**
     * Starts at 0x0, so any first frame with a non-zero dimension triggers a layout pass.
     */
    private final Point oldImageSize = new Point(0, 0);
    
    private final long ssrc;
    
    /**
     * Written by the thread that pushes frames and read inside onResize's FX task.
     */
    private volatile double imgRatio = 1;
    
    private volatile boolean blurred = false;
    
    public VideoComponent(long ssrc) {
        
        for (int i = 0; i < 100; i++) {
            matrix[i] = 0.005649717514124294f;
        }
        
        this.ssrc = ssrc;
        activeState = new Region();
        activeState.setId("iconSoundStateMute");
        
        getStyleClass().add("video-player-component");

        stateBox = new HBox(activeState);
        stateBox.setAlignment(Pos.BOTTOM_LEFT);
        stateBox.setPadding(new Insets(5));
        
        heightProperty().addListener(event -> {
            onResize();
        });
        widthProperty().addListener(event -> {
            onResize();
        });
        
        frameView = new ImageView();
        frameView.setPreserveRatio(true);
        frameView.imageProperty().bind(imageProperty);

        getChildren().addAll(frameView);
    }
    
    public void pushVideoStream(BufferedImage image) {
        ref.set(SwingFXUtils.toFXImage(image, null));
        image.flush();
        // A zero height is replaced by 1 to avoid dividing by zero; a 640x480 frame gives 1.333.
        imgRatio = ((double)image.getWidth()) / (image.getHeight() == 0 ? 1 : image.getHeight());
        
        Platform.runLater(() -> {
            imageProperty.set(ref.get());
        });
        
        if (image != null && (image.getWidth() != oldImageSize.x || image.getHeight() != oldImageSize.y)) {
            oldImageSize.move(image.getWidth(), image.getHeight());
            onResize();
        }
        // A fresh frame replaces any blurred one, which allows putOut to blur again.
        blurred = false;
    }
    
    public Point getImageSize() {
        // Returns the same Point instance that pushVideoStream moves, not a copy.
        return oldImageSize == null ? new Point(1, 1) : oldImageSize;
    }
    
    public long getSsrc() {
        return this.ssrc;
    }
    
    public void select(boolean select) {
        if (select) {
            getStyleClass().add("selected");
            activeState.setId("iconSoundStateMute");
        } else {
            // removeAll also drops duplicate "selected" entries left by repeated select(true)
            // calls.
            getStyleClass().removeAll("selected");
            activeState.setId("iconSoundStateActive");
        }
    }
    
    public void onResize() {
        Platform.runLater(() -> {
            frameView.setFitWidth(getWidth());
            frameView.setFitHeight(getHeight());
            
            // If the pane is wider than the frame, the view is centred horizontally. For an
            // 800x400 pane and a 4:3 frame, n = 533 and x is about 133.
            if ((getWidth() / getHeight()) > imgRatio) {
                double n = getHeight() * imgRatio;
                frameView.setX((getWidth() - n) / 2);
                frameView.setY(0);
            }
            else {
                double n = getWidth() / imgRatio;
                frameView.setX(0);
                frameView.setY((getHeight() - n) / 2);
            }
        });
    }
    
    public void putOut() {
        // Repeated calls do nothing until a new frame arrives, and nothing happens before the
        // first frame.
        if (blurred || imageProperty.get() == null) return;
        
        Image img = imageProperty.get();
        BufferedImage bi = SwingFXUtils.fromFXImage(img, null);
        
        // With EDGE_ZERO_FILL, pixels outside the image count as zero, so the blurred output also
        // darkens toward the borders.
        BufferedImageOp op = new ConvolveOp(new Kernel(10, 10, matrix), ConvolveOp.EDGE_ZERO_FILL, null);
        
        bi = op.filter(bi, null);
        imageProperty.set(SwingFXUtils.toFXImage(bi, null));
        
        blurred = true;
    }
}
