/*
 * Hosts the map panel and an overlay listing users with no known position, and keeps the last
 * viewed map centre and zoom in shared settings. The constructor builds the OnmapPanel around this
 * controller's unknownList and lays both out; the panel later fills that list and toggles the VBox
 * containing it. Each scroll or mouse release on the map writes the current centre and zoom back
 * to settings, which initMap reads as its starting view.
 */
package com.norvivex.recorder.gui.controllers.onmap;

import com.gluonhq.maps.MapPoint;
import com.gluonhq.maps.MapView;
import com.norvivex.recorder.Globals;
import com.norvivex.recorder.data.Server;

import java.util.ResourceBundle;
import java.util.logging.Logger;

import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

public class OnmapPanelController extends AnchorPane implements Initializable  {

    private static final Logger LOGGER = Logger.getLogger(OnmapPanelController.class.getName());
    /**
     * Taken from Globals, so every controller reads and writes the same stored position.
     */
    private static final OnmapSettings settings = Globals.SETTINGS;
    private final OnmapPanel onmapPanel;
    private final ListView<String> unknownList = new ListView<>();

    public OnmapPanelController(Server server) {
        onmapPanel = new OnmapPanel(server, unknownList);
        initMap();
    }

    @Override
    public void initialize(java.net.URL location, ResourceBundle resources) {
        ;
    }

    public void initMap() {
        MapPoint startPoint = new MapPoint(settings.getLattitude(), settings.getLongitude());
        Pane panel = this;
        panel.getStylesheets().add("/style/Timeline.css");
        final Label unknownCaption = new Label(" Unknown positions:");
        unknownCaption.setStyle("-fx-font-weight: bold");
        // Starts hidden; OnmapPanel shows it through unknownList.getParent() once some user has no
        // fix.
        final VBox unknownPanel = new VBox();
        unknownPanel.setMaxWidth(140.0);
        unknownPanel.setPrefWidth(140.0);
        unknownPanel.setVisible(false);
        unknownPanel.getChildren().add(unknownCaption);
        unknownPanel.getChildren().add(unknownList);
        // The map is added first and anchored to all four edges so it fills the pane; the overlay,
        // added after it, is drawn above it.
        panel.getChildren().add(onmapPanel);
        panel.getChildren().add(unknownPanel);
        onmapPanel.setCenter(startPoint);
        onmapPanel.setZoom(settings.getZoom());
        AnchorPane.setTopAnchor(onmapPanel, 0.0);
        AnchorPane.setBottomAnchor(onmapPanel, 0.0);
        AnchorPane.setLeftAnchor(onmapPanel, 0.0);
        AnchorPane.setRightAnchor(onmapPanel, 0.0);

        onmapPanel.addEventHandler(javafx.scene.input.ScrollEvent.SCROLL, event -> {
            savePosition(onmapPanel);
        });
        onmapPanel.addEventHandler(javafx.scene.input.MouseEvent.MOUSE_RELEASED, event -> {
            savePosition(onmapPanel);
        });
    }

    private void savePosition(MapView view) {
        // Reads the point under the view's centre pixel, for example (400, 300) in an 800x600
        // view.
        MapPoint mapPoint = view.getMapPosition(view.getWidth() / 2, view.getHeight() / 2);
        settings.setPosition(mapPoint.getLatitude(), mapPoint.getLongitude(), view.getZoom());
    }

    public OnmapPanel getOnmapPanel() {
        return onmapPanel;
    }

}
