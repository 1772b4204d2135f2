/*
 * Static helpers that turn server JSON into GPS positions, connection changes and group calls, and
 * format dates, coordinates, speeds and headings for display. Server timestamps are parsed with an
 * ISO offset pattern and shown in the default zone as "yyyy.MM.dd HH:mm:ss". The epoch start
 * stands for "no date" in both directions. Date formats are held in ThreadLocals because
 * SimpleDateFormat keeps mutable state, so each thread gets its own instance.
 */
package com.norvivex.recorder.utils;

import com.norvivex.recorder.Globals;
import com.norvivex.recorder.data.ConnectionChange;
import com.norvivex.recorder.data.GpsPosition;
import com.norvivex.recorder.data.GroupCall;
import com.norvivex.recorder.gui.controllers.userdata.JsonOperations;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserDataUtils {

  private static final Logger LOGGER = Logger.getLogger(UserDataUtils.class.getName());
  /**
   * XXX accepts ISO offsets such as "+01:00" or "Z".
   */
  private static final ThreadLocal<DateFormat> SERVER_DATE_FORMAT = ThreadLocal.withInitial(()->
          new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.ENGLISH) );
  /**
   * Formats in the JVM default time zone.
   */
  private static final ThreadLocal<DateFormat> CLIENT_DATE_FORMAT = ThreadLocal.withInitial( ()->
          new SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.ENGLISH) );

  /**
   * Fixed to UTC so a millisecond count prints as a clock time with no zone shift: 3,723,000 gives
   * "01:02:03". Counts of a day or more wrap around.
   */
  private static final ThreadLocal<DateFormat> CLIENT_TIME_FORMAT = ThreadLocal.withInitial( ()-> {
      DateFormat format = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
      format.setTimeZone(TimeZone.getTimeZone("UTC"));
      return format;
  } );

  private static final int MAX_GPS_VALUE = 3; 
  /**
   * Number of decimal places printed for the seconds in coordinateToDMS.
   */
  private static final int DOT_VALUE = 1;
  private static final int NUMBER_OF_BOTTOM_ELEMENTS_VBOX = 1;
  /**
   * One hour in milliseconds, subtracted by correctTrueDateTime.
   */
  private static final long SERVER_TIME_OFFSET = 3600*1000L;
  private static long LOCAL_TIME_OFFSET = 0;
  
  static {
      TimeZone timeZone = Calendar.getInstance().getTimeZone();
      // getRawOffset excludes daylight saving, so this holds the default zone's standard offset,
      // read once at class load.
      LOCAL_TIME_OFFSET=timeZone.getRawOffset();
  }

  /**
   * Puts separator between formatted positions; a null or empty list gives "-".
   */
  public static String gpsPositionsToString(List<GpsPosition> gpsPositions, String separator) {
      if(gpsPositions == null || gpsPositions.size()==0) return "-";
      StringBuilder stringBuilder = new StringBuilder();
      for(GpsPosition gpsPosition : gpsPositions)  {
          stringBuilder.append(gpsPositionToString(gpsPosition));
          if(gpsPositions.indexOf(gpsPosition) < gpsPositions.size()-1) stringBuilder.append(separator);
      }
      return stringBuilder.toString();
  }

  public static String gpsPositionToString(GpsPosition gpsPosition) {
      if(gpsPosition == null) return "-";
      // Latitude and longitude in DMS, then the localized date label and the formatted time.
      return String.format("%s %s %s: %s", coordinateToDMS(gpsPosition.getLatitude(), GPSType.LAT), coordinateToDMS(gpsPosition.getLongitude(), GPSType.LON), Globals.getStringString("label_gps_last_date"), stringFromDate(gpsPosition.getTime()));
  }

  /**
   * Rounds the absolute value to six decimals, takes whole degrees, then gets minutes and seconds
   * by multiplying the fraction by 60 each time. Seconds are rounded to one decimal, and a rounded
   * 60.0 carries into minutes and from there into degrees. Example: 10.999999 gives 10 degrees;
   * 0.999999×60 = 59.99994 gives 59 minutes; 0.99994×60 ≈ 59.9964 rounds to "60.0", so the result
   * is 11°0'0.0" plus N for LAT. The sign only picks the letter: zero counts as N or E, and a type
   * that is neither LAT nor LON adds no letter.
   */
  public static String coordinateToDMS(double coordinateDouble, GPSType gpsType){
      String coordinateString = String.format(Locale.ROOT,"%.6f", Math.abs(coordinateDouble));
      boolean isPositive = (coordinateDouble >= 0);
      double coordinate = Double.parseDouble(coordinateString);
      double mod = coordinate%1;
      int intPart = (int)coordinate;
      int degreesPart = Math.abs(intPart);
      coordinate = mod*60;
      mod = coordinate%1;
      intPart = (int)coordinate;
      int minutesPart = Math.abs(intPart);
      coordinate = mod*60;
      String seconds = String.format(Locale.ROOT,"%."+DOT_VALUE+"f", coordinate);
      if (Double.parseDouble(seconds) >= 60) {
          seconds = String.format(Locale.ROOT,"%."+DOT_VALUE+"f", 0.0);
          minutesPart++;
          if (minutesPart == 60) {
              minutesPart = 0;
              degreesPart++;
          }
      }
      String degrees = String.valueOf(degreesPart);
      String minutes = String.valueOf(minutesPart);
      String output = degrees+"°"+minutes+"'"+seconds+"\"";
      if(gpsType == GPSType.LAT) {
          output += isPositive ? "N" : "S";
      } else if (gpsType == GPSType.LON) {
          output += isPositive ? "E" : "W";
      }
      return output;
  }

  public static Date correctTrueDateTime(Date srcDate){
      // Removes the fixed server hour and adds the local standard offset, so with a local offset
      // of +2 h a date moves 1 h later. A null date throws.
      return new Date(srcDate.getTime() - SERVER_TIME_OFFSET + LOCAL_TIME_OFFSET);
  }

  /**
   * Null, empty and "-" map to the epoch, and so does any string the server pattern cannot parse
   * (logged). Callers therefore always get a Date, and stringFromDate shows the epoch as "-"
   * again.
   */
  public static Date dateFromString(String dateString ){
    if(dateString == null || dateString.equals("") || dateString.equals("-")) return new Date(0L);
    try {
      return  SERVER_DATE_FORMAT.get().parse(dateString);
    } catch (Exception exception) {
        LOGGER.severe(exception.getMessage());
        return new Date(0L);
    }
  }

  public static String stringFromDate(Date date){
    // The epoch is the "no date" marker that dateFromString produces.
    if(date == null || date.equals(new Date(0L))) return "-";
    return CLIENT_DATE_FORMAT.get().format(date);
  }

  public static String speedKMHFromDouble(Double d) {
      // Multiplies by 3.6 (metres per second to km/h) and puts the value with two dot-decimal
      // places into the localized template, so 10.0 gives "36.00". Null gives the "none" label.
      return (d != null) ? String.format(Globals.getStringString("property_kmh"), String.format(Locale.US, "%.2f", d * 3.6)) : Globals.getStringString("direction_none");
  }

  /**
   * Shifts the course at most once toward [0, 360), then picks one of 16 compass sectors of 22.5°
   * centred on the points. Examples: 370 becomes 10 and falls in N, and -30 becomes 330, which is
   * NNW. Every non-NaN angle lands in some branch, so only NaN reaches direction_none.
   */
  public static String directionFromDouble(Double course) {
      String res;

      if (course == null) {
          res = Globals.getStringString("direction_none");
      } else {
          double angle = (course >= 360) ? course - 360 : course;
          if (angle < 0) {
              angle = 360 + angle;
          }

          if (angle >= 348.75 || angle < 11.25) {
              res = "direction_n";
          } else if (angle >= 11.25 && angle < 33.75) {
              res = "direction_nne";
          } else if (angle >= 33.75 && angle < 56.25) {
              res = "direction_ne";
          } else if (angle >= 56.25 && angle < 78.75) {
              res = "direction_ene";
          } else if (angle >= 78.75 && angle < 101.25) {
              res = "direction_e";
          } else if (angle >= 101.25 && angle < 123.75) {
              res = "direction_ese";
          } else if (angle >= 123.75 && angle < 146.25) {
              res = "direction_se";
          } else if (angle >= 146.25 && angle < 168.75) {
              res = "direction_sse";
          } else if (angle >= 168.75 && angle < 191.25) {
              res = "direction_s";
          } else if (angle >= 191.25 && angle < 213.75) {
              res = "direction_ssw";
          } else if (angle >= 213.75 && angle < 236.25) {
              res = "direction_sw";
          } else if (angle >= 236.25 && angle < 258.75) {
              res = "direction_wsw";
          } else if (angle >= 258.75 && angle < 281.25) {
              res = "direction_w";
          } else if (angle >= 281.25 && angle < 303.75) {
              res = "direction_wnw";
          } else if (angle >= 303.75 && angle < 326.25) {
              res = "direction_nw";
          } else if (angle >= 326.25 && angle < 348.75) {
              res = "direction_nnw";
          } else {
              res = "direction_none";
          }

          String val = String.format(Globals.getStringString("property_degree"), String.format(Locale.US, "%.2f", angle));
          // res holds a string key up to here and is replaced by the formatted angle with the
          // localized sector label in parentheses.
          res = String.format("%s (%s)", val, Globals.getStringString(res));
      }

      return res;
  }

  public static String stringFromSeconds(Long seconds) {
      // Null or 0 gives "-"; otherwise the value goes to Date as milliseconds and is printed by
      // the UTC time format.
      if (seconds == null || seconds.longValue() == 0L) return "-";
      return CLIENT_TIME_FORMAT.get().format(new Date(seconds));
  }

  /**
   * Builds one ConnectionChange per array element, in order; malformed JSON throws from the
   * JSONArray constructor.
   */
  public static List<ConnectionChange> createConnectionList(String inputJSON){
      JSONArray jsonArray = new JSONArray(inputJSON);
      List<ConnectionChange> connectionDataObservableList = new ArrayList<>();
      for(int i = 0; i < jsonArray.length(); ++i  ) {
          JSONObject jsonObject = jsonArray.getJSONObject( i );
          connectionDataObservableList.add( buildConnectionDates( jsonObject  ) );

      }
      
      return connectionDataObservableList;
  }

  public static Integer getServerIdFromGateAuthString(String gateAuthString) {
    JSONObject jsonObject = new JSONObject(gateAuthString);
    // getInt throws JSONException when server_id is missing or not numeric.
    return jsonObject.getInt("server_id");
  }

  private static ConnectionChange buildConnectionDates( JSONObject jsonObject) {
      ConnectionChange connectionChange = new ConnectionChange();
        try {
            // An entry without "connected" yields an empty ConnectionChange.
            if(!jsonObject.has("connected") ) {
                return connectionChange;
            }

                // Connection times carry milliseconds, so they use a pattern with .SSS. A parse
                // failure is logged and gives an empty object, like an entry without "connected".
                connectionChange.setConnected( new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").parse(jsonObject.getString("connected")));
            // "disconnected" is optional; when it is absent, only the connected time is set.
            if (jsonObject.has("disconnected")) {
                connectionChange.setDisconnected( new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").parse(jsonObject.getString("disconnected")));
            }

            } catch (Exception ex){
                LOGGER.log(Level.WARNING, ex.getMessage(), ex);
                connectionChange = new ConnectionChange();
           }

      return connectionChange;
  }

  public static ObservableList<GpsPosition> createGpsObservableList(String inputJSON) {
      ObservableList<GpsPosition> gpsPositionList = FXCollections.observableArrayList();
      // An empty string gives an empty observable list without parsing.
      if(!inputJSON.isEmpty()) {
          JSONArray jsonArray = new JSONArray(inputJSON);
          jsonArrayToGpsPotitions(jsonArray, gpsPositionList);
      }
      return gpsPositionList;
  }

    /**
     * "lat" and "lon" are required, since getDouble throws without them. "created_at" goes through
     * dateFromString, so an unparseable value becomes the epoch. Speed and heading are null when
     * absent.
     */
    public static void jsonArrayToGpsPotitions(JSONArray jsonArray, Collection<GpsPosition> gpsPositionList) {
      for(int i = 0; i < jsonArray.length(); i++) {
          JSONObject jsonObject = jsonArray.getJSONObject(i);
          GpsPosition gpsPosition = new GpsPosition();
          double latitude = jsonObject.getDouble("lat");
          double longitude = jsonObject.getDouble("lon");
          Date time = UserDataUtils.dateFromString(jsonObject.get("created_at").toString());
          Double speed = jsonObject.has("speed") ? jsonObject.getDouble("speed") : null;
          Double heading = jsonObject.has("heading") ? jsonObject.getDouble("heading") : null;
          gpsPosition.setLatitude(latitude);
          gpsPosition.setLongitude(longitude);
          gpsPosition.setTime(time);
          gpsPosition.setSpeed(speed);
          gpsPosition.setHeading(heading);
          gpsPositionList.add(gpsPosition);
      }
    }

    /**
     * With merging on, a mergeable call whose group name equals the collector's is chained onto
     * the collector through putNextRecord instead of being added. The collector starts as the
     * list's last element, so merging continues across pages appended by successive calls.
     * Non-mergeable calls are added without resetting the collector: mergeable A1 of group G,
     * non-mergeable B, then mergeable A2 of G adds A1 and B, and A2 goes into A1.
     */
    public static void groupCallsJsonToList(JSONArray jsonArray, List<GroupCall> groupCalls, boolean groupCallsMerge) {
        GroupCall collectRecord = groupCalls.isEmpty() ? null : groupCalls.get(groupCalls.size() - 1);

        for(int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            GroupCall groupCall = JsonOperations.buildGroupCallFromJSON(jsonObject);

            if(groupCallsMerge && groupCall.isChannel4Merge()) {
                // Prefixing "" makes null group names compare as the text "null" instead of
                // throwing.
                if (collectRecord != null && ("" + collectRecord.getGroupName()).equals("" + groupCall.getGroupName())) {
                    collectRecord.putNextRecord(groupCall);
                    continue;
                } else {
                    // A mergeable call of a different group becomes the new collector and is still
                    // added below.
                    collectRecord = groupCall;
                }
            }

            groupCalls.add(groupCall);
        }
    }

    /**
     * Reads coordinates from the nested "gps" object and the time from "time", appends to the
     * given collection and returns that same collection. A position with either coordinate exactly
     * 0 is left out.
     */
    public static Collection<GpsPosition> createGpsEmergencyObservableList(Collection<GpsPosition> gpsPositionList,
                                                                            JSONArray jsonArray) {

        if(jsonArray.length() > 0 ) {
            for(int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                GpsPosition gpsPosition = new GpsPosition();
                double latitude = jsonObject.getJSONObject("gps").getDouble("lat");
                double longitude = jsonObject.getJSONObject("gps").getDouble("lon");
                Date time = UserDataUtils.dateFromString(jsonObject.get("time").toString());
                gpsPosition.setLatitude(latitude);
                gpsPosition.setLongitude(longitude);
                gpsPosition.setTime(time);
                if(latitude != 0. && longitude != 0.  ) {    // skip zero coordinates
                    gpsPositionList.add(gpsPosition);
                }
            }
        }
        return gpsPositionList;
    }

    /**
     * Sorts the caller's list in place by time, oldest first, and returns its last element. A null
     * time throws during the sort, and a null or empty list gives null.
     */
    public static GpsPosition lastPositionFromList(final List<GpsPosition> gpsPositionList) {
        if(gpsPositionList != null && gpsPositionList.size()>0 ) {
            Collections.sort(gpsPositionList, (position1, position2) -> position1.getTime().compareTo(position2.getTime() ) );

            return gpsPositionList.get(gpsPositionList.size() - 1);
        }

        return null;
    }
}
