/*
 * Declares the record operations the views rely on: listing records in a date range, starting and
 * stopping the decoding of a record, and fetching one record's audio as a local file. Results come
 * back through callbacks instead of return values.
 */
package com.norvivex.recorder.kenwood_server.service;

import com.norvivex.recorder.data.Server;
import com.norvivex.recorder.gui.date.DateRange;
import com.norvivex.recorder.kenwood_server.model.Record;
import com.norvivex.recorder.network.data.ResultConsumer;

import java.io.File;
import java.util.List;
import java.util.function.Consumer;

public interface RecordService {

	void getAll(final DateRange dateRange, final ResultConsumer<List<Record>> resultConsumer);

	void startDecode(final int recordId, final Consumer<Exception> resultConsumer);

	void stopDecode(final int recordId, final Consumer<Exception> resultConsumer);

	void get(final int id, final String fileName, final ResultConsumer<File> resultConsumer, final boolean rawData);

	Server getServer();
}
