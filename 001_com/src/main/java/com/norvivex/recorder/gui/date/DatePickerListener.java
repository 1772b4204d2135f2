/*
 * Callback receiving the DatePicker whose date or time input changed.
 */
package com.norvivex.recorder.gui.date;

public interface DatePickerListener {

    void onChanged(DatePicker datePicker);
}
