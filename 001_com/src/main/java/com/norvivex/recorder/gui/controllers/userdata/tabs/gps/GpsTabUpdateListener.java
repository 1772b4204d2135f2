/*
 * Notified with a user's id and GPS positions when the GPS tab updates.
 */
package com.norvivex.recorder.gui.controllers.userdata.tabs.gps;

import com.norvivex.recorder.data.GpsPosition;

import java.util.List;

public interface GpsTabUpdateListener {
    void onGpsTabUpdated(int userId, List<GpsPosition> gpsPositionList);
}
