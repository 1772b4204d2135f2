package com.norvivex.recorder.export;

import javafx.stage.FileChooser;

/**
 * Source of the file dialogs used by the export.
 */
public interface FileChooserAbstractFactory {

    FileChooser getSaveDialog();
}
