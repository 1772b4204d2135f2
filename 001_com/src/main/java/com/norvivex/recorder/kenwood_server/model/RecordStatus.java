/*
 * Maps status strings to constants; getStatus needs an exact match on the lowercase value and
 * returns RAW for any unknown or null string.
 */
package com.norvivex.recorder.kenwood_server.model;

public enum RecordStatus {

    CONVERTED("converted"),
    CONVERTING("converting"),
    RAW("raw");

    private final String value;

    RecordStatus(String value) {
        this.value = value;
    }

    public static RecordStatus getStatus(String status) {
        for (RecordStatus s : RecordStatus.values()) {
            if (s.value.equals(status)) {
                return s;
            }
        }
        return RecordStatus.RAW;
    }

}
