/*
 * Callback told about a changed DateRange, passing the new range.
 */
package com.norvivex.recorder.gui.date;

public interface DateRangeListener {

    void onDateRangeChanged(DateRange dateRange);
}
