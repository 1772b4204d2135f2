/*
 * Implements RecordConnectionManager by submitting every call to a thread pool. Each task runs the
 * matching OperationExecutor operation, so callers return at once and callbacks run off the
 * caller's thread. The record list arrives as JSON text. deliver parses its "call_records" array
 * with a Gson instance that uses RecordAdapter, then passes the list or an exception to the
 * consumer. The public constructor creates an executor initialized for the server plus a cached
 * thread pool. The package-private constructor takes both ready-made.
 */
package com.norvivex.recorder.kenwood_server.network;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.norvivex.recorder.data.Server;
import com.norvivex.recorder.gui.date.DateRange;
import com.norvivex.recorder.kenwood_server.model.Record;
import com.norvivex.recorder.kenwood_server.network.gson.RecordAdapter;
import com.norvivex.recorder.network.data.ResultConsumer;
import com.norvivex.recorder.network.execution.OperationExecutor;

import java.io.OutputStream;
import java.lang.reflect.Type;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecordConnectionManagerImpl implements RecordConnectionManager {

    private static final Logger LOGGER =
            LoggerFactory.getLogger(RecordConnectionManagerImpl.class.getName());

    /**
     * Shared by all instances. RecordAdapter is registered for Record, so every list element is
     * read through it.
     */
    private static final Gson gson = new GsonBuilder()
            .registerTypeAdapter(Record.class, new RecordAdapter())
            .create();

    private final OperationExecutor operationExecutor;
    /**
     * A cached pool creates threads on demand, so concurrent calls do not queue behind each other.
     */
    private final Executor threadPool;

    public RecordConnectionManagerImpl(Server server) {
        this(initialized(server), Executors.newCachedThreadPool());
    }

    /**
     * Lets both collaborators be injected; for example, a direct executor would run tasks on the
     * calling thread.
     */
    RecordConnectionManagerImpl(OperationExecutor operationExecutor,
                                Executor threadPool) {
        this.operationExecutor = operationExecutor;
        this.threadPool = threadPool;
    }

    /**
     * The executor is initialized with the server once, at construction, before any call uses it.
     */
    private static OperationExecutor initialized(Server server) {
        OperationExecutor executor = new OperationExecutor();
        executor.initialize(server);

        return executor;
    }

    @Override
    public void getAll(DateRange dateRange, ResultConsumer<List<Record>> consumer) {
        threadPool.execute(() -> operationExecutor.executeGetRecordList(dateRange,
                (result, exception) -> deliver(result, exception, consumer)));
    }

    /**
     * Calls the consumer exactly once. A transport exception is passed through, a parse failure is
     * reported as the error, and otherwise the parsed list is passed on.
     */
    static void deliver(String result, Exception exception,
                        ResultConsumer<List<Record>> consumer) {
        if (exception != null) {
            consumer.accept(null, exception);
            return;
        }

        List<Record> records;
        try {
            // Gson and JsonParser report malformed or mistyped JSON as RuntimeExceptions, which is
            // why only that type is caught.
            records = processJson(result);
        } catch (RuntimeException e) {
            LOGGER.error("The answer with the list of records cannot be processed.", e);
            consumer.accept(null, e);
            return;
        }

        // records can be null here with a null error, when the response is empty or has no
        // "call_records" key.
        consumer.accept(records, null);
    }

    @Override
    public void get(int recordId, OutputStream outputStreamWriter,
                    Consumer<Exception> resultConsumer, boolean rawData) {
        threadPool.execute(() -> operationExecutor
                .executeGetRecord(recordId, outputStreamWriter, resultConsumer, rawData));
    }

    @Override
    public void startDecode(int recordId, Consumer<Exception> resultConsumer) {
        threadPool.execute(() -> operationExecutor
                .executeStartDecodeRecord(recordId, resultConsumer));
    }

    @Override
    public void stopDecode(int recordId, Consumer<Exception> resultConsumer) {
        threadPool.execute(() -> operationExecutor
                .executeStopDecodeRecord(recordId, resultConsumer));
    }


    // <editor-fold defaultstate="collapsed" desc="Json Processing">
    private static List<Record> processJson(String jsonResult) {
        List<Record> recordList = null;
        // A null or empty response yields a null list.
        if (StringUtils.isNotEmpty(jsonResult)) {
            // A top-level value that is not an object makes getAsJsonObject throw
            // IllegalStateException, which deliver catches.
            final JsonObject jsonObject = new JsonParser()
                    .parse(jsonResult).getAsJsonObject();
            // Example: {"call_records":[...]} yields the array, while {} yields null.
            final JsonArray jsonArray = jsonObject.has("call_records")
                    ? jsonObject.getAsJsonArray("call_records") : null;

            if (jsonArray != null) {
                // The TypeToken keeps the generic List<Record> type, so Gson creates Record
                // elements instead of maps.
                Type dataType = new TypeToken<List<Record>>() {}.getType();
                recordList = gson.fromJson(jsonArray, dataType);
            }
        }

        return recordList;
    }
    // </editor-fold>
}
