/*
 * POST request that sends the given gate auth string as its raw body. Its target is the sessions
 * path under the base url, built through OperationUtils with two parameter lists.
 */
package com.norvivex.recorder.network.operations;

import com.norvivex.recorder.network.data.ParameterList;

import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.jetbrains.annotations.NotNull;

public class GetGateAuthTokenOperation extends HttpPost implements ApiOperation {

    private final String url;
    private final ParameterList extraParametersList = new ParameterList();

    public GetGateAuthTokenOperation(String url, String gateAuth) {
        this.url = url;

        // getBytes uses the platform default charset, so how non-ASCII characters are encoded
        // depends on the device.
        HttpEntity entity = new ByteArrayEntity(gateAuth.getBytes());
        setEntity(entity);
    }

    @Override
    public URI getURI() {
        // The third argument is a fresh empty list, so this operation supplies no pairs of its
        // own.
        return OperationUtils.buildApiOperationUri(extraParametersList, buildBaseUri(url), new ParameterList());
    }

    @Override
    public void addParameter(String key, String value) {

    }

    protected String getMethodName() {
        return "api/sessions";
    }

    @NotNull
    private URI buildBaseUri(String url) {
        return URI.create(String.format("%s/%s", url, getMethodName()));
    }
}
