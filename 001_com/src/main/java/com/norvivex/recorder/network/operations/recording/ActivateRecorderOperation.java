/*
 * Posts a server's connection info to activate_logger.json; the body, the header and the URI
 * building all come from RecordingOperation.
 */
package com.norvivex.recorder.network.operations.recording;

import com.norvivex.recorder.data.Server;

import org.jetbrains.annotations.NotNull;

public class ActivateRecorderOperation extends RecordingOperation {

    public ActivateRecorderOperation(String backendUrl, Server server) {
        super(backendUrl, server);
    }

    @NotNull
    @Override
    protected String getMethodName() {
        return "activate_logger.json";
    }
}
