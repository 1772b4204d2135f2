package com.norvivex.recorder.network.data;

/**
 * Filter of the emergency list: the common filter plus the sender.
 */
public class EmergencyCallFilter extends DataFilterWithTime {

    private Integer senderId;

    public Integer getSenderId() {
        return senderId;
    }

    public void setSenderId(int senderId) {
        this.senderId = senderId;
    }
}
