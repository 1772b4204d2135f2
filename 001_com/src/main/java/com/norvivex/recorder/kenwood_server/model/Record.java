/*
 * Plain bean for one record from the Kenwood record server, filled through its setters.
 * RecordUtils reads it to build display texts and file names.
 */
package com.norvivex.recorder.kenwood_server.model;

/**
 * One call record of the Kenwood record server. Times are as the server sends them: begin and
 * end as numbers, the update time as ISO text with an offset; the duration is in milliseconds.
 */
public class Record {

    /**
     * RecordUtils.getFileName joins id, source and destination into the file name. Record 12 from
     * 100 to 200 becomes "KR_12_100_200", so these three values together identify a cached file.
     */
    private int id;
    private int sourceId;
    private int destinationId;
    /**
     * RecordUtils.getCallTypeString shows 0 as "Individual", 1 as "Group" and any other value as
     * its number, so 7 shows as "7".
     */
    private int callType;
    private boolean emergency;
    /**
     * Kept as the server's text. RecordUtils.getFormattedTime passes it to TimeUtils for display
     * in the table.
     */
    private String updateTime;
    private long beginTime;
    private long endTime;
    /**
     * Stored as received. Nothing here checks it against endTime minus beginTime.
     */
    private long duration;
    private RecordStatus status;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getSourceId() {
        return sourceId;
    }

    public void setSourceId(int sourceId) {
        this.sourceId = sourceId;
    }

    public int getDestinationId() {
        return destinationId;
    }

    public void setDestinationId(int destinationId) {
        this.destinationId = destinationId;
    }

    public int getCallType() {
        return callType;
    }

    public void setCallType(int callType) {
        this.callType = callType;
    }

    public boolean isEmergency() {
        return emergency;
    }

    public void setEmergency(boolean emergency) {
        this.emergency = emergency;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public long getBeginTime() {
        return beginTime;
    }

    public void setBeginTime(long beginTime) {
        this.beginTime = beginTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public RecordStatus getStatus() {
        return status;
    }

    public void setStatus(RecordStatus status) {
        this.status = status;
    }
}
