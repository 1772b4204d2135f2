/*
 * Builds a right-aligned strip holding a download icon button and a text label that run the same
 * export action and are enabled or disabled together. The icon path, tooltip text and label text
 * come from Globals string lookups, and one tooltip is shared by both controls. Until
 * setExportAction is called, clicking either control does nothing.
 */
package com.norvivex.recorder.export;

import com.norvivex.recorder.Globals;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.Background;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.SVGPath;

public class ExportHView extends HBox {
    private final Button exportButton;
    private final Label exportLabel;

    public ExportHView() {
        final SVGPath downloadIcon = new SVGPath();
        // Picking on bounds lets a click anywhere in the icon's box hit it, not only on the filled
        // path shape.
        downloadIcon.setPickOnBounds(true);
        downloadIcon.setFill(Color.WHITE);
        downloadIcon.setContent(Globals.getStringString("download_svg"));

        final Tooltip tooltip = new Tooltip(Globals.getStringString("download_hint"));

        exportButton = new Button();
        exportButton.setPrefSize(19, 19);
        exportButton.setPadding(new Insets(0, 10, 0, 30));
        exportButton.setGraphic(downloadIcon);
        exportButton.setBackground(Background.EMPTY);
        exportButton.setTooltip(tooltip);
        exportButton.setCursor(Cursor.HAND);
        exportButton.setAlignment(Pos.TOP_RIGHT);

        exportLabel = new Label(Globals.getStringString("download_button"));
        exportLabel.getStyleClass().addAll("onFilterText", "downloadLabel");
        exportLabel.setTooltip(tooltip);
        exportLabel.setCursor(Cursor.HAND);
        exportLabel.setAlignment(Pos.TOP_RIGHT);

        this.setStyle("-fx-alignment: top-right; -fx-padding: 5 5 0 0;");
        this.setAlignment(Pos.TOP_RIGHT);
        // With picking off, clicks on the strip's empty area pass through to nodes underneath
        // instead of being absorbed.
        this.setPickOnBounds(false);
        this.getChildren().addAll(exportButton, exportLabel);
    }

    public void setExportAction(Runnable exportFunction) {
        // The button reacts to any action event while the label only reacts to mouse clicks;
        // calling this again replaces both handlers.
        exportButton.setOnAction(event -> exportFunction.run());
        exportLabel.setOnMouseClicked(event -> exportFunction.run());
    }

    public void disableExportButtons(boolean disable) {
        this.exportButton.setDisable(disable);
        this.exportLabel.setDisable(disable);
    }
}
