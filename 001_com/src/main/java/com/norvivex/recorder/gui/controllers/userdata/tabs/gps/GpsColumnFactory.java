/*
 * Builds JavaFX table columns for rows of GpsPosition, one method per column. Each method takes a
 * localized header from Globals and turns the row's value into display text, except the time
 * column, which keeps a Date and draws it with DateCell. Each method then binds the column's
 * preferred width to the DoubleBinding the caller passes in. The methods share no state, and every
 * call returns a new column.
 */
package com.norvivex.recorder.gui.controllers.userdata.tabs.gps;

import com.norvivex.recorder.Globals;
import com.norvivex.recorder.data.GpsPosition;
import com.norvivex.recorder.gui.controllers.userdata.tabs.DateCell;
import com.norvivex.recorder.utils.GPSType;
import com.norvivex.recorder.utils.UserDataUtils;

import java.util.Date;
import java.util.Locale;

import javafx.beans.binding.DoubleBinding;
import javafx.beans.property.SimpleStringProperty;
import javafx.scene.control.TableColumn;
import javafx.scene.control.cell.PropertyValueFactory;

public class GpsColumnFactory {

    public TableColumn<GpsPosition, String> createLatitudeColumn(DoubleBinding dbi) {
        TableColumn<GpsPosition, String> latitudeColumn = new TableColumn<>(Globals.getStringString("user_column_name_latitude"));
        // The property is filled once with a snapshot of the converted latitude. It is not linked
        // to the GpsPosition.
        latitudeColumn.setCellValueFactory(d -> {
            SimpleStringProperty fixedString = new SimpleStringProperty();
            fixedString.setValue(UserDataUtils.coordinateToDMS(d.getValue().getLatitude(), GPSType.LAT));
            return fixedString;
        });
        // Once bound, the width follows the caller's binding. Setting prefWidth directly on this
        // column would throw.
        latitudeColumn.prefWidthProperty().bind(dbi);
        return latitudeColumn;
    }

    public TableColumn<GpsPosition, String> createLongitudeColumn(DoubleBinding dbi) {
        TableColumn<GpsPosition, String> longitudeColumn = new TableColumn<>(Globals.getStringString("user_column_name_longitude"));
        longitudeColumn.setCellValueFactory(d -> {
            SimpleStringProperty fixedString = new SimpleStringProperty();
            fixedString.setValue(UserDataUtils.coordinateToDMS(d.getValue().getLongitude(), GPSType.LON));
            return fixedString;
        });
        longitudeColumn.prefWidthProperty().bind(dbi);
        return longitudeColumn;
    }

    public TableColumn<GpsPosition, String> createSpeedColumn(DoubleBinding dbi) {
        TableColumn<GpsPosition, String> speedColumn = new TableColumn<>(Globals.getStringString("user_column_name_speed"));
        speedColumn.setCellValueFactory(d -> {
            SimpleStringProperty fixedString = new SimpleStringProperty();
            // speed is converted from m/s to km/h
            fixedString.setValue(d.getValue().getSpeed() != null
                    ? String.format(Globals.getStringString("property_kmh"), String.format(Locale.US, "%.2f", d.getValue().getSpeed().doubleValue() * 3.6))
                    : Globals.getStringString("direction_none"));
            return fixedString;
        });
        speedColumn.prefWidthProperty().bind(dbi);
        return speedColumn;
    }

    public TableColumn<GpsPosition, String> createAngleColumn(DoubleBinding dbi) {
        TableColumn<GpsPosition, String> angleColumn = new TableColumn<>(Globals.getStringString("user_column_name_course"));
        angleColumn.setCellValueFactory(d -> {
            SimpleStringProperty fixedString = new SimpleStringProperty();
            fixedString.setValue(UserDataUtils.directionFromDouble(d.getValue().getHeading()));
            return fixedString;
        });
        angleColumn.prefWidthProperty().bind(dbi);
        return angleColumn;
    }

    public TableColumn<GpsPosition, Date> createTimeColumn(DoubleBinding dbi) {
        TableColumn<GpsPosition, Date> timeColumn = new TableColumn<>(Globals.getStringString("user_column_name_time"));
        // PropertyValueFactory finds the "time" accessor on GpsPosition by reflection at runtime.
        // Renaming that accessor leaves the cells empty rather than breaking the build.
        timeColumn.setCellValueFactory(new PropertyValueFactory<>("time"));
        // The factory makes a new DateCell for each cell the table creates.
        timeColumn.setCellFactory(param -> new DateCell<>());
        timeColumn.prefWidthProperty().bind(dbi);
        return timeColumn;
    }
}
