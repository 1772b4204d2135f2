package com.norvivex.recorder.data;

import java.util.Date;

/**
 * One connection of the user: when it connected and, once it has, when it disconnected.
 */
public class ConnectionChange {

    private Date connected;
    private Date disconnected;

    public Date getConnected() {
        return connected;
    }

    public void setConnected(Date connected) {
        this.connected = connected;
    }

    public Date getDisconnected() {
        return disconnected;
    }

    public void setDisconnected(Date disconnected) {
        this.disconnected = disconnected;
    }
}
