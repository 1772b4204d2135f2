package com.norvivex.recorder.gui.events;

/**
 * Events posted on the window manager's event bus.
 */
public enum EventType {
    AUTHENTICATION_ERROR,
    LOGOUT
}
