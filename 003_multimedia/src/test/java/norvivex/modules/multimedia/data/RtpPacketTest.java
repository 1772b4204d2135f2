/*
 * Checks how recorded datagrams become RtpPacket fields and how recordings feed MediaSample and
 * TrackAnaliser. The record helper round-trips datagrams through the protobuf message that a
 * record holds. The tests then parse voice and video datagrams, cover a missing trailer and a bad
 * length, shift recorder times of an appended record, and count audio sources while looking for
 * video only in unencrypted data.
 */
package norvivex.modules.multimedia.data;

import static norvivex.modules.multimedia.data.Records.datagram;
import static norvivex.modules.multimedia.data.Records.rtp;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.protobuf.ByteString;

import de.vontis.vontis.NorvivexProto.TAMessage;
import de.vontis.vontis.NorvivexProto.UDPTunnel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import norvivex.modules.multimedia.data.sample.MediaSample;
import norvivex.modules.multimedia.data.sample.TrackAnaliser;
import org.junit.jupiter.api.Test;

class RtpPacketTest {

    private static final byte[] OPUS = {0x78, 0x11, 0x22, 0x33};
    /**
     * 0x7C is an FU-A indicator (NRI 3, type 28) and 0x85 an FU header with the start bit set over
     * NAL type 5.
     */
    private static final byte[] FU_A_START = {0x7C, (byte) 0x85, 1, 2, 3};

    private static TAMessage record(byte[]... datagrams) throws Exception {
        TAMessage.Builder message = TAMessage.newBuilder().setEncrypted(false).setAudioLen(datagrams.length);
        for (byte[] datagram : datagrams) {
            message.addAudio(UDPTunnel.newBuilder().setPacket(ByteString.copyFrom(datagram)));
        }
        // Serialising and parsing again makes the test read the audio list as it comes out of a
        // stored message.
        return TAMessage.parseFrom(message.build().toByteArray());
    }

    @Test
    void voiceAndVideoDatagramsOfARecordParseIntoTheirFields() throws Exception {
        // A type-1 datagram (first byte 0x20); the count of two below shows that audioPackets
        // leaves it out.
        byte[] ping = {(byte) (1 << 5), 0};
        TAMessage message = record(
                datagram(4, 300, 17, OPUS, 1200, 42),
                ping,
                datagram(4, 301, 5, rtp(96, 65535, 90000, 0xCAFEBABEL, FU_A_START), 1300, 43));
        List<byte[]> packets = MediaSample.audioPackets(message.getAudioList());
        assertEquals(2, packets.size());

        // The 500 passed in is added to the trailer's 1200, giving 1700.
        RtpPacket voice = RtpPacket.parse(packets.get(0), packets.get(0).length, 500, false);
        assertEquals(300, voice.sessionId());
        // A voice datagram has no RTP header of its own, and its session id is reported as the
        // SSRC.
        assertEquals(300, voice.ssrc());
        assertEquals(17, voice.sequenceNumber());
        assertEquals(RtpPacket.PAYLOAD_TYPE_OPUS, voice.payloadType());
        assertEquals(1700, voice.getRecorderTimestamp());
        assertEquals(42, voice.getPacketFromUserId());
        assertArrayEquals(OPUS, voice.payload());
        // with its framing kept, the payload is the whole datagram, to be read again
        assertArrayEquals(packets.get(0), RtpPacket.parse(packets.get(0), packets.get(0).length, 0, true).payload());

        // This datagram carries a full RTP packet, so SSRC, sequence 65535 and timestamp come from
        // that header, while session id and recorder fields come from the outer datagram.
        RtpPacket video = RtpPacket.parse(packets.get(1), packets.get(1).length, 0, false);
        assertEquals(301, video.sessionId());
        assertEquals(0xCAFEBABEL, video.ssrc());
        assertEquals(65535, video.sequenceNumber());
        assertEquals(90000, video.timestamp());
        assertEquals(96, video.payloadType());
        assertEquals(1300, video.getRecorderTimestamp());
        assertEquals(43, video.getPacketFromUserId());
        assertArrayEquals(FU_A_START, video.payload());
    }

    @Test
    void datagramsWithoutTrailerOrWithABadLengthAreHandled() {
        // Keeps the type byte, three one-byte varints and the 4-byte payload (1 + 3 + 4 = 8 bytes)
        // and drops only the trailer.
        byte[] noTrailer = Arrays.copyOf(datagram(4, 7, 1, OPUS, 0, 0), 4 + OPUS.length);
        RtpPacket packet = RtpPacket.parse(noTrailer, noTrailer.length, 500, false);
        // With no trailer both recorder fields read -1, and the 500 offset is not added.
        assertEquals(-1, packet.getRecorderTimestamp());
        assertEquals(-1, packet.getPacketFromUserId());

        byte[] cut = datagram(4, 7, 1, OPUS, 0, 0);
        // A length of 5 ends inside the 4-byte payload, so parse gives null.
        assertNull(RtpPacket.parse(cut, 5, 0, false));
    }

    @Test
    void aLaterRecordIsAppendedWithItsRecorderTimesMoved() {
        MediaSample sample = new MediaSample(0);
        sample.appendAudio(List.of(datagram(4, 1, 1, OPUS, 100, 2)), 0);
        // The 5000 passed here is added to recorder time 100, giving 5100, while a recorder time
        // of -1 stays -1 rather than becoming 4999.
        sample.appendAudio(List.of(datagram(4, 1, 2, OPUS, 100, 2), datagram(4, 1, 3, OPUS, -1, 2)), 5000);

        List<Long> times = new ArrayList<>();
        for (byte[] packet : sample.getAudio()) {
            times.add(RtpPacket.parse(packet, packet.length, 0, false).getRecorderTimestamp());
        }
        assertEquals(List.of(100L, 5100L, -1L), times);
    }

    @Test
    void analysisCountsAudioSourcesAndReadsNoEncryptedPayload() {
        TrackAnaliser analiser = new TrackAnaliser(10000, null);
        analiser.doAnaliseOne(datagram(4, 1, 1, OPUS, 100, 2), 0, false, false);
        analiser.doAnaliseOne(datagram(4, 2, 1, OPUS, 200, 3), 0, false, false);
        // ciphertext that happens to look like an H.264 RTP packet
        analiser.doAnaliseOne(datagram(2, 3, 1, rtp(96, 1, 0, 77, FU_A_START), 300, 4), 0, false, true);
        assertFalse(analiser.isVideoDataExists());
        assertEquals(3, analiser.getAudioSourceCount());

        // The same payload unencrypted is seen as video and adds no audio source.
        analiser.doAnaliseOne(datagram(4, 4, 1, rtp(96, 1, 0, 77, FU_A_START), 400, 5), 0, false, false);
        assertTrue(analiser.isVideoDataExists());
        assertEquals(3, analiser.getAudioSourceCount());
        // 400 is the highest recorder time fed in, which here is also the last.
        assertEquals(400, analiser.doFinishAndFixLength());
    }
}
