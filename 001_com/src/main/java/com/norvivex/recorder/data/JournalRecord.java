/*
 * Plain holder for one gate journal entry: id, creation time, server, type and subtype texts,
 * user, and an optional position.
 */
package com.norvivex.recorder.data;

import java.util.Date;

/**
 * One entry of the gate journal, with the position it carries when there is one.
 */
public class JournalRecord {

    private int id;
    /**
     * getCreatedAt returns the stored Date object, not a copy.
     */
    private Date createdAt;
    private int serverId;
    /**
     * Type and subtype are free text, and no allowed values are checked here.
     */
    private String type;
    private String subtype;
    private int userId;
    private String userName;
    /**
     * Boxed, so a null pair marks an entry without a position. The two coordinates are set
     * separately, and nothing here keeps them both null or both set.
     */
    private Double gpsLat;
    private Double gpsLon;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public int getServerId() {
        return serverId;
    }

    public void setServerId(int serverId) {
        this.serverId = serverId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSubtype() {
        return subtype;
    }

    public void setSubtype(String subtype) {
        this.subtype = subtype;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public Double getGpsLat() {
        return gpsLat;
    }

    public void setGpsLat(Double gpsLat) {
        this.gpsLat = gpsLat;
    }

    public Double getGpsLon() {
        return gpsLon;
    }

    public void setGpsLon(Double gpsLon) {
        this.gpsLon = gpsLon;
    }
}
