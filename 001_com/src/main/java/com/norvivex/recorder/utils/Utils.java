/*
 * Static helpers for the recorder's JavaFX UI: file and folder choosers owned by the main stage or
 * a given window, a call-record download into the temp directory, and SVG icons built from stored
 * path strings. The download first reuses a non-empty local copy found through FileAccessManager.
 * Otherwise it blocks the main window with a progress layer and streams into a randomly suffixed
 * temp file, which is renamed to the final temp name on success. Both outcomes go through
 * processGetCallResult, which hands the file's absolute path to the read callback on the FX thread
 * or turns the exception into a localized message for the error callback.
 */
package com.norvivex.recorder.utils;

import com.norvivex.recorder.Globals;
import com.norvivex.recorder.gui.commons.BlockLayer;
import com.norvivex.recorder.models.FileAccessManager;
import com.norvivex.recorder.network.ConnectionManagerImpl;
import com.norvivex.recorder.network.operations.calls.GetCallRecord;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.scene.paint.Color;
import javafx.scene.shape.SVGPath;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Window;

public class Utils {

	public static final char EXTENSION_SEPARATOR = '.';
	private static final Logger LOGGER = Logger.getLogger(Utils.class.getName());
	public static final String USER_CANCEL = "User cancel";
	/**
	 * SimpleDateFormat is not thread-safe, so each thread gets its own instance. The pattern uses
	 * dots and an underscore instead of colons and spaces, so formatted values can be used in file
	 * names.
	 */
	private static final ThreadLocal<DateFormat> INITIAL_FILENAME_DATE_FORMAT = ThreadLocal.withInitial(() -> new SimpleDateFormat("dd.MM.yyyy_HH.mm.ss", Locale.ENGLISH));
	private static final int NOT_FOUND = -1;
	private static final char UNIX_SEPARATOR = '/';
	private static final char WINDOWS_SEPARATOR = '\\';

	public static DateFormat getInitialFilenameDateFormat() {
		return INITIAL_FILENAME_DATE_FORMAT.get();
	}

	/**
	 * The dialog accepts only *.wav, and that filter is preselected; it returns null when the user
	 * dismisses it.
	 */
	public static File getSaveWavFileInstance(String initialFileName) {
		FileChooser fileChooser = new FileChooser();
		FileChooser.ExtensionFilter wavFilter = new FileChooser.ExtensionFilter("WAV files (*.wav)", "*.wav");
		fileChooser.getExtensionFilters().add(wavFilter);
		fileChooser.setSelectedExtensionFilter(wavFilter);
		fileChooser.setTitle(Globals.getStringString("save_record"));
		fileChooser.setInitialFileName(initialFileName);
		return fileChooser.showSaveDialog(Globals.WINDOW_MANAGER.getMainStage());
	}

	/**
	 * {@linkplain FileChooser} instance for MP4 files. Used for select a location
	 *
	 * @param initialFileName    initial file name
	 * @param actiontext         action mark
	 * @param filters            collection for file extensions filters
	 * @return file for saving
	 */
	public static File getSaveMp4FileInstance(String initialFileName, String actiontext, List<FileChooser.ExtensionFilter> filters) {
		FileChooser fileChooser = new FileChooser();
		// Unlike the WAV and open dialogs, this one preselects no filter, so the chooser's default
		// selection applies.
		fileChooser.getExtensionFilters().addAll(filters);
		fileChooser.setTitle(actiontext);
		fileChooser.setInitialFileName(initialFileName);
		return fileChooser.showSaveDialog(Globals.WINDOW_MANAGER.getMainStage());
	}

	public static File selectFolder(Window parent) {
		DirectoryChooser chooser = new DirectoryChooser();
		chooser.setTitle(Globals.getStringString("select_folder"));
		return chooser.showDialog(parent);
	}

	public static File getOpenFileInstance(String initialFileName, String actiontext, String description, String extention) {
		FileChooser fileChooser = new FileChooser();

		// The only filter is built from the caller's description and pattern, and it is
		// preselected.
		FileChooser.ExtensionFilter mp4Filter = new FileChooser.ExtensionFilter(description, extention);
		fileChooser.getExtensionFilters().add(mp4Filter);
		fileChooser.setSelectedExtensionFilter(mp4Filter);
		fileChooser.setTitle(actiontext);
		fileChooser.setInitialFileName(initialFileName);
		return fileChooser.showOpenDialog(Globals.WINDOW_MANAGER.getMainStage());
	}

	/**
	 * progress and totalProgress place this record inside a batch: with progress 2 of
	 * totalProgress 4 the bar starts at 0.5. After a successful download, only the item with
	 * progress 3 or higher unblocks the window.
	 */
	public static void downloadCallRecord(int serverPort, int callId, String initFileName, GetCallRecord.DownloadType downloadType, Consumer<String> callbackOnRead, Consumer<String> onError, int progress, int totalProgress) {
		String initialFileName = downloadType.getPrefix() + initFileName;
		File localTargetFile = FileAccessManager.getFile(initialFileName);
		// An existing but empty local file counts as absent and is downloaded again.
		if (localTargetFile == null || localTargetFile.length() == 0) {
			// The suffix is a random integer from 0 to 9999999, appended after a dot.
			String localTargetFileRead = initialFileName + "." + ((int) (Math.random() * 10000000)); // avoid name collisions
			File tmpFile = new File(System.getProperty("java.io.tmpdir") + localTargetFileRead);
			try {

				// The cancel handler clears this thread-safe list, and the completion callback
				// reads it. After a cancel the completion therefore finds no read callback and
				// only error handling runs.
				List<Consumer<String>> callbackHolder = new CopyOnWriteArrayList<>();
				callbackHolder.add(callbackOnRead);

				// Key passed to dropOperation on cancel, built from the class name and call id,
				// for example "...GetCallRecord:42".
				String id = String.format("%s:%d", GetCallRecord.class.getName(), callId);
				String blockText = String.format("%s:\n %s", Globals.getStringString("downloading_file"), initialFileName);
				// The cancel action reports USER_CANCEL, detaches the read callback, drops the
				// network operation, and deletes the partial temp file on the FX thread. If
				// deletion fails, it falls back to deleteOnExit.
				BlockLayer blockLayer = Globals.WINDOW_MANAGER.getMainWindowController().block(blockText, () -> {
					onError.accept(USER_CANCEL);
					callbackHolder.clear();
					((ConnectionManagerImpl) Globals.CONNECTION_MANAGER).dropOperation(id);
					Platform.runLater(() -> {
						if (tmpFile != null && tmpFile.exists() && !tmpFile.delete()) {
							tmpFile.deleteOnExit();
						}
					});
				});
				if (blockLayer != null) {
					blockLayer.setProgress(((double) progress) / totalProgress);
				}
				// Opening the FileOutputStream can throw here, and that case is handled by the
				// catch block below rather than by the error callback.
				Globals.CONNECTION_MANAGER.getCallRecord(serverPort, callId, new FileOutputStream(tmpFile), GetCallRecord.DownloadType.TAMessage2, error -> {
					if (error == null) {
						File recordFile = new File(System.getProperty("java.io.tmpdir") + initialFileName);
						// An older file with the final name is deleted first so that the rename
						// does not collide with it.
						if (recordFile.exists()) {
							recordFile.delete();
						}
						boolean renamed = tmpFile.renameTo(recordFile);
						// A failed rename is reported as an IOException through the same error
						// path, with no file for the read callback.
						if (!renamed) {
							LOGGER.warning(String.format("Unable to create a new file! %s -> %s", tmpFile.getName(), recordFile.getName()));
							processGetCallResult(new IOException(String.format("Unable to create a new file! %s", recordFile.getName())), callbackHolder.size() > 0 ? callbackHolder.get(0) : null, onError, null);
						} else {
							processGetCallResult(error, callbackHolder.size() > 0 ? callbackHolder.get(0) : null, onError, recordFile);
						}
					} else {
						LOGGER.severe(String.format("Unable to receive a file %s: %s", initialFileName, error.getMessage()));
						Platform.runLater(() -> {
							try {
								if (!tmpFile.delete()) {
									tmpFile.deleteOnExit();
								}
							} catch (Exception ex) {
								// ok, we can't delete it
							}
						});
						processGetCallResult(error, callbackHolder.size() > 0 ? callbackHolder.get(0) : null, onError, null);
					}
					// The window is unblocked after the last item of the batch or after any error.
					// With totalProgress 3, only progress 2 or higher unblocks on success.
					if (progress >= totalProgress - 1 || error != null) {
						Globals.WINDOW_MANAGER.getMainWindowController().unblock();
					}
				}, (dnProgress) -> {
					if (blockLayer != null) {
						// This item's share of the download progress is added to the fraction
						// already covered by earlier items.
						blockLayer.setProgress((dnProgress / totalProgress) + (((double) progress) / totalProgress));
					}
				});

			} catch (IOException e) {
				// This is reached when the temp output stream could not be opened. The raw
				// exception message goes to onError, without the localized formatting of
				// processGetCallResult.
				LOGGER.severe(String.format("Failed to save the call record. %s", e.getMessage()));
				Globals.WINDOW_MANAGER.getMainWindowController().unblock();
				onError.accept(e.getMessage());
			}

		} else {
			// The cached-copy branch creates no block layer of its own; it only releases the batch
			// block when this is the last item.
			if (progress >= totalProgress - 1) {
				Globals.WINDOW_MANAGER.getMainWindowController().unblock();
			}
			Platform.runLater(() -> processGetCallResult(null, callbackOnRead, onError, localTargetFile));
		}
	}

	/**
	 * The read callback runs on the FX thread, and only when there is no exception, a callback and
	 * a file. The error callback runs on the calling thread.
	 */
	private static void processGetCallResult(Exception e, Consumer<String> callbackOnRead, Consumer<String> callbackOnError, File recordFile) {
		Platform.runLater(() -> {
			if (e == null && callbackOnRead != null && recordFile != null) {
				callbackOnRead.accept(recordFile.getAbsolutePath());
			}
		});

		if (e == null) {
			return;
		}

		LOGGER.severe("Failed to execute download record operation.\n" + e.getMessage());

		String errorMessage = e.getMessage();
		// Messages containing "Encryption" are replaced by a dedicated localized notice. Any other
		// error gets the generic download prefix followed by its message, or by the exception
		// itself when the message is null.
		if (e.getMessage() != null && errorMessage.contains("Encryption")) {
			errorMessage = Globals.getNotificationString("unable_get_encrypted");
		} else {
			errorMessage = Globals.getNotificationString("download_record") + "\n" + (e.getMessage() != null ? e.getMessage() : e);
		}

		callbackOnError.accept(errorMessage);
	}

	/**
	 * The path data is looked up by key in Globals' value strings, filled black, and scaled
	 * equally on both axes.
	 */
	public static SVGPath createSVGPath(String iconName, float scale) {
		final SVGPath svgPath = new SVGPath();
		svgPath.setContent(Globals.getValueString(iconName));
		svgPath.setFill(Color.web("#000000"));
		svgPath.setScaleX(scale);
		svgPath.setScaleY(scale);
		return svgPath;
	}
}
