/*
 * Turns a GPS JSON object, or its text, into a GpsPosition. Latitude, longitude and time are read
 * with keys looked up through Globals and are required. Speed and heading use literal keys, are
 * optional, and stay null when absent. Each overload returns null for input it treats as empty.
 */
package com.norvivex.recorder.operations;

import com.norvivex.recorder.Globals;
import com.norvivex.recorder.data.GpsPosition;
import com.norvivex.recorder.utils.UserDataUtils;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONObject;

public class CreateGpsPosition {
    public CreateGpsPosition() {
    }

    public GpsPosition createGpsData(JSONObject inputJSON) throws ParseException {
        // Stays null when inputJSON is null, so the caller gets null instead of an exception.
        GpsPosition gpsPosition = null;
        if (inputJSON != null) {
            //gps
            double lat = inputJSON.getDouble(Globals.getValueString("user_json_key_gps_lat"));
            double lon = inputJSON.getDouble(Globals.getValueString("user_json_key_gps_lon"));
            Date time = UserDataUtils.dateFromString(inputJSON.getString(Globals.getValueString("user_json_key_gps_time")));
            // has() lets missing speed or heading come through as null instead of failing.
            Double speed = inputJSON.has("speed") ? inputJSON.getDouble("speed") : null;
            Double heading = inputJSON.has("heading") ? inputJSON.getDouble("heading") : null;

            gpsPosition = new GpsPosition();
            gpsPosition.setLatitude(lat);
            gpsPosition.setLongitude(lon);
            gpsPosition.setTime(time);
            gpsPosition.setTime(time);
            gpsPosition.setSpeed(speed);
            gpsPosition.setHeading(heading);
        }
        return gpsPosition;
    }

    public GpsPosition createGpsData(String inputJSON) throws ParseException {

        // Only an empty string returns null. A null string throws NullPointerException here, and
        // text that is not a JSON object makes the JSONObject constructor throw JSONException.
        if (!(inputJSON.isEmpty())) {
            JSONObject gps_last = new JSONObject(inputJSON);
            double lat = gps_last.getDouble(Globals.getValueString("user_json_key_gps_lat"));
            double lon = gps_last.getDouble(Globals.getValueString("user_json_key_gps_lon"));
            Date time = UserDataUtils.dateFromString(gps_last.getString(Globals.getValueString("user_json_key_gps_time")));
            Double speed = gps_last.has("speed") ? gps_last.getDouble("speed") : null;
            Double heading = gps_last.has("heading") ? gps_last.getDouble("heading") : null;
            GpsPosition gpsPosition = new GpsPosition();
            gpsPosition.setLatitude(lat);
            gpsPosition.setLongitude(lon);
            gpsPosition.setTime(time);
            gpsPosition.setSpeed(speed);
            gpsPosition.setHeading(heading);
            return gpsPosition;
        } else {
            return null;
        }
    }
}
