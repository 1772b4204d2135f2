/*
 * Two message kinds stored by numeric id; fromId maps 1 and 2 back to constants and throws
 * RuntimeException for any other number, such as 0.
 */
package com.norvivex.recorder.data;

public enum MessageType {
    Individual(1),
    Group(2),
    ;



    public int getId() {
        return id;
    }

    private final int id;

    MessageType(int id) {
        this.id = id;
    }

    public static MessageType fromId(int type) {
        switch (type) {
            case 1:
                return MessageType.Individual;
            case 2:
                return MessageType.Group;
        }

        throw new RuntimeException();
    }
}
