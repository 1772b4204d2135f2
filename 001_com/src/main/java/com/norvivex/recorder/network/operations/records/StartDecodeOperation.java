/*
 * Is an HTTP POST that starts conversion of one call record. The record id is formatted into a
 * fixed action path, and getURI joins that path to the base URL given at construction.
 */
package com.norvivex.recorder.network.operations.records;

import com.norvivex.recorder.network.operations.ApiOperation;

import java.net.URI;

import org.apache.http.client.methods.HttpPost;
import org.jetbrains.annotations.NotNull;

public class StartDecodeOperation
        extends HttpPost
        implements ApiOperation {

    private static final String PATH = "actions/call_records/convert/%d/start";

    private final String url;
    private final int recordId;

    public StartDecodeOperation(String url, int recordId) {
        this.url = url;
        this.recordId = recordId;
    }

    @Override
    public URI getURI() {
        return buildBaseUri(url);
    }

    @Override
    public void addParameter(String key, String authorizationKey) {}

    protected String getMethodName() {
        return String.format(PATH, recordId);
    }

    @Override
    public boolean isMicroservicesPoolOperation() {
        return true;
    }

    @NotNull
    private URI buildBaseUri(String url) {
        return URI.create(String.format("%s/%s", url, getMethodName()));
    }
}
