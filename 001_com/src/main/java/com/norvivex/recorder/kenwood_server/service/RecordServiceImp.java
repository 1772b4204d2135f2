/*
 * Passes listing and decode requests straight to the connection manager and wraps downloads in a
 * local file cache. A downloaded file goes to the temp directory and is registered in
 * FileAccessManager under a key made of a format prefix and the file name, so a later request for
 * the same key reuses it. In each of the three outcomes (cached file, finished download, stream
 * error), the record list is unblocked and the consumer is called on the JavaFX application
 * thread.
 */
package com.norvivex.recorder.kenwood_server.service;

import com.norvivex.recorder.Globals;
import com.norvivex.recorder.data.Server;
import com.norvivex.recorder.gui.date.DateRange;
import com.norvivex.recorder.kenwood_server.model.Record;
import com.norvivex.recorder.kenwood_server.network.RecordConnectionManager;
import com.norvivex.recorder.models.FileAccessManager;
import com.norvivex.recorder.network.data.ResultConsumer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.function.Consumer;

import javafx.application.Platform;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecordServiceImp implements RecordService {
	private static final Logger LOGGER = LoggerFactory.getLogger(RecordServiceImp.class.getName());

	private static final String RECEIVED_FILE_FORMAT = ".opus";

	private final Server server;
	private final RecordConnectionManager repository;

	public RecordServiceImp(final Server server, final RecordConnectionManager repository) {
		this.server = server;
		this.repository = repository;
	}

	@Override
	public void getAll(final DateRange dateRange, final ResultConsumer<List<Record>> consumer) {
		this.repository.getAll(dateRange, consumer);
	}

	@Override
	public void get(final int id, final String initFileName, final ResultConsumer<File> resultConsumer, final boolean rawData) {
		// Cache lookup: with rawData true and name rec7 the key is wavrec7, otherwise opusrec7;
		// null means no cached copy.
		File localTargetFile = FileAccessManager.getFile(getPrefix(rawData) + initFileName);
		if(localTargetFile == null) {
			// The prefix is also put into the temp file name, so the raw and decoded copies of one
			// record do not overwrite each other.
			localTargetFile = new File(System.getProperty("java.io.tmpdir") + getPrefix(rawData) + initFileName);
			String blockText = String.format("%s: %s", Globals.getStringString("downloading_file"), localTargetFile.getName());
			Globals.WINDOW_MANAGER.getRecordListController().block(blockText);
			// An effectively final copy is needed because localTargetFile is reassigned above and
			// the lambdas below capture it.
			File targetFile = localTargetFile;
			try {
				this.repository.get(id, new FileOutputStream(localTargetFile), exception -> {
					// Only a successful download is cached. On failure what was received is removed,
					// so the next request fetches the record again, and the user is notified; the
					// file and the exception are still handed to the consumer.
					if (exception == null)
						FileAccessManager.putFile(getPrefix(rawData) + initFileName, targetFile.getAbsolutePath());
					else {
						FileAccessManager.removeFile(getPrefix(rawData) + initFileName);
						Globals.NOTIFICATION_MANAGER.error(Globals.getNotificationString("download_record"), exception.getMessage());
					}
					Platform.runLater(() -> {
						Globals.WINDOW_MANAGER.getRecordListController().unblock();
						resultConsumer.accept(targetFile, exception);
					});
				}, rawData);
			} catch (IOException e) {
				// Reached when the output file cannot be opened, or if the repository call itself
				// throws; the list is unblocked and the consumer gets the file together with the
				// error.
				LOGGER.warn("Failed to save the call record. {}", e.getMessage());
				Globals.NOTIFICATION_MANAGER.error(Globals.getNotificationString("save_call_record"), e);
				Platform.runLater(() -> {
					Globals.WINDOW_MANAGER.getRecordListController().unblock();
					resultConsumer.accept(targetFile, e);
				});
			}
		} else {
			// A cached copy was found, so nothing is downloaded, but the consumer is still called
			// later on the JavaFX thread with no error.
			File targetFile = localTargetFile;
			Platform.runLater(() -> {
				Globals.WINDOW_MANAGER.getRecordListController().unblock();
				resultConsumer.accept(targetFile, null);
			});
		}
	}

	@Override
	public void startDecode(int id, Consumer<Exception> resultConsumer) {
		this.repository.startDecode(id, resultConsumer);
	}

	@Override
	public void stopDecode(int id, Consumer<Exception> resultConsumer) {
		this.repository.stopDecode(id, resultConsumer);
	}

	@Override
	public Server getServer() {
		return this.server;
	}

	/**
	 * Raw requests use the wav prefix and all others use opus; the prefix is part of both the
	 * cache key and the temp file name.
	 */
	private String getPrefix(final boolean rawData) {
		return rawData ? "wav" : "opus";
	}
}
