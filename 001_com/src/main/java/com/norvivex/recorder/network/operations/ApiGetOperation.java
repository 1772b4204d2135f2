/*
 * Base class for GET requests whose target URI is rebuilt on each getURI call. The base url and
 * the method name supplied by the subclass form the path. OperationUtils then combines that path
 * with the extra parameters and the subclass's own pairs.
 */
package com.norvivex.recorder.network.operations;

import com.norvivex.recorder.network.data.ParameterList;

import java.net.URI;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.message.BasicNameValuePair;
import org.jetbrains.annotations.NotNull;

public abstract class ApiGetOperation extends HttpGet implements ApiOperation {

    protected final String url;
    protected ParameterList extraParametersList = new ParameterList();

    public ApiGetOperation(String url) {
        this.url = url;
    }

    @Override
    public URI getURI() {
        return OperationUtils.buildApiOperationUri(extraParametersList, buildBaseUri(url), getNameValuePairs());
    }

    public ParameterList getExtraParametersList() {
        return extraParametersList;
    }

    @Override
    public void addParameter(String key, String value) {
        extraParametersList.add(new BasicNameValuePair(key, value));
    }

    protected abstract ParameterList getNameValuePairs();

    protected abstract String getMethodName();

    @NotNull
    protected URI buildBaseUri(String url) {
        // With url "base" and method name "own_servers.json", this gives "base/own_servers.json".
        // URI.create throws IllegalArgumentException for invalid syntax.
        return URI.create(String.format("%s/%s", url, getMethodName()));
    }
}
