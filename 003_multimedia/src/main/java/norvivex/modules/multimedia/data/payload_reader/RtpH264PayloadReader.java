/*
 * Turns RTP payloads into decoded video frames. Single NAL units and FU-A fragments are rebuilt
 * into start-code-prefixed NAL units. SPS and PPS are cached per session and placed in front of
 * every IDR frame, and each frame goes to a per-ssrc decoder. consume(RtpPacket) first stores the
 * packet's sequence, timestamps and user id in shared fields through setMetaData, then dispatches
 * on the NAL type; every frame emitted afterwards is stamped from those fields. Frames are dropped
 * until a consumer is set and both SPS and PPS have arrived for the session.
 */
package norvivex.modules.multimedia.data.payload_reader;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.modules.multimedia.data.RtpPacket;
import norvivex.modules.multimedia.data.StreamTo;
import norvivex.modules.multimedia.data.StreamType;

public class RtpH264PayloadReader implements PayloadReader {

    private static final Logger LOGGER = LoggerFactory.getLogger(RtpH264PayloadReader.class.getName());

    /**
     * RTP clock rate for H.264 video, in ticks per second.
     */
    public static final int TIME_BASE = 90000;

    protected static final int NAL_UNIT_TYPE_NON_IDR = 1;
    protected static final int NAL_UNIT_TYPE_IDR = 5;
    protected static final int NAL_UNIT_TYPE_SPS = 7;
    protected static final int NAL_UNIT_TYPE_PPS = 8;

    protected static final byte[] NAL_START_CODE = new byte[]{0, 0, 0, 1};

    private static final int NAL_UNIT_TYPE_SEI = 6;
    private static final int NAL_UNIT_TYPE_AUD = 9;
    private static final int NAL_UNIT_TYPE_STAP_A = 24;
    private static final int NAL_UNIT_TYPE_FU_A = 28;

    /**
     * Size handed to every decoder this reader creates.
     */
    protected final Dimension dimension = new Dimension(640, 480);

    /**
     * Timestamp adjusters keyed by ssrc, created lazily in setMetaData; SPS and PPS below are
     * keyed by session id instead.
     */
    protected Map<Long, RtpTimestampAdjuster> adjusters = new HashMap<>();

    protected Map<Long, ByteBuffer> spsBuffer = new HashMap<>();
    protected Map<Long, ByteBuffer> ppsBuffer = new HashMap<>();

    protected Map<Long, FragmentedNalUnit> fragmentsBySsrc;

    protected Consumer<StreamTo> consumer;

    /**
     * Values of the most recent packet passed to setMetaData, copied onto each frame emitted; for
     * a fragmented frame they come from its last fragment.
     */
    protected int sequenceNumber;

    protected Map<Long, H264StreamDecoder> decoders = new HashMap<>();

    protected long purePts;
    protected long recorderTimestamp;

    private int packetFromUserId;

    public RtpH264PayloadReader() {
        this.fragmentsBySsrc = new ConcurrentHashMap<>();
    }

    /**
     * Converts 90 kHz clock ticks to milliseconds, e.g. 180000 ticks gives 180000000 / 90000 =
     * 2000 ms.
     */
    public static long clockToMs(long clock) {
        return (clock * 1000) / TIME_BASE;
    }

    /**
     * Metadata must be stored before dispatch, since consumePacket reads the adjuster for this
     * ssrc and the per-packet fields that setMetaData fills.
     */
    @Override
    public void consume(long sessionId, RtpPacket packet) {
        if (packet == null) {
            return;
        }

        // Prepare sample data
        byte[] payload = packet.payload();
        ByteBuffer sampleData = ByteBuffer.wrap(payload, 0, payload.length);
        setMetaData(packet.ssrc(), packet.sequenceNumber(), packet.timestamp(), packet.getRecorderTimestamp(),packet.getPacketFromUserId());

        // Call other consume method with sample data
        consume(sessionId, packet.ssrc(), sampleData);
    }

    /**
     * Only the timestamp adjusters restart; decoders, cached SPS/PPS and partial fragments are
     * kept.
     */
    @Override
    public void reset() {
        for (RtpTimestampAdjuster adj : adjusters.values()) {
            adj.reset();
        }
    }

    protected void setMetaData(long ssrc, int sequenceNumber, long pts, long recorderTime,int packetFromUserId) {
        RtpTimestampAdjuster timestampAdjuster = adjusters.get(ssrc);
        if (timestampAdjuster == null) {
            timestampAdjuster = new RtpTimestampAdjuster(TIME_BASE);
            adjusters.put(ssrc, timestampAdjuster);
        }
        timestampAdjuster.adjustSampleTimestamp(pts);
        this.sequenceNumber = sequenceNumber;
        this.purePts = pts;
        this.recorderTimestamp = recorderTime;
        this.packetFromUserId = packetFromUserId;
    }

    /**
     * Types 1 to 23 are complete NAL units and 28 is FU-A; everything else, including type 0 and
     * STAP-A (24), is dropped. Callers must have called setMetaData for this ssrc first.
     */
    protected void consume(long sessionId, long ssrc, ByteBuffer packet) {
        if (packet == null || !packet.hasRemaining()) {
            return;
        }
        int nalUnitType = getNalUnitType(packet);
        if (nalUnitType > 0 && nalUnitType < 24) {
            handleSingleNalUnit(sessionId, ssrc, packet);
        } else if (nalUnitType == 28) {
            handleFragmentationNalUnit(sessionId, ssrc, packet);
        }
    }

    protected int getNalUnitType(ByteBuffer packet) {
        return getNalUnitType(packet, packet.position());
    }

    /**
     * The low five bits of the first byte hold the type, e.g. 0x65 gives 5 (IDR), 0x67 gives 7
     * (SPS), 0x7C gives 28 (FU-A).
     */
    private int getNalUnitType(ByteBuffer packet, int offset) {
        byte firstByte = packet.get(offset);
        return firstByte & 0x1F;
    }

    /**
     * Reads the whole backing array from index 0, so the buffer must wrap exactly one payload
     * starting at position 0, as consume(RtpPacket) builds it.
     */
    protected void handleSingleNalUnit(long sessionId, long ssrc, ByteBuffer packet) {
        int limit = packet.remaining();
        int nalUnitType = getNalUnitType(packet);
        // Four extra bytes for the start code, e.g. a 1000-byte NAL becomes a 1004-byte buffer.
        ByteBuffer byteBuffer = ByteBuffer.allocate(limit + 4);

        byteBuffer.put(NAL_START_CODE);
        byteBuffer.put(packet.array(), 0, packet.array().length);

        // SPS and PPS replace any earlier copy for the session and are never decoded alone; they
        // only reach the decoder ahead of an IDR frame.
        if (nalUnitType == NAL_UNIT_TYPE_SPS) {
            spsBuffer.put(sessionId, byteBuffer);
        } else if (nalUnitType == NAL_UNIT_TYPE_PPS) {
            ppsBuffer.put(sessionId, byteBuffer);
        } else if ((nalUnitType == NAL_UNIT_TYPE_IDR
                || nalUnitType == NAL_UNIT_TYPE_NON_IDR) && consumer != null && spsBuffer.get(sessionId) != null && ppsBuffer.get(sessionId) != null) {
            // An IDR frame gets SPS and PPS in front of it, while non-IDR frames go to the decoder
            // as they are.
            consumePacket(sessionId, ssrc, nalUnitType == NAL_UNIT_TYPE_IDR ? concatenatePacket(sessionId, byteBuffer) : byteBuffer);
        }
    }

    protected void consumePacket(long sessionId, long ssrc, ByteBuffer byteBuffer) {
        H264StreamDecoder decoder = decoders.get(ssrc);
        if (decoder == null) {
            decoder = new H264StreamDecoder(dimension);
            decoders.put(ssrc, decoder);
        }
        // A null image means the decoder produced no frame for this input, and nothing is emitted.
        BufferedImage image = decoder.decode(null, null, byteBuffer);
        if (image != null) {
            // The pts comes from the adjuster's microsecond sample time divided by 1000, so it is
            // in milliseconds.
            StreamTo streamTo = new StreamTo.Builder(image, StreamType.VIDEO, sessionId)
                    .setPts(adjusters.get(ssrc).getSampleTimeUs() / 1000L)
                    .setPurePts(purePts)
                    .setSequence(sequenceNumber)
                    .setSsrc(ssrc)
                    .setRecorderTime(recorderTimestamp)
                    .setUserId(packetFromUserId)
                    .build();
            consumer.accept(streamTo);
        }
    }

    /**
     * Also reads the backing array from index 0, with the same precondition as
     * handleSingleNalUnit.
     */
    protected void handleFragmentationNalUnit(long sessionId, long ssrc, ByteBuffer packet) {
        int limit = packet.remaining();
        if (limit < 2) {
            return;
        }
        // Byte 0 is the FU indicator and byte 1 the FU header.
        int indicatorFU = packet.get(0) & 0xFF;
        int headerFU = packet.get(1) & 0xFF;
        int nalUnitType = headerFU & 0x1F;
        // Rebuilds the original NAL header from the top three bits of the indicator and the type
        // in the header, e.g. indicator 0x7C with header 0x85 gives type 5 and header 0x60 | 5 =
        // 0x65.
        byte headerNAL = (byte) ((indicatorFU & 0xE0) | nalUnitType);
        boolean isFirstFragmentUnit = (headerFU & 0x80) > 0;

        FragmentedNalUnit fragments = fragmentsBySsrc.get(ssrc);
        if (fragments == null) {
            fragments = new FragmentedNalUnit();
            fragmentsBySsrc.put(ssrc, fragments);
        }

        // The start bit (0x80) drops any partial unit and opens a new one.
        if (isFirstFragmentUnit) {
            fragments.reset();
            fragments.sequence(sequenceNumber);
            byte[] fragmentUnit = Arrays.copyOfRange(packet.array(), 1, limit);
            // Index 0 of the copy held the FU header, so overwriting it leaves the rebuilt NAL
            // header followed by the payload.
            fragmentUnit[0] = headerNAL;
            fragments.appendFragmentUnit(fragmentUnit, 0, fragmentUnit.length);
        } else {
            // The sequence must follow the last stored one, wrapping at 16 bits, so after 65535
            // only 0 is accepted.
            int expectedSequence = (fragments.sequence() + 1) % 65536;
            // On a gap the partial unit is discarded along with this fragment, rather than
            // assembling a corrupt frame.
            if (expectedSequence != sequenceNumber) {
                fragments.reset();
                return;
            }
            fragments.sequence(sequenceNumber);
            // Later fragments skip both the indicator and header bytes.
            byte[] fragmentUnit = Arrays.copyOfRange(packet.array(), 2, limit);
            fragments.appendFragmentUnit(fragmentUnit, 0, fragmentUnit.length);
            // The end bit (0x40) completes the unit, which is emitted with a four-byte start code.
            boolean isLastFragmentUnit = (headerFU & 0x40) > 0;
            if (isLastFragmentUnit) {
                int length = NAL_START_CODE.length + fragments.nalLength;
                byte[] data = new byte[length];
                System.arraycopy(NAL_START_CODE, 0, data, 0, NAL_START_CODE.length);
                System.arraycopy(fragments.nalData, 0, data, NAL_START_CODE.length, fragments.nalLength);
                fragments.reset();

                if (consumer != null && spsBuffer.get(sessionId) != null && ppsBuffer.get(sessionId) != null) {
                    ByteBuffer byteBuffer = ByteBuffer.wrap(data);
                    consumePacket(sessionId, ssrc, nalUnitType == NAL_UNIT_TYPE_IDR ? concatenatePacket(sessionId, byteBuffer) : byteBuffer);
                }
            }
        }
    }

    /**
     * Joins SPS, PPS and the frame into one buffer for the decoder.
     */
    protected ByteBuffer concatenatePacket(long sessionId, ByteBuffer byteBuffer) {
        // The cached buffers were left at their end by put or by an earlier concatenation, so they
        // are rewound before being read again.
        spsBuffer.get(sessionId).rewind();
        ppsBuffer.get(sessionId).rewind();
        byteBuffer.rewind();

        // One byte less than the sum because the frame's first start-code byte is dropped, e.g.
        // SPS 14, PPS 8 and frame 1004 give 1025.
        ByteBuffer buffer = ByteBuffer.allocate(spsBuffer.get(sessionId).remaining() + ppsBuffer.get(sessionId).remaining() + byteBuffer.remaining() - 1);
        buffer.put(spsBuffer.get(sessionId));
        buffer.put(ppsBuffer.get(sessionId));
        // Copies from index 1, so the frame follows the parameter sets with the three-byte start
        // code 00 00 01.
        buffer.put(byteBuffer.array(), 1, byteBuffer.remaining() - 1);
        return buffer;
    }

    @Override
    public void setConsumer(Consumer<StreamTo> consumer) {
        this.consumer = consumer;
    }
}
