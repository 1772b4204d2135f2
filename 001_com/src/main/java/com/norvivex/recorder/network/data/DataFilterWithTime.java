package com.norvivex.recorder.network.data;

import com.norvivex.recorder.network.data.time_interval.TimeInterval;

/**
 * A {@link DataFilter} with a time condition, sent as the "time" parameter in its string form.
 */
public class DataFilterWithTime extends DataFilter {

    private TimeInterval timeInterval;

    public TimeInterval getTimeInterval() {
        return timeInterval;
    }

    public void setTimeInterval(TimeInterval timeInterval) {
        this.timeInterval = timeInterval;
    }
}
