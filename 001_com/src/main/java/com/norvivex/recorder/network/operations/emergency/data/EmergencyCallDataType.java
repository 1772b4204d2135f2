/*
 * Maps each emergency data kind to the id that GetEmergencyCallListOperation passes to the
 * included-data parameter; All maps to the wildcard "*".
 */
package com.norvivex.recorder.network.operations.emergency.data;

public enum EmergencyCallDataType
{
    Call("call"), Message("message"), Gps("gps"), All("*");

    EmergencyCallDataType(String id)
    {
        this.id = id;
    }

    public String getId()
    {
        return id;
    }

    private final String id;
}
