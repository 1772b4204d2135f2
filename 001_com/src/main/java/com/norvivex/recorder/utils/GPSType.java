/*
 * Four fixed constants; their declared order sets each one's ordinal, LAT being zero.
 */
package com.norvivex.recorder.utils;

public enum GPSType {
    LAT,LON,SPEED,ANGLE;
}
