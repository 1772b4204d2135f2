package com.norvivex.recorder.export;

import java.io.File;

import javafx.stage.FileChooser;
import javafx.stage.Window;

/**
 * Wraps a single save dialog that is reused for every export, so the title, initial name and
 * filters set last stay in effect until changed.
 */
public class ExportController {

	private final FileChooser fileChooserSave;

	public ExportController() {
		FileChooserAbstractFactory factory = new FileChooserFactory();

		fileChooserSave = factory.getSaveDialog();
	}

	public File showSaveDialog(Window window) {
		return fileChooserSave.showSaveDialog(window);
	}

	public void setTitle(String title) {
		fileChooserSave.setTitle(title);
	}

	/**
	 * Sets the suggested name and adds a CSV extension filter to the dialog if it does not
	 * already have one.
	 */
	public void setFileName(String fileName) {
		fileChooserSave.setInitialFileName(fileName);
		boolean hasCsvFilter = fileChooserSave.getExtensionFilters().stream()
				.anyMatch(f -> f.getExtensions().contains("*.csv"));
		if (!hasCsvFilter) {
			fileChooserSave.getExtensionFilters().add(
					new FileChooser.ExtensionFilter("CSV file (*.csv)", "*.csv")
			);
		}
	}
}
