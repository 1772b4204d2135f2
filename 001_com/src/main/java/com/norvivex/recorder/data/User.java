/*
 * Mutable holder for one user's name, ids, current GPS position and histories of connection, name,
 * channel and position changes; it only stores and returns values, with no checks or copying.
 */
package com.norvivex.recorder.data;

import java.util.List;

public class User {

    private String name;
    /**
     * Boxed, so it can be null when no server id is set, unlike userId, which starts at 0.
     */
    private Long serverId;
    private int userId;
    /**
     * Single current position, kept apart from gpsPositionList; since the field shares its type's
     * name, the other declarations spell the type with its full package.
     */
    private GpsPosition GpsPosition;
    private List<ConnectionChange> connectionDateList;
    private List<NameChange> nameChangeList;
    private List<ChannelChange> channelChangeList;
    private List<com.norvivex.recorder.data.GpsPosition> gpsPositionList;

    /**
     * Leaves all four lists null until their setters are called.
     */
    public User() {
    }

    /**
     * Stores the given lists by reference, so later changes the caller makes to them show up in
     * this user.
     */
    public User(List<com.norvivex.recorder.data.GpsPosition> gpsPositionList,
                List<ChannelChange> channelChangeList, List<NameChange> nameChangeList,
                List<ConnectionChange> connectionDateList) {
        this.gpsPositionList = gpsPositionList;
        this.channelChangeList = channelChangeList;
        this.nameChangeList = nameChangeList;
        this.connectionDateList = connectionDateList;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getServerId() {
        return serverId;
    }

    public void setServerId(Long serverId) {
        this.serverId = serverId;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public com.norvivex.recorder.data.GpsPosition getGpsPosition() {
        return GpsPosition;
    }

    public void setGpsPosition(com.norvivex.recorder.data.GpsPosition GpsPosition) {
        this.GpsPosition = GpsPosition;
    }

    /**
     * Returns the same list as getConnectionDateList; likewise getNameList and getNameChangeList
     * return one shared list.
     */
    public List<ConnectionChange> getConnectionList() {
        return connectionDateList;
    }

    public List<NameChange> getNameList() {
        return nameChangeList;
    }

    public List<ChannelChange> getChannelChangeList() {
        return channelChangeList;
    }

    public void setChannelChangeList(List<ChannelChange> channelChangeList) {
        this.channelChangeList = channelChangeList;
    }

    public List<com.norvivex.recorder.data.GpsPosition> getGpsPositionList() {
        return gpsPositionList;
    }

    public void setGpsPositionList(List<com.norvivex.recorder.data.GpsPosition> gpsPositionList) {
        this.gpsPositionList = gpsPositionList;
    }

    public List<ConnectionChange> getConnectionDateList() {
        return connectionDateList;
    }

    public void setConnectionDateList(List<ConnectionChange> connectionDateList) {
        this.connectionDateList = connectionDateList;
    }

    public List<NameChange> getNameChangeList() {
        return nameChangeList;
    }

    public void setNameChangeList(List<NameChange> nameChangeList) {
        this.nameChangeList = nameChangeList;
    }

    /**
     * Final, so subclasses keep this format; a user named "Desk" with userId 12 prints "Desk
     * (12)", and a new user with nothing set prints "null (0)".
     */
    @Override
    public final String toString() {
        return name + " (" + userId + ")";
    }
}
