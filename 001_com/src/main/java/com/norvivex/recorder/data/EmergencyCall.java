/*
 * Builds an emergency call record from a server JSON object and holds its fields as a plain bean.
 * fromJson reads the id, server id, channel and sender, then the begin and end timestamps, then
 * three optional arrays: call ids, message ids and GPS positions. When the JSON has no "sender"
 * object, the sender comes from the first entry of "listeners_changes". Names pass through
 * ServerText.decode before they are stored. GPS entries are turned into GpsPosition objects by a
 * single CreateGpsPosition instance.
 */
package com.norvivex.recorder.data;

import com.norvivex.recorder.operations.CreateGpsPosition;
import com.norvivex.recorder.utils.ServerText;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javafx.collections.FXCollections;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Emergency call.
 */
public class EmergencyCall extends Call {
  /**
   * Held here and not in Call; getId and setId are overridden to read and write this field.
   */
  private int id;
  private int serverId;
  private int channelId;
  private String channelName;
  private int senderId;
  private String senderName;
  private String senderAlias;
  private Date beginDate;
  private Date endDate;
  /**
   * The three list fields stay null when fromJson finds no matching array, so callers must check
   * for null before using them.
   */
  private List<Integer> callListIds;
  private List<Integer> messageListIds;
  private List<GpsPosition> gpsPositions;

  /**
   * Creates an emergency call from a JSONObject.
   *
   * @param jsonObject The emergency object.
   * @throws ParseException if a date could not be parsed.
   */
  public static EmergencyCall fromJson(JSONObject jsonObject) throws ParseException {
    EmergencyCall result = new EmergencyCall();
    // "id" is preferred and "call_id" is the fallback; getInt throws a JSONException when neither
    // key is present.
    if (jsonObject.has("id")) {
      result.setId(jsonObject.getInt("id"));
    } else {
      result.setId(jsonObject.getInt("call_id"));
    }
    result.setServerId(jsonObject.getInt("server_id"));

    // The channel object is required, and so are its id and name.
    JSONObject channel = jsonObject.getJSONObject("channel");
    result.setChannelId(channel.getInt("id"));
    result.setChannelName(ServerText.decode(channel.getString("name")));

    // Without a sender, the first listener change stands in for it. An empty "listeners_changes"
    // array makes getJSONObject(0) throw. A missing alias leaves senderAlias null.
    if (jsonObject.has("sender")) {
      JSONObject user = jsonObject.getJSONObject("sender");
      result.setSenderId(user.getInt("id"));
      result.setSenderName(ServerText.decode(user.getString("name")));
      if (user.has("alias")) {
        result.setSenderAlias(ServerText.decode(user.getString("alias")));
      }
    } else {
      JSONArray listeners = jsonObject.getJSONArray("listeners_changes");
      JSONObject listener = listeners.getJSONObject(0);
      JSONObject user = listener.getJSONObject("user");
      result.setSenderId(user.getInt("id"));
      result.setSenderName(ServerText.decode(user.getString("name")));
      if (user.has("alias")) {
        result.setSenderAlias(ServerText.decode(user.getString("alias")));
      }
    }

    // Both timestamps must carry three-digit milliseconds and an ISO offset such as Z or +02:00. A
    // mismatch throws a ParseException, which fromJson passes on to its caller.
    result.setBeginDate(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").parse(jsonObject.getString("begin")));
    result.setEndDate(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").parse(jsonObject.getString("end")));
    if (jsonObject.has("calls")) {
      result.setCallListIds(parseIntegerArray(jsonObject.getJSONArray("calls")));
    }
    if (jsonObject.has("messages")) {
      result.setMessageListIds(parseIntegerArray(jsonObject.getJSONArray("messages")));
    }
    if (jsonObject.has("gps")) {
      result.setGpsPosition(parseGpsPositions(jsonObject.getJSONArray("gps")));
    }
    return result;
  }

  /**
   * Copies the array's ints in order; an empty array gives an empty list.
   */
  private static List<Integer> parseIntegerArray(JSONArray integerArray) {
    List<Integer> result = new ArrayList<>();
    for (int i = 0; i < integerArray.length(); i++) {
      result.add(integerArray.getInt(i));
    }
    return result;
  }

  /**
   * Each element is turned back into a JSON string and passed to createGpsData. A ParseException
   * from any element stops the whole parse.
   */
  private static List<GpsPosition> parseGpsPositions(JSONArray gpsPositionArray) throws ParseException {
    List<GpsPosition> result = new ArrayList<>();
    CreateGpsPosition operation = new CreateGpsPosition();
    for (int i = 0; i < gpsPositionArray.length(); i++) {
      result.add(operation.createGpsData(gpsPositionArray.getJSONObject(i).toString()));
    }
    return result;
  }

  @Override
  public int getId() {
    return id;
  }


  @Override
  public void setId(int id) {
    this.id = id;
  }

  public int getServerId() {
    return serverId;
  }


  public void setServerId(int serverId) {
    this.serverId = serverId;
  }

  public int getChannelId() {
    return channelId;
  }

  public void setChannelId(int channelId) {
    this.channelId = channelId;
  }

  public String getChannelName() {
    return channelName;
  }

  public void setChannelName(String channelName) {
    this.channelName = channelName;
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

  public Date getBeginDate() {
    return beginDate;
  }

  public void setBeginDate(Date beginDate) {
    this.beginDate = beginDate;
  }

  public Date getEndDate() {
    return endDate;
  }

  public void setEndDate(Date endDate) {
    this.endDate = endDate;
  }

  public List<Integer> getCallListIds() {
    return callListIds;
  }

  public void setCallListIds(List<Integer> callListIds) {
    this.callListIds = callListIds;
  }

  public List<Integer> getMessageListIds() {
    return messageListIds;
  }

  public void setMessageListIds(List<Integer> messageListIds) {
    this.messageListIds = messageListIds;
  }

  public List<GpsPosition> getGpsPositions() {
    return gpsPositions;
  }

  /**
   * Replaces the whole list, including with null.
   */
  public void setGpsPosition(List<GpsPosition> gpsPositions) {
    this.gpsPositions = gpsPositions;
  }

  /**
   * Appends a single position and creates an observable list first when none exists. If a list
   * from fromJson is already present, the position is added to that list.
   */
  public void setGpsPosition(GpsPosition gpsPosition) {
    if (gpsPositions == null) {
      this.gpsPositions = FXCollections.observableArrayList();
    }
    this.gpsPositions.add(gpsPosition);
  }
}
