/*
 * Builds one filter row of three controls: a menu button choosing a column, a menu button choosing
 * a comparison, and a text field for the value. create must run before the getters, which return
 * null until then. Each chosen menu item writes its text into its button, so the current choice is
 * read from the button text.
 */
package com.norvivex.recorder.gui.filters;

import com.norvivex.recorder.Globals;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

public class Filter {
    private static final int FIRST_ITEM = 0;
    private MenuButton menuButtonColumn;
    private MenuButton menuButtonParameter;
    private TextField textFieldValue;

    public Filter() {
    }

    /**
     * The caller's menu items must not be empty, since the first one sets the initial column text;
     * an empty list throws IndexOutOfBoundsException.
     */
    public Filter create(List<MenuItem> menuItems) {
        // The four comparison labels are looked up by key through Globals.
        List<MenuItem> parameters = new ArrayList<MenuItem>() {{
            add(new MenuItem(Globals.getStringString("filter_contains")));
            add(new MenuItem(Globals.getStringString("filter_not_contains")));
            add(new MenuItem(Globals.getStringString("filter_is")));
            add(new MenuItem(Globals.getStringString("filter_is_not")));
        }};

        menuButtonColumn = new MenuButton();
        menuButtonParameter = new MenuButton();
        textFieldValue = new TextField();
        // Only the text field grows when the row widens; the buttons keep their preferred size.
        HBox.setHgrow(menuButtonColumn, Priority.NEVER);
        HBox.setHgrow(menuButtonParameter, Priority.NEVER);
        HBox.setHgrow(textFieldValue, Priority.ALWAYS);
        menuButtonColumn.setPrefSize(100, 20);
        menuButtonParameter.setPrefSize(110, 20);
        textFieldValue.setPrefSize(250, 20);
        menuButtonColumn.getItems().addAll(menuItems);
        menuButtonParameter.getItems().addAll(parameters);
        menuButtonColumn.setText(menuItems.get(FIRST_ITEM).getText());
        menuButtonParameter.setText(parameters.get(FIRST_ITEM).getText());
        handleMenuItem(menuItems, menuButtonColumn);
        handleMenuItem(parameters, menuButtonParameter);

        return this;
    }

    public MenuButton getMenuButtonColumn() {
        return menuButtonColumn;
    }

    /**
     * Setters swap the control but do not attach the selection handlers that create wires up.
     */
    public void setMenuButtonColumn(MenuButton menuButtonColumn) {
        this.menuButtonColumn = menuButtonColumn;
    }

    public MenuButton getMenuButtonParameter() {
        return menuButtonParameter;
    }

    public void setMenuButtonParameter(MenuButton menuButtonParameter) {
        this.menuButtonParameter = menuButtonParameter;
    }

    public TextField getTextFieldValue() {
        return textFieldValue;
    }

    public void setTextFieldValue(TextField textFieldValue) {
        this.textFieldValue = textFieldValue;
    }

    private void handleMenuItem(List<MenuItem> menuItemList, MenuButton menuButton) {
        // setOnAction replaces any handler already set on the caller's items.
        for (MenuItem menuItem : menuItemList) {
            menuItem.setOnAction(event -> menuButton.setText(menuItem.getText()));
        }
    }
}
