/*
 * Maps each call data kind to a string id; All uses the wildcard "*".
 */
package com.norvivex.recorder.network.operations.calls.data;

public enum CallDataType
{
    Ptt("ptt"), ListenerList("listener"), All("*");

    CallDataType(String id)
    {
        this.id = id;
    }

    public String getId()
    {
        return id;
    }

    private final String id;
}
