/*
 * Tests how DecodeStreamRectifier and RtpH264PayloadReader rebuild H.264 access units from RTP
 * packets. The reader is overridden to collect each unit instead of decoding it. One test sends
 * fragments out of order and expects a single unit; the other loses a fragment and expects the
 * broken unit dropped while the next one still comes through.
 */
package norvivex.modules.multimedia.data.payload_reader;

import static norvivex.modules.multimedia.data.Records.video;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import norvivex.modules.multimedia.DecodeStreamRectifier;
import org.junit.jupiter.api.Test;

class H264ReassemblyTest {

    private static final int[] SPS = {0x67, 0x42, 0x00, 0x1E};
    private static final int[] PPS = {0x68, 0xCE, 0x3C};

    private final List<byte[]> accessUnits = new ArrayList<>();

    /** The reader, with the access units it would decode kept instead. */
    private final RtpH264PayloadReader reader = new RtpH264PayloadReader() {
        @Override
        protected void consumePacket(long sessionId, long ssrc, ByteBuffer byteBuffer) {
            // The copy stops at the limit because the backing array can be longer than the unit.
            accessUnits.add(Arrays.copyOf(byteBuffer.array(), byteBuffer.limit()));
        }
    };

    @Test
    void fragmentsOutOfOrderAreReassembledIntoOneAccessUnit() {
        DecodeStreamRectifier rectifier = new DecodeStreamRectifier(streamTo -> { }, reader, new RtpOpusPayloadReader());
        rectifier.accept(video(10, SPS));
        rectifier.accept(video(11, PPS));
        // Sequence 13 arrives before 12, so the rectifier holds it back and one packet waits.
        rectifier.accept(video(13, 0x7C, 0x05, 4, 5));
        assertEquals(1, rectifier.getUnprocessedPacketCount());
        // 0x85 opens the fragmented NAL of type 5, 0x05 is a middle fragment, and 0x45 (end bit
        // 0x40) closes it.
        rectifier.accept(video(12, 0x7C, 0x85, 1, 2, 3));
        rectifier.accept(video(14, 0x7C, 0x45, 6));

        assertEquals(0, rectifier.getUnprocessedPacketCount());
        assertEquals(1, accessUnits.size());
        // SPS and PPS get 4-byte start codes and the rebuilt slice a 3-byte one; its header 0x65
        // is the indicator's upper bits 0x60 joined with type 5.
        assertArrayEquals(new byte[]{0, 0, 0, 1, 0x67, 0x42, 0x00, 0x1E, 0, 0, 0, 1, 0x68, (byte) 0xCE, 0x3C,
                0, 0, 1, 0x65, 1, 2, 3, 4, 5, 6}, accessUnits.get(0));
    }

    @Test
    void aUnitWithALostFragmentIsDroppedAndTheStreamGoesOn() {
        DecodeStreamRectifier rectifier = new DecodeStreamRectifier(streamTo -> { }, reader, new RtpOpusPayloadReader(), 1);
        rectifier.accept(video(10, SPS));
        rectifier.accept(video(11, PPS));
        rectifier.accept(video(12, 0x7C, 0x85, 1, 2, 3));
        rectifier.accept(video(14, 0x7C, 0x45, 6));
        rectifier.accept(video(15, 0x41, 9, 9));

        // Only the single NAL 0x41 from sequence 15 comes out: the unit missing sequence 13, and
        // the SPS and PPS before it, give no unit.
        assertEquals(1, accessUnits.size());
        assertArrayEquals(new byte[]{0, 0, 0, 1, 0x41, 9, 9}, accessUnits.get(0));
    }
}
