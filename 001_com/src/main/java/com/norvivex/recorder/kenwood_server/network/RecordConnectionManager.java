/*
 * Asynchronous record operations against a server, where results and failures come back through
 * callbacks instead of return values.
 */
package com.norvivex.recorder.kenwood_server.network;

import com.norvivex.recorder.gui.date.DateRange;
import com.norvivex.recorder.kenwood_server.model.Record;
import com.norvivex.recorder.network.data.ResultConsumer;

import java.io.OutputStream;
import java.util.List;
import java.util.function.Consumer;

public interface RecordConnectionManager {

    /**
     * The consumer receives either the record list or an exception.
     */
    void getAll(DateRange dateRange, ResultConsumer<List<Record>> consumer);

    void get(int recordId, OutputStream outputStreamWriter,
             Consumer<Exception> resultConsumer, boolean rawData);

    void startDecode(int recordId, Consumer<Exception> resultConsumer);

    void stopDecode(int recordId, Consumer<Exception> resultConsumer);

}
