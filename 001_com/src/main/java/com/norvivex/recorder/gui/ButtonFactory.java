package com.norvivex.recorder.gui;

import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.layout.Background;
import javafx.scene.paint.Color;
import javafx.scene.shape.SVGPath;

/**
 * Makes the buttons of the forms and filter panels. The id lets the style sheets pick the
 * buttons out.
 */
public class ButtonFactory {

    /**
     * A text button.
     */
    public Button createFloatButton(String text, String id) {
        Button button = new Button(text);
        button.setId(id);
        return button;
    }

    /**
     * An icon button that shows only the SVG path, in the given colour, with no background.
     */
    public static Button createSVGButton(String svg, String id, Color fill) {
        SVGPath icon = new SVGPath();
        icon.setContent(svg);
        icon.setFill(fill);

        Button button = new Button();
        button.setId(id);
        button.setGraphic(icon);
        button.setBackground(Background.EMPTY);
        button.setCursor(Cursor.HAND);
        return button;
    }
}
