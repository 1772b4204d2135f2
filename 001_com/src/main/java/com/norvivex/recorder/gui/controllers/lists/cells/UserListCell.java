package com.norvivex.recorder.gui.controllers.lists.cells;

import com.norvivex.recorder.data.User;

import javafx.scene.control.ListCell;

/**
 * Shows a user as "name (id)". An empty row has the text "", which the user list reads as a
 * click on no user.
 */
public class UserListCell extends ListCell<User> {

    @Override
    protected void updateItem(User item, boolean empty) {
        super.updateItem(item, empty);
        setText(empty || item == null ? "" : item.toString());
    }
}
