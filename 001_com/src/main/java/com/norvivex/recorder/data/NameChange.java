package com.norvivex.recorder.data;

import java.util.Date;

/**
 * A name the user took at the given time.
 */
public class NameChange {

    private String name;
    private Date time;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }
}
