/*
 * Serializable description of one record of a call: call id and name, start, duration, file name
 * and record type. All values are set in the constructor and have no setters.
 */
package norvivex.modules.multimedia.data.sample;

import java.io.Serializable;

public class PlayRecord implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Record kinds; TrackAnaliser takes the kind of a call from the first record in its call line.
     */
    public enum RecordType {
        STATIC_GROUP_CALL_VOICE,    // Статический групповой вызов
        EMERGENCY_GROUP_CALL_VOICE, // Экстренный групповой вызов
        INDIVIDUAL_CALL_VOICE,      // Индивидуальная связь
        GROUP_CALL_VIDEO,            // Групповой видеовызов
        GROUP_CALL_PTV,
        STREAM_AUDIO,
        STREAM_VIDEO
    }
    private int callId;
    private String callName;
    private long start;
    private long duration;
    private String fileName;
    private RecordType recordType;

    /**
     * The constructor's last parameter becomes the value returned by getRecordType.
     */
    public PlayRecord(int callId, String callName,
                      long start, long duration, String fileName, RecordType playRecordType) {
        this.callId = callId;
        this.callName = callName;
        this.start = start;
        this.duration = duration;
        this.fileName = fileName;
        this.recordType = playRecordType;
    }

    public int getCallId() {
        return this.callId;
    }

    public String getCallName() {
        return this.callName;
    }

    public long getStart() {
        return this.start;
    }

    public long getDuration() {
        return this.duration;
    }

    public String getFileName() {
        return this.fileName;
    }

    public RecordType getRecordType(){
        return this.recordType;
    }
}
