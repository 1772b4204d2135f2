/*
 * Base for the JSON API calls: the constructor builds the Apache HttpClient request for the given
 * method and URL, and execute runs one exchange. execute creates a client from HttpClientFactory,
 * sets the default headers, calls the onBeforeSend hook, sends, and passes the response to
 * onResponseReceived. Any exception in these steps goes to onError, and closeConnection then
 * closes the response and the client. Subclasses supply the three hooks and may add headers or a
 * body through addHeaders and setData, which both act on the request built in the constructor.
 */
package com.norvivex.recorder.kenwood_server.network.request;

import com.norvivex.recorder.network.HttpClientFactory;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.dc.common.ExceptionUtils;

public abstract class Request {

    private static final Logger LOGGER = LoggerFactory.getLogger(Request.class.getName());

    private static final String API_VERSION = "0.3";

    private final Method method;
    private final String url;
    private final String key;

    private final HttpUriRequest httpUriRequest;

    private CloseableHttpClient httpClient;
    private CloseableHttpResponse httpResponse;

    public Request(Method method, String url) {
        this(method, url, null);
    }

    public Request(Method method, String url, String key) {
        this.method = method;
        this.url = url;
        this.key = key;
        // Built once here, so the method and URL stay fixed for the object's life. A null result,
        // from an unsupported method or a rejected URL, makes execute fail at the header step and
        // end in onError.
        this.httpUriRequest = buildHttpUriRequest();
    }

    public void execute() {
        try {
            httpClient = HttpClientFactory.getInstance().build();
            try {
                // Defaults are set before onBeforeSend, so a subclass header of the same name set
                // there replaces them.
                addDefaultHeaders();
                onBeforeSend();
                httpResponse = httpClient.execute(httpUriRequest);
                onResponseReceived(httpResponse);
            } catch (Exception exception) {
                LOGGER.error(exception.getMessage());
                onError();
            }
            // Runs whether the exchange succeeded or onError was called.
            closeConnection();
        } catch (Exception exception) {
            LOGGER.error(exception.getMessage());
        }
    }

    public void closeConnection() {
        try {
            if (httpResponse != null) {
                httpResponse.close();
            }
        } catch (Exception exception) {
            LOGGER.error(ExceptionUtils.buildStackTrace(exception));
        }
        // Separate try blocks, so a failure closing the response still lets the client be closed.
        try {
            httpClient.close();
        } catch (Exception exception) {
            LOGGER.error(exception.getMessage());
        }
    }

    protected abstract void onBeforeSend();

    protected abstract void onResponseReceived(HttpResponse response);

    protected abstract void onError();

    /**
     * Uses setHeader, so each entry replaces any header already set under that name instead of
     * adding a second one.
     */
    protected void addHeaders(Map<String, String> headers) {
        for (Map.Entry<String, String> header : headers.entrySet()) {
            httpUriRequest.setHeader(header.getKey(), header.getValue());
        }
    }

    /**
     * Attaches a UTF-8 body only to POST and PUT, whose requests enclose an entity; for GET and
     * DELETE the data is silently ignored. It must be called before the request is sent, for
     * example in onBeforeSend.
     */
    protected void setData(String data) {
        if (httpUriRequest instanceof HttpEntityEnclosingRequestBase) {
            try {
                StringEntity entity = new StringEntity(data, StandardCharsets.UTF_8);
                HttpEntityEnclosingRequestBase entityHttpUriRequest = (HttpEntityEnclosingRequestBase) httpUriRequest;
                entityHttpUriRequest.setEntity(entity);
            } catch (Exception exception) {
                LOGGER.error(ExceptionUtils.buildStackTrace(exception));
            }
        }
    }

    private void addDefaultHeaders() {
        Map<String, String> defaultHeaders = new HashMap<>();
        defaultHeaders.put("Accept", "application/json;version=" + API_VERSION);
        defaultHeaders.put("Content-Type", "application/json");
        // The key is sent as "Authorization: Internal <key>"; a null, empty or whitespace-only key
        // sends no Authorization header.
        if (StringUtils.isNotBlank(key)) {
            defaultHeaders.put("Authorization", String.format("Internal %s", key));
        }
        addHeaders(defaultHeaders);
    }

    private HttpUriRequest buildHttpUriRequest() {
        try {
            switch (method) {
                case GET: return new HttpGet(url);
                case POST: return new HttpPost(url);
                case PUT: return new HttpPut(url);
                case DELETE: return new HttpDelete(url);
                // Any Method constant other than these four yields a null request.
                default: return null;
            }
        } catch (Exception exception) {
            LOGGER.error(ExceptionUtils.buildStackTrace(exception));
            return null;
        }
    }

}
