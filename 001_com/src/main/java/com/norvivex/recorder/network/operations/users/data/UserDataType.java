/*
 * Lists the kinds of user data that can be requested, each with the id string that goes into the
 * included-data parameter.
 */
package com.norvivex.recorder.network.operations.users.data;

public enum UserDataType
{
    Connected("connected"),
    Disconnected("disconnected"),
    Name("name"),
    Channel("channel"),
    Gps("gps"),
    GpsLast("gps_last"),
    GroupCall("group_call"),
    IndividualCall("individual_call");

    private final String id;

    UserDataType(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
