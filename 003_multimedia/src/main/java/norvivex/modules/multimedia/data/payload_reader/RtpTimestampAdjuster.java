package norvivex.modules.multimedia.data.payload_reader;

/**
 * Turns the 32-bit RTP timestamps of one source into microseconds from its first sample,
 * following the wrap-around of the clock.
 */
public class RtpTimestampAdjuster {

    private static final long WRAP = 0x100000000L;

    private final int timeBase;
    private long firstTimestamp = -1;
    private long lastTimestamp;
    private long sampleTimeUs;

    public RtpTimestampAdjuster(int timeBase) {
        this.timeBase = timeBase;
    }

    public void adjustSampleTimestamp(long rtpTimestamp) {
        long ts = rtpTimestamp & (WRAP - 1);
        if (firstTimestamp < 0) {
            firstTimestamp = ts;
            lastTimestamp = ts;
        } else {
            // the step nearest to the last timestamp, so a wrapped clock keeps counting up
            long step = (ts - (lastTimestamp & (WRAP - 1)) + WRAP) % WRAP;
            lastTimestamp += step < WRAP / 2 ? step : step - WRAP;
        }
        sampleTimeUs = (lastTimestamp - firstTimestamp) * 1_000_000L / timeBase;
    }

    public long getSampleTimeUs() {
        return sampleTimeUs;
    }

    public void reset() {
        firstTimestamp = -1;
        sampleTimeUs = 0;
    }
}
