package norvivex.modules.audio;

/**
 * Told when microphone recording starts or stops.
 */
public interface AudioRecordingListener {

    /**
     * @param recOrPlay Nahrává se nebo ne.
     * @param target    Kdo má paket obdržet.
     */
    void onRecordingChanged(boolean recOrPlay, int target);
}
