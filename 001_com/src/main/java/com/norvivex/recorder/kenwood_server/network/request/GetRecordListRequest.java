/*
 * Fetches the list of call records updated within a time range and hands it to a ResultConsumer.
 * The constructor turns the range into a filters query parameter on the URL. The base class then
 * sends the request and calls onResponseReceived, which parses the call_records array in the JSON
 * body into Record objects through the shared Gson instance and its RecordAdapter. Success, a bad
 * status, an unusable body and a send failure each reach the consumer through accept(list, error),
 * so setResultConsumer must be called before execute.
 */
package com.norvivex.recorder.kenwood_server.network.request;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.norvivex.recorder.kenwood_server.model.Record;
import com.norvivex.recorder.kenwood_server.network.gson.RecordAdapter;
import com.norvivex.recorder.network.data.ResultConsumer;

import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.dc.common.ExceptionUtils;

public class GetRecordListRequest extends Request {

    private static final Logger logger = LoggerFactory.getLogger(GetRecordListRequest.class.getName());

    private static final Gson gson = new GsonBuilder()
            .registerTypeAdapter(Record.class, new RecordAdapter())
            .create();

    private ResultConsumer<List<Record>> resultConsumer;

    public GetRecordListRequest(Method method, String url, String key, LocalDateTime dateFrom, LocalDateTime dateTo) {
        super(method, buildUrl(url, dateFrom, dateTo), key);
    }

    /**
     * Builds a one-element JSON array holding {field: update_time, bt: {from, to}}, with both ends
     * in LocalDateTime's ISO-8601 text. It URL-encodes the array as UTF-8 and appends it as
     * ?filters=..., so the url is expected to carry no query string yet.
     */
    private static String buildUrl(String url, LocalDateTime dateFrom, LocalDateTime dateTo) {
        Map<String, Object> filterMap = new HashMap<>();
        filterMap.put("field", "update_time");
        Map<String, String> rangeMap = new HashMap<>();
        rangeMap.put("from", dateFrom.toString());
        rangeMap.put("to", dateTo.toString());
        filterMap.put("bt", rangeMap);
        String params = "";
        try {
            params = URLEncoder.encode(
                    gson.toJson(Collections.singletonList(filterMap)),
                    "UTF-8");
            return String.format("%s?filters=%s", url, params);
        } catch (UnsupportedEncodingException e) {
            return String.format("%s?filters=%s", url, params);
        }
    }

    @Override
    protected void onBeforeSend() {
        // nothing to do
    }

    @Override
    protected void onResponseReceived(HttpResponse response) {
        try {
            List<Record> recordList = null;
            int httpStatusCode = response.getStatusLine().getStatusCode();
            if (httpStatusCode == 200) {
                Reader in = new InputStreamReader(response.getEntity().getContent(), StandardCharsets.UTF_8);
                // The anonymous TypeToken subclass keeps the List<Record> element type, which a
                // plain List.class would lose, so Gson applies RecordAdapter to each element.
                Type dataType = new TypeToken<List<Record>>(){}.getType();
                // getAsJsonObject throws if the body is not a JSON object, for example a bare
                // array; the catch below turns that into a consumer error.
                JsonObject jsonObject = new JsonParser().parse(in).getAsJsonObject();
                JsonArray jsonArray = jsonObject.has("call_records") ? jsonObject.getAsJsonArray("call_records") : null;
                // A 200 response without "call_records" is passed to the consumer as an error.
                if (jsonArray != null) {
                    recordList = gson.fromJson(jsonArray, dataType);
                    resultConsumer.accept(recordList, null);
                } else {
                    resultConsumer.accept(null, new RuntimeException("Response lacks call_records"));
                }
            } else {
                resultConsumer.accept(null, new RuntimeException("Response status code: " + httpStatusCode));
            }
        } catch (Exception exception) {
            logger.error(ExceptionUtils.buildStackTrace(exception));
            resultConsumer.accept(null, exception);
        }
    }

    @Override
    protected void onError() {
        resultConsumer.accept(null, new RuntimeException("Error on creating request"));
    }

    public void setResultConsumer(ResultConsumer<List<Record>> resultConsumer) {
        this.resultConsumer = resultConsumer;
    }

}
