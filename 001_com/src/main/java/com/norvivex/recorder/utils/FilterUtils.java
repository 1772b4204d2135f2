/*
 * Decides whether one row of data passes a filter made of a column choice, a comparison choice and
 * a typed value. checkData picks the type-specific method from the runtime type of the row. That
 * method returns true at once when the typed value is empty; otherwise it turns the chosen column
 * into display text and passes it to check, which applies contains, not contains, is or is not. A
 * column or comparison label that matches none of the known ones makes the row fail.
 */
package com.norvivex.recorder.utils;

import com.norvivex.recorder.Globals;
import com.norvivex.recorder.data.ChannelChange;
import com.norvivex.recorder.data.ConnectionChange;
import com.norvivex.recorder.data.GpsPosition;
import com.norvivex.recorder.data.IndividualCall;
import com.norvivex.recorder.data.NameChange;
import com.norvivex.recorder.gui.filters.Filter;
import com.norvivex.recorder.kenwood_server.model.Record;
import com.norvivex.recorder.kenwood_server.util.RecordUtils;

public class FilterUtils {

    /**
     * Latitude and longitude are compared as degrees-minutes-seconds text and time as
     * stringFromDate text, so the typed value must match that text, not a raw number.
     */
    public static boolean checkGPSData(Filter filterView, GpsPosition gpsPosition) {
        // An empty value lets every row through, whatever column and comparison are chosen.
        if (filterView.getTextFieldValue().getText().isEmpty()) return true;

        if (filterView.getMenuButtonColumn().getText()
            .equals(Globals.getValueString("user_column_name_latitude"))) {
                return check(filterView, UserDataUtils.coordinateToDMS(gpsPosition.getLatitude(), GPSType.LAT));
        } else if (filterView.getMenuButtonColumn().getText()
            .equals(Globals.getStringString("user_column_name_longitude"))) {
                return check(filterView, UserDataUtils.coordinateToDMS(gpsPosition.getLongitude(), GPSType.LON));
        } else if (filterView.getMenuButtonColumn().getText()
            .equals(Globals.getStringString("user_column_name_time"))) {
                return check(filterView, UserDataUtils.stringFromDate(gpsPosition.getTime()));
        }

        // No known column label matched.
        return false;
    }

    /**
     * The id is compared through its toString text; the name is compared as is.
     */
    public static boolean checkChannelData(Filter filterView, ChannelChange channelChange) {
        if (filterView.getTextFieldValue().getText().isEmpty()) return true;

        if (filterView.getMenuButtonColumn().getText()
            .equals(Globals.getStringString("user_column_name_id"))) {
                return check(filterView, channelChange.getId().toString());
        } else if (filterView.getMenuButtonColumn().getText()
            .equals(Globals.getStringString("user_column_name_channel_name"))) {
                return check(filterView, channelChange.getName());
        } else if (filterView.getMenuButtonColumn().getText()
            .equals(Globals.getStringString("user_column_name_time"))) {
                return check(filterView, UserDataUtils.stringFromDate(channelChange.getTime()));
        }

        return false;
    }

    public static boolean checkNamesData(Filter filterView, NameChange nameChange) {
        if (filterView.getTextFieldValue().getText().isEmpty()) return true;

        if (filterView.getMenuButtonColumn().getText()
            .equals(Globals.getValueString("user_column_name_name"))) {
                return check(filterView, nameChange.getName());
        } else if (filterView.getMenuButtonColumn().getText()
            .equals(Globals.getStringString("user_column_name_time"))) {
                return check(filterView, UserDataUtils.stringFromDate(nameChange.getTime()));
        }

        return false;
    }

    /**
     * Connected and disconnected times are both matched as stringFromDate text.
     */
    public static boolean checkConnectionsData(Filter filterView, ConnectionChange connectionChange) {
        if (filterView.getTextFieldValue().getText().isEmpty()) return true;

        if (filterView.getMenuButtonColumn().getText()
            .equals(Globals.getStringString("user_column_name_connected"))) {
                return check(filterView, UserDataUtils.stringFromDate(connectionChange.getConnected()));
        } else if (filterView.getMenuButtonColumn().getText()
            .equals(Globals.getStringString("user_column_name_disconnected"))) {
                return check(filterView, UserDataUtils.stringFromDate(connectionChange.getDisconnected()));
        }
        
        return false;
    }

    /**
     * Most column labels here are fixed English text; only the time column is compared with a
     * localized label.
     */
    public static boolean checkIndividualCallData(Filter filterView, IndividualCall individualCall) {
        if (filterView.getTextFieldValue().getText().isEmpty()) return true;

        if (filterView.getMenuButtonColumn().getText().equals("ID")) {
            return check(filterView, String.valueOf(individualCall.getId()));
        } else if (filterView.getMenuButtonColumn().getText().equals("Sender ID")) {
            return check(filterView, String.valueOf(individualCall.getSenderId()));
        } else if (filterView.getMenuButtonColumn().getText().equals("Sender name")) {
            return check(filterView, individualCall.getSenderName());
        } else if (filterView.getMenuButtonColumn().getText().equals("Sender alias")) {
            return check(filterView, individualCall.getSenderAlias());
        } else if (filterView.getMenuButtonColumn().getText().equals("Receiver ID")) {
            return check(filterView, String.valueOf(individualCall.getUserId()));
        } else if (filterView.getMenuButtonColumn().getText().equals("Receiver name")) {
            return check(filterView, individualCall.getUserName());
        } else if (filterView.getMenuButtonColumn().getText().equals("Receiver alias")) {
            return check(filterView, individualCall.getUserAlias());
        } else if (filterView.getMenuButtonColumn().getText().equals("Direction")) {
            return check(filterView, individualCall.getDirection());
        } else if (filterView.getMenuButtonColumn().getText().equals(Globals.getStringString("user_column_name_time"))) {
            return check(filterView, UserDataUtils.stringFromDate(individualCall.getTime()));
        } else if (filterView.getMenuButtonColumn().getText().equals("Missed")) {
            // Missed calls show as the localized yes and others as -, so the filter Missed, is, -
            // keeps the calls that were not missed.
            return check(filterView, individualCall.getMissed() ? Globals.getStringString("yes") : "-");
        } else if (filterView.getMenuButtonColumn().getText().equals("Length")) {
            // Length is matched in its stringFromSeconds form, not as a number of seconds.
            return check(filterView, UserDataUtils.stringFromSeconds(individualCall.getLength()));
        }
        
        return false;
    }

    /**
     * Types are tried in this order; a row of any other type, or null, fails the filter.
     */
    public static <T> boolean checkData(Filter filterView, T data) {
        if (data instanceof GpsPosition) {
            return FilterUtils.checkGPSData(filterView, (GpsPosition) data);
        } else if (data instanceof ChannelChange) {
            return FilterUtils.checkChannelData(filterView, (ChannelChange) data);
        } else if (data instanceof NameChange) {
            return FilterUtils.checkNamesData(filterView, (NameChange) data);
        } else if (data instanceof ConnectionChange) {
            return FilterUtils.checkConnectionsData(filterView, (ConnectionChange) data);
        } else if (data instanceof IndividualCall) {
            return FilterUtils.checkIndividualCallData(filterView, (IndividualCall) data);
        } else if (data instanceof Record) {
            return FilterUtils.checkRecordData(filterView, (Record) data);
        }
        return false;
    }
    
    /**
     * Column labels are fixed English strings. The Type text is lowercased, so typed values must
     * be lower case to match it.
     */
    public static boolean checkRecordData(Filter filterView, Record record) {
        if (filterView.getTextFieldValue().getText().isEmpty()) return true;

        switch (filterView.getMenuButtonColumn().getText()) {
            case "ID": return check(filterView, String.valueOf(record.getId()));
            case "Source ID": return check(filterView, String.valueOf(record.getSourceId()));
            case "Destination ID": return check(filterView, String.valueOf(record.getDestinationId()));
            case "Type": return check(filterView, RecordUtils.getCallTypeString(record.getCallType()).toLowerCase());
            // Emergency is compared as the text true or false.
            case "Emergency": return check(filterView, String.valueOf(record.isEmergency()));
            // Time comes from the record's update time, formatted by RecordUtils.
            case "Time": return check(filterView, RecordUtils.getFormattedTime(record.getUpdateTime()));
            case "Duration": return check(filterView, UserDataUtils.stringFromSeconds(record.getDuration()));
        }

        // No case matched the chosen column.
        return false;
    }

    /**
     * Matching is exact and case-sensitive. For example, data 3125 with value 12 passes contains
     * and fails is; with value 3125 it passes is and fails is not.
     */
    public static Boolean check(Filter filterView, String data) {
        if (filterView.getMenuButtonParameter().getText()
                .equals(Globals.getStringString("filter_contains"))) {
                    return data.contains(filterView.getTextFieldValue().getText());
        } else if (filterView.getMenuButtonParameter().getText()
                .equals(Globals.getStringString("filter_not_contains"))) {
                    return !data.contains(filterView.getTextFieldValue().getText());
        } else if (filterView.getMenuButtonParameter().getText()
                .equals(Globals.getStringString("filter_is"))) {
                    return data.equals(filterView.getTextFieldValue().getText());
        } else if (filterView.getMenuButtonParameter().getText()
                .equals(Globals.getStringString("filter_is_not"))) {
                    return !data.equals(filterView.getTextFieldValue().getText());
        }
        // An unknown comparison label makes the row fail, even when a value has been typed.
        return false;
    }
}
