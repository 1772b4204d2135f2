package com.norvivex.recorder.gui.date;

import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;

/**
 * Time of day as HH:mm:ss. Edits that cannot lead to a valid time are refused; a part left empty
 * reads as 0.
 */
public class TimeTextField extends TextField {

    private static final String TIME_PATTERN = "([01]?\\d|2[0-3])?(:([0-5]?\\d)?){0,2}";

    public TimeTextField() {
        super("00:00:00");
        setTextFormatter(new TextFormatter<String>(change ->
                change.getControlNewText().matches(TIME_PATTERN) ? change : null));
    }

    public int getHours() {
        return part(0);
    }

    public int getMinutes() {
        return part(1);
    }

    public int getSeconds() {
        return part(2);
    }

    private int part(int index) {
        String[] parts = getText().split(":");
        return index < parts.length && !parts[index].isEmpty() ? Integer.parseInt(parts[index]) : 0;
    }
}
