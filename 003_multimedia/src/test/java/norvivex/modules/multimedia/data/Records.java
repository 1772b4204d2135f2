/*
 * Test helpers that build packets byte by byte. datagram frames a payload the way a recorded
 * datagram is laid out, rtp builds a bare 12-byte RTP header plus payload, and video chains the
 * two and parses the result back into an RtpPacket.
 */
package norvivex.modules.multimedia.data;

import java.util.Arrays;

import norvivex.modules.multimedia.data.stream.PacketDataStream;

/**
 * Builds recorded datagrams for the tests.
 */
public final class Records {

    private Records() {
    }

    public static byte[] datagram(int type, long session, long sequence, byte[] payload, long recorderTime, int userId) {
        // The 64 spare bytes leave room for the type byte, three varints and the recorder trailer;
        // the array is cut to the written size at the end.
        byte[] buffer = new byte[payload.length + 64];
        PacketDataStream pds = new PacketDataStream(buffer);
        // The type sits in the top three bits of the first byte, so type 4 becomes 0x80.
        pds.append(type << 5);
        pds.writeLong(session);
        pds.writeLong(sequence);
        pds.writeLong(payload.length);
        pds.append(payload, payload.length);
        RtpPacket.putRecorderTimestamp(pds, recorderTime, 0, userId);
        return Arrays.copyOf(buffer, pds.size());
    }

    public static byte[] rtp(int payloadType, int sequence, long timestamp, long ssrc, byte... payload) {
        byte[] packet = new byte[12 + payload.length];
        // 0x80 is RTP version 2 with no padding, extension or CSRCs; sequence, timestamp and SSRC
        // follow big-endian.
        packet[0] = (byte) 0x80;
        packet[1] = (byte) payloadType;
        packet[2] = (byte) (sequence >> 8);
        packet[3] = (byte) sequence;
        for (int i = 0; i < 4; i++) {
            packet[4 + i] = (byte) (timestamp >> (24 - 8 * i));
            packet[8 + i] = (byte) (ssrc >> (24 - 8 * i));
        }
        System.arraycopy(payload, 0, packet, 12, payload.length);
        return packet;
    }

    public static RtpPacket video(int sequence, int... nal) {
        byte[] payload = new byte[nal.length];
        for (int i = 0; i < nal.length; i++) {
            payload[i] = (byte) nal[i];
        }
        // Session 9, SSRC 0x1234 and user 5; each sequence step adds 3000 to the RTP timestamp and
        // 40 to the recorder time, so sequence 12 gets 36000 and 480.
        byte[] record = datagram(4, 9, sequence, rtp(96, sequence, 3000L * sequence, 0x1234, payload), 40L * sequence, 5);
        return RtpPacket.parse(record, record.length, 0, false);
    }
}
