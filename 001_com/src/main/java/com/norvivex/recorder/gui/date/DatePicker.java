/*
 * Combines a date picker and a time text field into one date and time value, and reports every
 * edit to registered listeners. Each change of the date value or the time text calls each listener
 * with this picker, so setDateTime, which may change both, can notify twice. getDateTime and
 * setDateTime convert between the two fields and a Date in the default time zone.
 */
package com.norvivex.recorder.gui.date;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;
import javafx.geometry.Pos;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;

public class DatePicker extends HBox {

    private final DatePickerType type;
    private final TDatePicker uiDate;
    private final TimeTextField uiTime;
    private final List<DatePickerListener> listeners = new ArrayList<>();

    public DatePicker(DatePickerType type) {
        // Spacing of 5 pixels between the date and time controls.
        super(5);

        this.type = type;

        this.uiDate = new TDatePicker();
        this.uiTime = new TimeTextField();

        uiTime.setAlignment(Pos.CENTER);
        uiTime.setPrefWidth(170);

        // Listeners fire on every change, including each keystroke in the time field and each
        // update made from code.
        uiDate.valueProperty().addListener((obs, oldValue, newValue) -> onInputChanged());
        uiTime.textProperty().addListener((obs, oldValue, newValue) -> onInputChanged());

        getChildren().addAll(uiDate, uiTime);
    }

    private void onInputChanged() {
        listeners.forEach(l -> l.onChanged(this));
    }


    public void addListener(DatePickerListener listener) {
        this.listeners.add(listener);
    }

    /**
     * Drops every listener at once; a single listener cannot be removed.
     */
    public void removeListeners() {
        this.listeners.clear();
    }

    public Date getDateTime() {
        if (uiDate.getValue() != null) {
            Calendar c = Calendar.getInstance();
            // Month is zero based in Calendar, so March (3) becomes 2. Fields are read in the
            // default time zone, matching setDateTime, so a round trip keeps the value.
            c.set(uiDate.getValue().getYear(),
                    uiDate.getValue().getMonthValue() - 1,
                    uiDate.getValue().getDayOfMonth(),
                    uiTime.getHours(),
                    uiTime.getMinutes(),
                    uiTime.getSeconds());
            // Milliseconds are reset so the value does not depend on the current time.
            c.set(Calendar.MILLISECOND, 0);
            return c.getTime();
        } else {
            // With no date chosen the result is the epoch, and any time typed is ignored.
            return new Date(0);
        }
    }

    public void setDateTime(Date newValue) {
        if (newValue != null) {
            // Splits the value in the default time zone, the same zone getDateTime reads in.
            Calendar c = Calendar.getInstance();
            c.setTime(newValue);

            uiDate.setValue(LocalDate.of(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH)));

            String hStr = String.valueOf(c.get(Calendar.HOUR_OF_DAY));
            String mStr = String.valueOf(c.get(Calendar.MINUTE));
            String sStr = String.valueOf(c.get(Calendar.SECOND));

            // Each part is zero padded to two digits, so 9:05:07 becomes 09:05:07.
            uiTime.setText(
                    (hStr.length() < 2 ? "0".concat(hStr) : hStr).concat(":").concat(
                            (mStr.length() < 2 ? "0".concat(mStr) : mStr).concat(":").concat(
                                    sStr.length() < 2 ? "0".concat(sStr) : sStr)));
        } else {

            // A null value clears the date and resets the time to midnight; getDateTime then
            // returns the epoch.
            uiDate.setValue(null);
            uiTime.setText("00:00:00");
        }
    }


    public ObjectProperty<LocalDate> getUiDateProperty() {
        return uiDate.valueProperty();
    }

    public StringProperty getUiTimeProperty() {
        return uiTime.textProperty();
    }

    public void setTooltip(Tooltip tooltip) {
        // One tooltip object is shared by both controls.
        uiTime.setTooltip(tooltip);
        uiDate.setTooltip(tooltip);
    }


    public DatePickerType getType() {
        return type;
    }
}
