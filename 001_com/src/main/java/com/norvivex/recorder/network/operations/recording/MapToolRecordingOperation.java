/*
 * Base for POST requests that hand a server's gate connection details to an endpoint. The
 * constructor does all the body work: it sets the port header and serializes a JSON object of the
 * form {"connection_info":{"host":…,"port":…,"password":…}} from the server's gate host, gate port
 * and password. getURI later joins the url with the subclass's method path and appends only the
 * parameters added through addParameter. Subclasses supply only getMethodName.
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

public abstract class MapToolRecordingOperation extends HttpPost implements ApiOperation {
    private final String url;
    private final ParameterList extraParametersList = new ParameterList();

    public MapToolRecordingOperation(String url, Server server) {
        this.url = url;

        // The header and the body port both come from getGatePort, so they always carry the same
        // value.
        setHeader("Norvivex-Logger-Connection-Port", String.valueOf(server.getGatePort()));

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

    /**
     * Called from getURI and not from the constructor, so an implementation may rely on its own
     * fields being set.
     */
    abstract protected String getMethodName();

    @NotNull
    private URI buildBaseUri(String url) {
        return URI.create(String.format("%s/%s", url, getMethodName()));
    }

    @NotNull
    private JSONObject buildConnectionInfoObject(Server server) {
        JSONObject connectionInfoObject = new JSONObject();
        connectionInfoObject.put("host", server.getGateHost());
        connectionInfoObject.put("port", server.getGatePort());
        connectionInfoObject.put("password", server.getPassword());

        return connectionInfoObject;
    }
}
