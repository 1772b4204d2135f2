/*
 * Plain holder for one GPS fix. Latitude and longitude are primitive doubles, so an unset one
 * reads as 0.0 and cannot be told apart from a real 0.0.
 */
package com.norvivex.recorder.data;

import java.util.Date;

/**
 * One GPS fix of a user. Speed (m/s) and heading (degrees) are null when the server sent none.
 */
public class GpsPosition {

    private double latitude;
    private double longitude;
    private Date time;
    /**
     * Speed and heading are boxed so that they can stay null. Unboxing a null one into a double
     * throws NullPointerException, so callers must check for null first.
     */
    private Double speed;
    private Double heading;

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public Double getSpeed() {
        return speed;
    }

    public void setSpeed(Double speed) {
        this.speed = speed;
    }

    public Double getHeading() {
        return heading;
    }

    public void setHeading(Double heading) {
        this.heading = heading;
    }
}
