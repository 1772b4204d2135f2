/*
 * Holds in memory the map centre latitude, longitude and zoom that the controller reads at start
 * and writes after each scroll or mouse release; all three read 0.0 until set. The nested Settings
 * enum pairs each map value with an integer key and a default.
 */
package com.norvivex.recorder.gui.controllers.onmap;

import com.norvivex.recorder.gui.controllers.lists.ServerListController;

import java.util.logging.Logger;

public class OnmapSettings {

    private static final Logger LOGGER = Logger.getLogger(ServerListController.class.getName());

    private static final String DEF_LOCATION = "def_location";

    private double lattitude;
    private double longitude;
    private double zoom;

    /**
     * Keys run 0 to 2 in the order latitude, longitude, zoom.
     */
    public enum Settings {
        default_map_lat(0, 51),
        default_map_lon(1, 10.5D),
        default_map_zoom(2, 7);
        private final int key;

        private final double defaultValue;

        private Settings(int key, double def) {
            this.key = key;
            this.defaultValue = def;
        }

        public int getKey() {
            return key;
        }

        public double getDefaultValue() {
            return defaultValue;
        }

    }

    public OnmapSettings() {
    }

    /**
     * Sets all three values together and returns true in every case.
     */
    public boolean setPosition(double lat,double lon, double zoom) {
        setLattitude(lat);
        setLongitude(lon);
        setZoom(zoom);
        return true;
    }

    public double getLattitude() {
        return lattitude;
    }

    public void setLattitude(double value) {
        lattitude = value;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double value) {
        longitude = value;
    }

    public double getZoom() {
        return zoom;
    }

    public void setZoom(double value) {
        zoom = value;
    }

}
