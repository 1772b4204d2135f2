/*
 * Posts a server's connection info to deactivate_logger.json, mirroring the activate request;
 * everything except the path comes from RecordingOperation.
 */
package com.norvivex.recorder.network.operations.recording;

import com.norvivex.recorder.data.Server;

public class DeactivateRecorderOperation extends RecordingOperation {

    public DeactivateRecorderOperation(String backendUrl, Server server) {
        super(backendUrl, server);
    }

    @Override
    protected String getMethodName() {
        return "deactivate_logger.json";
    }
}
