package com.norvivex.recorder.data;

/**
 * Message priority, identified numerically by the "priority" field of a message.
 */
public enum PriorityLevel {
    NORMAL(0),
    EMERGENCY(1),
    EVENT(2),
    ;

    private final int id;

    PriorityLevel(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * An unknown id gives null.
     */
    public static PriorityLevel getById(int id) {
        for (PriorityLevel level : values()) {
            if (level.id == id) {
                return level;
            }
        }
        return null;
    }
}
