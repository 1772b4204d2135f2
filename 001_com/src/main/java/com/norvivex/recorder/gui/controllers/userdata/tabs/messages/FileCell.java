/*
 * Shows a message's attachment in a table cell as its file name, plus a localized "deleted" marker
 * when the file is flagged deleted; messages without a file show empty text.
 */
package com.norvivex.recorder.gui.controllers.userdata.tabs.messages;

import com.norvivex.recorder.Globals;
import com.norvivex.recorder.data.Message;

import javafx.scene.control.TableCell;

public class FileCell<T> extends TableCell<T, Message> {
	@Override
	protected void updateItem(Message message , boolean empty) {
		super.updateItem(message, empty);
		// Cells are reused across rows, so empty ones must clear any text and graphic left from an
		// earlier message.
		if (empty || message == null) {
			setText(null);
			setGraphic(null);
		} else {
			String text = "";
			if(message.getFileName() != null) {
				String deletedString = message.isFileDeleted() ? String.format(" (%s)", Globals.getStringString("deleted")) : "";
				text = String.format("%s%s", message.getFileName(), deletedString);
			}
			setText(text);
		}
	}
}
