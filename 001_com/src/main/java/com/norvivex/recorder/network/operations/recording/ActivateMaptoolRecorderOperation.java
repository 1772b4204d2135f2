/*
 * Sends a PUT to api/config/maptool/store_gps under the given base URL. The JSON body's value
 * field holds the activate flag as a quoted string, for example {"value":"true"}. getURI replaces
 * the request URI set by the constructor with the base URL plus that path.
 */
package com.norvivex.recorder.network.operations.recording;

import com.norvivex.recorder.network.data.ParameterList;
import com.norvivex.recorder.network.operations.ApiOperation;
import com.norvivex.recorder.network.operations.OperationUtils;

import java.io.UnsupportedEncodingException;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.jetbrains.annotations.NotNull;

public class ActivateMaptoolRecorderOperation extends HttpPut implements ApiOperation
{
    private final String url;

    public ActivateMaptoolRecorderOperation(String url, boolean activate)
    {
        // super(url) gives the request only the bare base URL, and getURI supplies the full
        // endpoint.
        super(url);
        this.url = url;
        StringEntity entity = null;
        try {
            entity = new StringEntity("{\"value\":\"" + activate + "\"}");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        setEntity((HttpEntity) entity);
    }

    @Override
    public boolean isMicroservicesPoolOperation() {
        return true;
    }

    @Override
    public URI getURI()
    {
        return OperationUtils.buildApiOperationUri(new ParameterList(), buildBaseUri(url), new ParameterList());
    }

    /**
     * Parameters passed in are dropped, and getURI passes only empty parameter lists.
     */
    @Override
    public void addParameter(String parameterName, String parameterValue) {
        // nothing to do
    }

    protected String getMethodName()
    {
        return "api/config/maptool/store_gps";
    }

    @NotNull
    private URI buildBaseUri(String url)
    {
        // A base of base gives base/api/config/maptool/store_gps, and a url ending in a slash
        // would produce a double slash.
        return URI.create(String.format("%s/%s", url, getMethodName()));
    }
}
