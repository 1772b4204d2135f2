/*
 * Base for POST requests that hand a server's recorder connection details to a logger endpoint.
 * The constructor builds the whole body as {"connection_info":{"host":…,"port":…,"password":…}}
 * from getHost, getPort and getPassword, and sets the port header. getURI joins the url and the
 * subclass path, so for a url u and activate_logger.json the result is u/activate_logger.json,
 * with only addParameter extras as query parameters.
 */
package com.norvivex.recorder.network.operations.recording;

import com.norvivex.recorder.data.Server;
import com.norvivex.recorder.network.data.ParameterList;
import com.norvivex.recorder.network.operations.ApiOperation;
import com.norvivex.recorder.network.operations.OperationUtils;

import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicNameValuePair;
import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

public abstract class RecordingOperation extends HttpPost implements ApiOperation {
    private final String url;
    private final ParameterList extraParametersList = new ParameterList();

    public RecordingOperation(String url, Server server) {
        this.url = url;

        // The header carries getRecorderPort while the body carries getPort; the two come from
        // different accessors and need not match.
        setHeader("Norvivex-Logger-Connection-Port", String.valueOf(server.getRecorderPort()));

        JSONObject serverObject = new JSONObject();
        serverObject.put("connection_info", buildConnectionInfoObject(server));

        HttpEntity entity = new ByteArrayEntity(serverObject.toString().getBytes());
        setEntity(entity);
    }

    @Override
    public URI getURI() {
        return OperationUtils.buildApiOperationUri(extraParametersList,
                buildBaseUri(url),
                new ParameterList());
    }

    @Override
    public void addParameter(String key, String value) {
        extraParametersList.add(new BasicNameValuePair(key, value));
    }

    abstract protected String getMethodName();

    @NotNull
    private URI buildBaseUri(String url) {
        // URI.create throws IllegalArgumentException if the joined text is not a valid URI, for
        // example one containing spaces.
        return URI.create(String.format("%s/%s", url, getMethodName()));
    }

    @NotNull
    private JSONObject buildConnectionInfoObject(Server server) {
        JSONObject connectionInfoObject = new JSONObject();
        connectionInfoObject.put("host", server.getHost());
        connectionInfoObject.put("port", server.getPort());
        connectionInfoObject.put("password", server.getPassword());

        return connectionInfoObject;
    }
}
