/*
 * Holds one individual call record as a Call subclass, adding the server, sender and user
 * identities, direction, time, flags and length. It does not override getType, so it reports
 * AUDIO_CALL from Call, and its own id is the one stored in Call.
 */
package com.norvivex.recorder.data;

import java.util.Date;

/**
 * Individual (one to one) call: the sender calls the user.
 */
public class IndividualCall extends Call {

    /**
     * The int ids default to 0 until set, so an id of 0 cannot be told apart from an id that was
     * never filled in.
     */
    private int serverId;
    private int senderId;
    private String senderName;
    private String senderAlias;
    private int userId;
    private String userName;
    private String userAlias;
    /**
     * Direction is free text, and no allowed values are checked here.
     */
    private String direction;
    /**
     * getTime hands out the stored Date object itself, so changing the returned Date changes this
     * record.
     */
    private Date time;
    private boolean missed;
    /**
     * Set apart from missed, so a call can be both missed and without data, or have neither flag
     * set.
     */
    private boolean dataNotExist;
    /**
     * Milliseconds, so 90000 is a call of a minute and a half.
     */
    private long length;

    public int getServerId() {
        return serverId;
    }

    public void setServerId(int serverId) {
        this.serverId = serverId;
    }

    public int getSenderId() {
        return senderId;
    }

    public void setSenderId(int senderId) {
        this.senderId = senderId;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public String getSenderAlias() {
        return senderAlias;
    }

    public void setSenderAlias(String senderAlias) {
        this.senderAlias = senderAlias;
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

    public String getUserAlias() {
        return userAlias;
    }

    public void setUserAlias(String userAlias) {
        this.userAlias = userAlias;
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public boolean getMissed() {
        return missed;
    }

    public void setMissed(boolean missed) {
        this.missed = missed;
    }

    public boolean isDataNotExist() {
        return dataNotExist;
    }

    public void setDataNotExist(boolean dataNotExist) {
        this.dataNotExist = dataNotExist;
    }

    /**
     * Length of the record in milliseconds.
     */
    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }
}
