/*
 * Holds one chat message received from the server: its sender, receiver, text, priority, subtype,
 * send time and an optional attached file. The static fromJson reads a JSON object field by field
 * and passes names, aliases and text through ServerText.decode. For EVENT-priority messages it
 * hands the decoded text to MessageHelper.parseMessageText, so that a leading tag becomes the
 * subtype. The remaining members are accessors over the fields that fromJson fills, and
 * isEmergency groups the two special priority levels.
 */
package com.norvivex.recorder.data;

import com.norvivex.recorder.utils.ServerText;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONObject;

public class Message {

    private static final Logger LOGGER = Logger.getLogger(Message.class.getName());

    private int id;

    private int senderId;
    private String senderName;
    private String senderAlias;

    /**
     * Holds the receiving user's id, or the channel's id for messages that have no user object.
     */
    private int receiverId;
    private String receiverName;
    private String receiverAlias;

    private int serverId;
    /**
     * Stays null when sent_date cannot be parsed, because fromJson only logs the ParseException.
     */
    private Date date;
    private String text;
    private MessageType messageType;
    private PriorityLevel priorityLevel;
    /**
     * Starts as Default, and fromJson replaces it only for EMERGENCY or EVENT priority.
     */
    private MessageSubtype subtype = MessageSubtype.Default;

    private String fileName;
    private String fileHash;
    /**
     * True only when the file object carried canceled set to true; a message without a file keeps
     * false, and fileName and fileHash stay null.
     */
    private boolean fileDeleted;

    /**
     * The keys sender, message_id, server_id, type, priority and sent_date must be present, and
     * without user a channel object with id and name must be present, or org.json throws
     * JSONException. Only a badly formatted date is caught.
     */
    public static Message fromJson(JSONObject messageObject) {

        JSONObject sender = messageObject.getJSONObject("sender");
        int userId = sender.getInt("id");
        // A sender without name gets "-" and without alias an empty string, while a user
        // receiver's missing alias becomes "-".
        String userName = sender.has("name") ? sender.getString("name") : "-";
        String userAlias = sender.has("alias") ? sender.getString("alias") : "";

        Message message = new Message();
        message.setId(messageObject.getInt("message_id"));

        message.setSenderId(userId);
        message.setSenderName(ServerText.decode(userName));
        message.setSenderAlias(ServerText.decode(userAlias));

        // A user object marks a direct message; otherwise the channel's id and name fill the
        // receiver fields and the alias is set to "-".
        if (messageObject.has("user")) {
            JSONObject messageReceiver = messageObject.getJSONObject("user");
            int receiverId = messageReceiver.getInt("id");
            String receiverName = messageReceiver.has("name") ? messageReceiver.getString("name") : "-";
            String receiverAlias = messageReceiver.has("alias") ? messageReceiver.getString("alias") : "-";
            message.setReceiverId(receiverId);
            message.setReceiverName(ServerText.decode(receiverName));
            message.setReceiverAlias(ServerText.decode(receiverAlias));
        } else {
            message.setReceiverId(messageObject.getJSONObject("channel").getInt("id"));
            message.setReceiverName(ServerText.decode(messageObject.getJSONObject("channel").getString("name")));
            message.setReceiverAlias("-");
        }

        message.setServerId(messageObject.getInt("server_id"));
        message.setMessageType(MessageType.fromId(messageObject.getInt("type")));
        message.setPriorityLevel(PriorityLevel.getById(messageObject.getInt("priority")));

        String text = messageObject.has("text") ? messageObject.getString("text") : "";
        // EMERGENCY and EVENT are separate levels, so an EMERGENCY message keeps EmergencySOS with
        // its text only decoded, while EVENT takes its subtype from the text tag.
        if (message.getPriorityLevel() == PriorityLevel.EMERGENCY) {
            message.setSubtype(MessageSubtype.EmergencySOS);
        }
        if (message.getPriorityLevel() == PriorityLevel.EVENT) {
            // The text is decoded before the tag is split off, so the tag must appear in the
            // decoded text: decoded "AB12: fire" gives the text "fire" and a subtype looked up by
            // "AB12".
            Map<String, String> messageInfo = MessageHelper.parseMessageText(ServerText.decode(text));
            message.setText(messageInfo.get("text"));
            message.setSubtype(MessageSubtype.getByValue(messageInfo.get("subtype")));
        } else {
            message.setText(ServerText.decode(text));
        }
        try {
            // The pattern needs seconds, three-digit milliseconds and an XXX zone offset such as Z
            // or +02:00; any other format is logged and leaves date null.
            message.setDate(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").parse(messageObject.getString("sent_date")));
        } catch (ParseException e) {
            LOGGER.severe(String.format("Failed to parse date from data received from server. %s", e.getMessage()));
        }
        if (messageObject.has("file")) {
            JSONObject messageFile = messageObject.getJSONObject("file");
            message.setFileName(messageFile.has("name") ? messageFile.getString("name") : null);
            message.setFileHash(messageFile.has("hash") ? messageFile.getString("hash") : null);
            message.setFileDeleted(messageFile.has("canceled") && messageFile.getBoolean("canceled"));
        }
        return message;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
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

    public Date getDate() {
        return date;
    }

    public void setDate(Date sentDate) {
        this.date = sentDate;
    }

    public int getServerId() {
        return serverId;
    }

    public void setServerId(int serverId) {
        this.serverId = serverId;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public MessageType getMessageType() {
        return messageType;
    }

    public void setMessageType(MessageType messageType) {
        this.messageType = messageType;
    }

    public PriorityLevel getPriorityLevel() {
        return priorityLevel;
    }

    public void setPriorityLevel(PriorityLevel priorityLevel) {
        this.priorityLevel = priorityLevel;
    }

    public MessageSubtype getSubtype() {
        return subtype;
    }

    public void setSubtype(MessageSubtype subtype) {
        this.subtype = subtype;
    }

    public int getReceiverId() {
        return receiverId;
    }

    public void setReceiverId(int receiverId) {
        this.receiverId = receiverId;
    }

    public String getReceiverName() {
        return receiverName;
    }

    public void setReceiverName(String receiverName) {
        this.receiverName = receiverName;
    }

    public String getReceiverAlias() {
        return receiverAlias;
    }

    public void setReceiverAlias(String receiverAlias) {
        this.receiverAlias = receiverAlias;
    }

    /**
     * Counts EVENT messages as emergencies as well as EMERGENCY ones, although fromJson sets
     * EmergencySOS only for EMERGENCY.
     */
    public boolean isEmergency() {
        return priorityLevel == PriorityLevel.EMERGENCY || priorityLevel == PriorityLevel.EVENT;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileHash() {
        return fileHash;
    }

    public void setFileHash(String fileHash) {
        this.fileHash = fileHash;
    }

    public boolean isFileDeleted() {
        return fileDeleted;
    }

    public void setFileDeleted(boolean fileDeleted) {
        this.fileDeleted = fileDeleted;
    }
}
