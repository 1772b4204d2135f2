/*
 * Maps each message subtype to a four-letter wire code and to a display label; getByValue turns a
 * code back into a constant, and getLabel picks a text key for each constant and resolves it
 * through Globals.getStringString.
 */
package com.norvivex.recorder.data;

import com.norvivex.recorder.Globals;

public enum MessageSubtype {
    Default("DFLT"),
    Email("EMEM"),
    ConnectionEstablished("CEST"),
    EmergencySOS("EMSS"),
    EmergencyManDown("EMMD"),
    EmergencyNoMotion("EMNM"),
    EmergencyPeriodicCheck("EMPC"),
    EmergencyImpact("EMIM"),
    EmergencyBatteryWarning("EMBW"),
    EmergencyBatteryAlarm("EMBA"),

    EmergencyConnectionLost("EMCL"),

    MaximumStayTimerElapsed("MSTE"),
    PassingIn("PAIN"),
    PassingOut("POUT"),

    Connection("CONN"),
    EmptyZone("EMZN");

    /**
     * Four-letter code for the constant; all sixteen codes differ, so each code maps back to
     * exactly one constant.
     */
    private final String value;

    MessageSubtype(String value) {
        this.value = value;
    }

    /**
     * Scans the constants in declaration order and returns the first whose code equals the
     * argument; an unknown code or null falls back to Default, so "EMSS" gives EmergencySOS while
     * "XXXX" and null both give Default, the same as "DFLT".
     */
    public static MessageSubtype getByValue(String value) {
        for (MessageSubtype messageSubtype: MessageSubtype.values()) {
            if (messageSubtype.getValue().equals(value)) {
                return messageSubtype;
            }
        }

        return Default;
    }

    public String getValue() {
        return value;
    }


    /**
     * Every constant has its own case, so the default branch with the "e_unknown" key is reached
     * only if a constant is added without one; Default uses the "s_default" key while all others
     * use "e_" keys.
     */
    public String getLabel() {
        switch (this) {
            case Default: {
                return Globals.getStringString("s_default");
            }
            case Email: {
                return Globals.getStringString("e_email");
            }
            case ConnectionEstablished: {
                return Globals.getStringString("e_connection_established");
            }
            case EmergencySOS: {
                return Globals.getStringString("e_sos");
            }
            case EmergencyManDown: {
                return Globals.getStringString("e_mandown");
            }
            case EmergencyNoMotion: {
                return Globals.getStringString("e_no_motion");
            }
            case EmergencyPeriodicCheck: {
                return Globals.getStringString("e_per_check");
            }
            case EmergencyImpact: {
                return Globals.getStringString("e_impact");
            }
            case EmergencyBatteryWarning: {
                return Globals.getStringString("e_battery_warning");
            }
            case EmergencyBatteryAlarm: {
                return Globals.getStringString("e_battery_alarm");
            }
            case EmergencyConnectionLost: {
                return Globals.getStringString("e_connection_lost");
            }
            case MaximumStayTimerElapsed: {
                return Globals.getStringString("e_max_stay");
            }
            case PassingIn: {
                return Globals.getStringString("e_passing_in");
            }
            case PassingOut: {
                return Globals.getStringString("e_passing_out");
            }
            case Connection: {
                return Globals.getStringString("e_connection");
            }
            case EmptyZone: {
                return Globals.getStringString("e_empty_zone");
            }
            default: {
                return  Globals.getStringString("e_unknown");
            }
        }
    }
}
