/*
 * Text-only JavaFX list cell for Server items.
 */
package com.norvivex.recorder.gui.controllers.lists.cells;

import com.norvivex.recorder.data.Server;

import javafx.scene.control.ListCell;

/**
 * Shows a saved server as "host:port".
 */
public class ServerListCell extends ListCell<Server> {

    @Override
    protected void updateItem(Server item, boolean empty) {
        super.updateItem(item, empty);
        // An empty or null row gets null text, so a reused cell drops the label of the server it
        // showed before.
        setText(empty || item == null ? null : item.getHost() + ":" + item.getPort());
    }
}
