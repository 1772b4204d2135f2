package com.norvivex.recorder.export;

import javafx.stage.FileChooser;

/**
 * Makes a plain save dialog; the export sets its title, file name and filters.
 */
public class FileChooserFactory implements FileChooserAbstractFactory {

	@Override
	public FileChooser getSaveDialog() {
		return new FileChooser();
	}
}
