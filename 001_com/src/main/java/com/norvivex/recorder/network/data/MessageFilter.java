package com.norvivex.recorder.network.data;

/**
 * Filter of the message list: the common filter plus receiver, sender, or either of them.
 */
public class MessageFilter extends DataFilterWithTime {

    private Integer receiverId;
    private Integer senderId;
    private Integer senderOrUserId;

    public Integer getReceiverId() {
        return receiverId;
    }

    public void setReceiverId(int receiverId) {
        this.receiverId = receiverId;
    }

    public Integer getSenderId() {
        return senderId;
    }

    public void setSenderId(int senderId) {
        this.senderId = senderId;
    }

    public Integer getSenderOrUserId() {
        return senderOrUserId;
    }

    public void setSenderOrUserId(int senderOrUserId) {
        this.senderOrUserId = senderOrUserId;
    }
}
