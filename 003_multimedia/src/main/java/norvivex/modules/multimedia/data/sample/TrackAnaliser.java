/*
 * Scans a call's recorded packets one at a time. It collects session ids, audio sources and
 * whether H.264 video is present, and marks each packet's recorder time on a one-pixel-high
 * indicator image scaled to the track length. Callers feed packets through the doAnaliseOne
 * overloads in recording order, then call doFinish or doFinishAndFixLength, which disposes the
 * drawing context, so no packets may follow. In auto-compensation mode, a packet whose time falls
 * more than 20 s behind the last one is moved to just after it, and that time becomes the
 * compensation passed into later parses.
 */
package norvivex.modules.multimedia.data.sample;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import norvivex.modules.multimedia.data.RtpPacket;
import norvivex.modules.multimedia.data.stream.PacketDataStream;

public class TrackAnaliser {
    /**
     * Largest backward jump in recorder time, in ms, that auto-compensation tolerates.
     */
    private static final long MAX_FRAGMENT_DURATION = 20000;//20 sec
    private final Map<Long, Long> compensationTimes;

    /**
     * Indicator width in pixels, fixed when the analyser is created.
     */
    public int indicatorWidth;
    private final Long processTime;
    private final Set<Long> sessionIds = new HashSet<>();
    private final Set<Long> audioSources = new HashSet<>();
    private long index;
    private volatile boolean videoDataExists;
    private BufferedImage indicator;
    private Graphics indGraphics;
    private long trackLength;
    private final PlayRecord.RecordType recordType;
    private final List<PlayRecord> callLine;
    /**
     * Recorder time of the last packet marked, which is not necessarily the largest seen.
     */
    private long oldTime;
    private TasstVideoExport tasstVideoExport;

    /**
     * Time that doAnaliseOneAutoCompensation passes to RtpPacket.parse; it starts at 0 and is
     * raised only on a backward jump.
     */
    private long compensationTime = 0;

    public TrackAnaliser(long trackLength, List<PlayRecord> callLine){
        this.trackLength = trackLength;
        this.callLine = callLine;
        this.index = 0;
        this.compensationTimes = new TreeMap<>();
        this.videoDataExists = false;

        // Without a call line, packets are analysed as an individual voice call.
        if (callLine != null && callLine.size() > 0) {
            this.recordType = callLine.get(0).getRecordType();
        } else this.recordType = PlayRecord.RecordType.INDIVIDUAL_CALL_VOICE;

        createIndicatior();

        this.processTime = 0L;
    }

    private void createIndicatior() {
        // One pixel per 500 units of track length, clamped to between 10 and 2000, e.g. 300000
        // gives 600, 3000 gives 10 and 2000000 gives 2000.
        indicatorWidth = (int) Math.min(Math.max(10, (trackLength / 500)), 2000);
        indicator = new BufferedImage(indicatorWidth, 1, BufferedImage.TYPE_INT_ARGB);
        indGraphics = indicator.getGraphics();
        indGraphics.setColor(Color.WHITE);
        // The bar starts white, and each packet's time is then drawn on it in gray.
        indGraphics.fillRect(0, 0, indicatorWidth, 1);
        indGraphics.setColor(Color.GRAY);
    }

    private void indicate(long time, long session) {
        this.oldTime = time;
        // Scales the time onto the bar, e.g. time 150000 on a 300000 track with width 600 gives x
        // = 300; a point beyond the width is clipped and leaves no mark.
        int scaledX = (int) ((double) indicatorWidth * oldTime / trackLength);
        indGraphics.drawLine(scaledX, 0, scaledX, 0);
    }

    public BufferedImage getIndicator(){
        return indicator;
    }

    public long getIndex(){
        return this.index;
    }

    /**
     * Uses the compensation found by earlier auto-compensated calls.
     */
    public void doAnaliseOneAutoCompensation(byte[] item) {
        doAnaliseOne(item, compensationTime, true);
    }

    public void doAnaliseOne(byte[] item) {
        doAnaliseOne(item, 0,false);
    }

    public void doAnaliseOne(byte[] item, long timeCompensation) {
        doAnaliseOne(item, timeCompensation,false);
    }

    public void doAnaliseOne(byte[] item, long timeCompensation, boolean autoCompensation) {
        doAnaliseOne(item, timeCompensation, autoCompensation, false);
    }

    /**
     * @param wasEncrypted the packet was recorded encrypted, so its payload may still be
     *                     ciphertext: only its header and trailer are read, and it counts as audio
     */
    public void doAnaliseOne(byte[] item, long timeCompensation, boolean autoCompensation, boolean wasEncrypted) {
        // Counts every call, including packets rejected below.
        index++;

        int payloadType = 0;
        long sessionId = -1;

        RtpPacket rtpPacket = null;

        // Items shorter than 6 bytes are skipped without marking the bar.
        if(item.length<6)return;

        // Reads a session id from the packet's leading fields and skips the next two longs.
        final PacketDataStream dataStream = new PacketDataStream(item);
        dataStream.next();
        sessionId = dataStream.readLong();
        dataStream.readLong();
        dataStream.readLong();

        // Parses the whole item; if this returns null, the packet is skipped after being counted.
        rtpPacket = RtpPacket.parse(item, item.length, timeCompensation, true);
        payloadType = rtpPacket != null ? rtpPacket.payloadType() : 0;

        if(rtpPacket == null) return;
        // Encrypted packets may still hold ciphertext, so they count as Opus audio whatever type
        // the header shows.
        if (wasEncrypted) payloadType = RtpPacket.PAYLOAD_TYPE_OPUS;

        long snapTime = rtpPacket.getRecorderTimestamp();

        if (autoCompensation) {
            // Only a drop of more than 20000 below the last time counts as a new record; it is
            // placed 60 after the last time, e.g. last 50000 and next 1000 gives 50060.
            if (snapTime < (oldTime - MAX_FRAGMENT_DURATION)) {
                snapTime = oldTime + 60;
                compensationTime = snapTime;
            }
        }

        indicate(snapTime, rtpPacket.sessionId());

        // Packets with a negative session id are marked on the bar but do not count as sessions or
        // sources.
        if(sessionId >= 0) {
            // H.264 and Opus packets always count; in the three voice call types every packet
            // counts.
            if (payloadType == RtpPacket.PAYLOAD_TYPE_H264 || payloadType == RtpPacket.PAYLOAD_TYPE_OPUS ||
                    this.recordType == PlayRecord.RecordType.INDIVIDUAL_CALL_VOICE ||
                    this.recordType == PlayRecord.RecordType.STATIC_GROUP_CALL_VOICE ||
                    this.recordType == PlayRecord.RecordType.EMERGENCY_GROUP_CALL_VOICE) {
                sessionIds.add(sessionId);
                // Video packets only register the session and set the flag; they are never audio
                // sources.
                if (payloadType == RtpPacket.PAYLOAD_TYPE_H264) {
                    videoDataExists = true;
                    return;
                }
                // An encrypted packet is keyed by its session and a plain one by its RTP ssrc.
                audioSources.add(wasEncrypted ? sessionId : rtpPacket.ssrc());
            }
        }
    }

    public void doFinish() {
        indGraphics.dispose();
    }

    /**
     * Sets the track length to the last marked time and returns it.
     */
    public long doFinishAndFixLength() {
        doFinish();
        trackLength = oldTime;
        return trackLength;
    }

    /**
     * Returns the analyser's own set, so later packets keep changing what callers hold.
     */
    public Set<Long> getSessionIds() {
        return sessionIds;
    }

    public Map<Long, Long> getCompensationTimes() {
        return compensationTimes;
    }

    public boolean isVideoDataExists() {
        return videoDataExists;
    }

    /**
     * Distinct sources of audio (RTP ssrc, or session of a plain voice packet): the inputs to mix.
     */
    public int getAudioSourceCount() {
        return audioSources.size();
    }

    public long getDuration() {
        return trackLength;
    }

    public void setTasstVideoExport(TasstVideoExport tasstVideoExport){
        this.tasstVideoExport = tasstVideoExport;
    }

    public TasstVideoExport getTasstVideoExport(){
        return this.tasstVideoExport;
    }

    public List<PlayRecord> getCallLine() {
        return callLine;
    }
}
