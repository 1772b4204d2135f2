/*
 * Marks which role a DatePicker plays, read back through getType.
 */
package com.norvivex.recorder.gui.date;

public enum DatePickerType {
    Default,
    StartDate,
    EndDate
}
