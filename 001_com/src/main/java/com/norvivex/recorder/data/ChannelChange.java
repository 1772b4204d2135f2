/*
 * Plain holder for one channel switch, with a getter and setter for each of its three fields.
 */
package com.norvivex.recorder.data;

import java.util.Date;

/**
 * The channel the user switched to at the given time.
 */
public class ChannelChange {

    /**
     * Boxed, so the id stays null until setId is called.
     */
    private Long id;
    private String name;
    private Date time;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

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
