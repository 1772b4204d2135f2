package norvivex.modules.multimedia.data;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import norvivex.modules.multimedia.data.stream.PacketDataStream;

/**
 * One recorded voice datagram: a header byte (type in the top three bits, target and flags
 * below), varint session id, sequence and payload length, the payload, and the recorder's trailer
 * (varint recorder time in ms from the record start or -1, encryption time, and the id of the
 * user who spoke or -1). The payload is a raw Opus frame, or an RTP packet (version 2) with
 * payload type 96 (H.264) or 100 (Opus). A raw frame reports payload type 100 and its session id
 * as ssrc.
 */
public class RtpPacket {

    public static final int PAYLOAD_TYPE_H264 = 96;
    public static final int PAYLOAD_TYPE_OPUS = 100;

    private static final int RTP_HEADER_SIZE = 12;

    private final long sessionId;
    private final int payloadType;
    private final long ssrc;
    private final int sequenceNumber;
    private final long timestamp;
    private final byte[] payload;
    private final long recorderTimestamp;
    private final int packetFromUserId;
    private final long recordStartMs;

    private RtpPacket(long sessionId, int payloadType, long ssrc, int sequenceNumber, long timestamp,
                      byte[] payload, long recorderTimestamp, int packetFromUserId, long recordStartMs) {
        this.sessionId = sessionId;
        this.payloadType = payloadType;
        this.ssrc = ssrc;
        this.sequenceNumber = sequenceNumber;
        this.timestamp = timestamp;
        this.payload = payload;
        this.recorderTimestamp = recorderTimestamp;
        this.packetFromUserId = packetFromUserId;
        this.recordStartMs = recordStartMs;
    }

    /**
     * Parses the first len bytes of a recorded datagram.
     *
     * @param compensationMs    added to the recorder time (the record's start within the call)
     * @param keepRecordFraming true: payload() is the whole datagram, to be read again with
     *                          its framing; false: payload() is the Opus frame or the RTP payload
     * @return null when the datagram is too short or its length field does not fit
     */
    public static RtpPacket parse(byte[] data, int len, long compensationMs, boolean keepRecordFraming) {
        if (data == null || len < 1 || len > data.length) {
            return null;
        }
        byte[] record = Arrays.copyOf(data, len);
        PacketDataStream pds = new PacketDataStream(record);
        pds.next();
        long sessionId = pds.readLong();
        long sequence = pds.readLong();
        long length = pds.readLong();
        if (length < 0 || length > pds.left()) {
            return null;
        }
        byte[] voice = new byte[(int) length];
        pds.dataBlock(voice, voice.length);

        AtomicLong recorderTime = new AtomicLong(-1);
        AtomicInteger userId = new AtomicInteger(-1);
        getRecorderTimestamp(pds, recorderTime, new AtomicLong(), userId);
        long time = recorderTime.get() < 0 ? -1 : recorderTime.get() + compensationMs;

        if (!isRtp(voice)) {
            return new RtpPacket(sessionId, PAYLOAD_TYPE_OPUS, sessionId, (int) sequence, 0,
                    keepRecordFraming ? record : voice, time, userId.get(), compensationMs);
        }
        int offset = RTP_HEADER_SIZE + 4 * (voice[0] & 0x0F);
        if ((voice[0] & 0x10) != 0 && offset + 4 <= voice.length) {
            offset += 4 + 4 * (int) unsigned(voice, offset + 2, 2);
        }
        int end = voice.length - ((voice[0] & 0x20) != 0 ? voice[voice.length - 1] & 0xFF : 0);
        if (offset > end) {
            return null;
        }
        return new RtpPacket(sessionId, voice[1] & 0x7F, unsigned(voice, 8, 4), (int) unsigned(voice, 2, 2),
                unsigned(voice, 4, 4), keepRecordFraming ? record : Arrays.copyOfRange(voice, offset, end),
                time, userId.get(), compensationMs);
    }

    /**
     * Reads the recorder's trailer that follows the payload. Values the datagram lacks keep what
     * the holders had.
     */
    public static void getRecorderTimestamp(PacketDataStream afterPayload, AtomicLong recorderTimestamp,
                                            AtomicLong encryptionTimestamp, AtomicInteger userSource) {
        if (afterPayload.left() > 0) {
            recorderTimestamp.set(afterPayload.readLong());
        }
        if (afterPayload.left() > 0) {
            encryptionTimestamp.set(afterPayload.readLong());
        }
        if (afterPayload.left() > 0) {
            userSource.set((int) afterPayload.readLong());
        }
    }

    /**
     * Writes the recorder's trailer as getRecorderTimestamp reads it.
     */
    public static void putRecorderTimestamp(PacketDataStream pds, long recorderTimestamp,
                                            long encryptionTimestamp, int userSource) {
        pds.writeLong(recorderTimestamp);
        pds.writeLong(encryptionTimestamp);
        pds.writeLong(userSource);
    }

    /**
     * The datagram with its recorder time moved by ms; unchanged when it has no time.
     */
    public static byte[] shiftRecorderTimestamp(byte[] record, long ms) {
        PacketDataStream in = new PacketDataStream(record);
        in.next();
        in.readLong();
        in.readLong();
        long length = in.readLong();
        if (length < 0 || length > in.left()) {
            return record;
        }
        in.skip((int) length);
        int trailerStart = in.size();
        AtomicLong recorderTime = new AtomicLong(-1);
        AtomicLong encryptionTime = new AtomicLong();
        AtomicInteger userId = new AtomicInteger(-1);
        getRecorderTimestamp(in, recorderTime, encryptionTime, userId);
        if (recorderTime.get() < 0) {
            return record;
        }
        // three varints take at most 27 bytes
        byte[] shifted = Arrays.copyOf(record, trailerStart + 27);
        PacketDataStream out = new PacketDataStream(shifted);
        out.skip(trailerStart);
        putRecorderTimestamp(out, recorderTime.get() + ms, encryptionTime.get(), userId.get());
        return Arrays.copyOf(shifted, out.size());
    }

    private static boolean isRtp(byte[] voice) {
        if (voice.length < RTP_HEADER_SIZE || (voice[0] & 0xC0) != 0x80) {
            return false;
        }
        int type = voice[1] & 0x7F;
        return type == PAYLOAD_TYPE_H264 || type == PAYLOAD_TYPE_OPUS;
    }

    private static long unsigned(byte[] b, int offset, int bytes) {
        long v = 0;
        for (int i = offset; i < offset + bytes; i++) {
            v = v << 8 | (b[i] & 0xFF);
        }
        return v;
    }

    public int payloadType() {
        return payloadType;
    }

    public long sessionId() {
        return sessionId;
    }

    public long ssrc() {
        return ssrc;
    }

    public int sequenceNumber() {
        return sequenceNumber;
    }

    /**
     * The RTP timestamp; 0 for a raw Opus frame.
     */
    public long timestamp() {
        return timestamp;
    }

    public byte[] payload() {
        return payload;
    }

    /**
     * Recorder time in ms with the compensation added; negative when the datagram has none.
     */
    public long getRecorderTimestamp() {
        return recorderTimestamp;
    }

    public int getPacketFromUserId() {
        return packetFromUserId;
    }

    /**
     * The start of the packet's record within the call in ms: the compensation it was parsed with.
     */
    public long recordStartMs() {
        return recordStartMs;
    }
}
