package com.norvivex.recorder.gui.date;

import java.util.Date;
import java.util.Objects;

/**
 * A time range for a request. An end date at the epoch (what an empty picker gives) means the
 * range is open at the end; both dates at the epoch is {@link #EMPTY}, no time limit at all.
 */
public class DateRange {

    public static final DateRange EMPTY = new DateRange(new Date(0), new Date(0));

    private final Date startDate;
    private final Date endDate;

    public DateRange(Date startDate, Date endDate) {
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DateRange)) return false;
        DateRange that = (DateRange) o;
        return Objects.equals(startDate, that.startDate) && Objects.equals(endDate, that.endDate);
    }

    @Override
    public int hashCode() {
        return Objects.hash(startDate, endDate);
    }
}
