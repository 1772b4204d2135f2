/*
 * Shows a call's missed flag as the localized word for yes, or as a dash when the call was
 * answered.
 */
package com.norvivex.recorder.gui.controllers.userdata.tabs.individual_call;

import com.norvivex.recorder.Globals;
import com.norvivex.recorder.data.IndividualCall;

import javafx.scene.control.TableCell;

public class IndividualCallMissedCell extends TableCell<IndividualCall, Boolean> {

    @Override
    protected void updateItem(Boolean missed, boolean empty) {
        // The superclass call must come first so the cell's own item and empty state are updated.
        super.updateItem(missed, empty);
        // Cells are reused while scrolling, so empty or null rows must clear their old text and
        // graphic.
        if (empty || missed == null) {
            setText(null);
            setGraphic(null);

        } else {
            setText(missed ? Globals.getStringString("yes") : "-");
        }
    }
}
