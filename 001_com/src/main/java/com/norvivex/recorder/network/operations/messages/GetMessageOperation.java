/*
 * Requests a single message identified by a server number and a message number, both embedded in
 * the path; the included data types go to the parent unchanged.
 */
package com.norvivex.recorder.network.operations.messages;

import com.norvivex.recorder.network.operations.messages.data.MessageDataType;

import java.util.List;

public class GetMessageOperation extends MessageOperation {

    private final int serverId;
    private final int messageId;

    public GetMessageOperation(String backendUrl, List<MessageDataType> includedData,
                               int serverId, int messageId) {
        super(backendUrl, includedData);
        this.serverId = serverId;
        this.messageId = messageId;
    }

    /**
     * For serverId 3 and messageId 42 this yields message/3/42.json.
     */
    @Override
    protected String getMethodName() {
        return String.format("message/%d/%d.json", serverId, messageId);
    }
}
