/*
 * Lists the data types a message request can include, each with its identifier string.
 */
package com.norvivex.recorder.network.operations.messages.data;

public enum MessageDataType {
    Text("text");

    private final String id;

    MessageDataType(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
