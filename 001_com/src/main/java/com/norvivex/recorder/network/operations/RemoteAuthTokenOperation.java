/*
 * Ends a remote session by sending an HTTP DELETE to the host's api/sessions path, with any
 * parameters from addParameter in the query. getURI rebuilds the URI on every call from the stored
 * host, the extra parameters and the defaults from getNameValuePairs. Subclasses can change the
 * path or the defaults by overriding getMethodName and getNameValuePairs.
 */
package com.norvivex.recorder.network.operations;

import com.norvivex.recorder.network.data.ParameterList;

import java.net.URI;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.message.BasicNameValuePair;
import org.jetbrains.annotations.NotNull;

public class RemoteAuthTokenOperation extends HttpDelete implements ApiOperation
{
    protected ParameterList extraParametersList = new ParameterList();
    protected final String  url;

    public RemoteAuthTokenOperation(final String host)
    {
        url = host;
    }

    @Override
    public URI getURI()
    {
        if (url == null) {
            throw new NullPointerException();
        }

        return OperationUtils.buildApiOperationUri(extraParametersList, buildBaseUri(url), getNameValuePairs());
    }

    protected ParameterList getNameValuePairs()
    {
        // A new list on each call matters: buildApiOperationUri adds the extra parameters into it,
        // so a shared list would grow with every getURI call.
        return new ParameterList();
    }

    protected String getMethodName()
    {
        return "api/sessions";
    }

    @Override
    public void addParameter(final String key, final String value)
    {
        extraParametersList.add(new BasicNameValuePair(key, value));
    }

    @Override
    public boolean isMicroservicesPoolOperation()
    {
        return true;
    }

    @NotNull
    protected URI buildBaseUri(final String host)
    {
        return URI.create(String.format("%s/%s", host, getMethodName()));
    }
}
