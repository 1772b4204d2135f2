/*
 * Builds the header node for a user data tab: an HBox whose only child is a VBox holding a label
 * with the given text, with ids set for styling. createSVGPath returns a fixed icon path whose
 * fill color depends on a boolean.
 */
package com.norvivex.recorder.gui.controllers.userdata.tabs;

import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.SVGPath;

public class UserTabHeaderView extends HBox
{
    public UserTabHeaderView(String inputString, boolean state) {
        Label tabLabelText = new Label(inputString);
        VBox vBoxTabLabelText = new VBox(tabLabelText);
        vBoxTabLabelText.setId("vBoxTabLabelText");
        getChildren().addAll(vBoxTabLabelText);
        setId("userTabHeaderView");
    }

    public void setIconState(boolean state)
    {
    }

    public SVGPath createSVGPath(boolean state) {
        SVGPath svgPath = new SVGPath();
        svgPath.setContent("M12.5,5A7.5,7.5 0 0,0 5,12.5A7.5,7.5 0 0,0 12.5,20A7.5,7.5 0 0,0 20,12.5A7.5,7.5 0 0,0 12.5,5M7,10H9A1,1 0 0,1 10,11" +
                "V12C10,12.5 9.62,12.9 9.14,12.97L10.31,15H9.15L8,13V15H7M12,10H14V11H12V12H14V13H12V14H14V15H12A1,1 0 0,1 11," +
                "14V11A1,1 0 0,1 12,10M16,10H18V11H16V14H18V15H16A1,1 0 0,1 15,14V11A1,1 0 0,1 16,10M8,11V12H9V11");
        // The flag only picks the fill color; the path and its scale are the same in both states.
        svgPath.setFill(state ? Color.web("#dd241f") : Color.web("#607D8B"));
        // setScaleX and setScaleY shrink the icon to 90% around its own center without changing
        // its layout bounds.
        svgPath.setScaleX(0.9);
        svgPath.setScaleY(0.9);
        return svgPath;
    }
}
