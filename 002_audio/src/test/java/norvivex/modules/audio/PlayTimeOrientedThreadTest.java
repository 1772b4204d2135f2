/*
 * Checks that playing from 610 ms starts at the first packet recorded at or after that time and
 * plays the rest. Twenty raw Opus datagrams 60 ms apart go into a playing MediaSample. A
 * PlayTimeOrientedThread is run inline with an audio engine that records the sequence of each
 * non-null frame.
 */
package norvivex.modules.audio;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import norvivex.modules.multimedia.data.sample.MediaSample;
import norvivex.modules.multimedia.data.sample.MediaSampleState;
import norvivex.modules.multimedia.data.stream.PacketDataStream;

class PlayTimeOrientedThreadTest {

    /** A recorded voice datagram: Opus type, session, sequence, length, payload, recorder trailer. */
    private static byte[] datagram(int seq, long recorderTime) {
        byte[] buffer = new byte[64];
        PacketDataStream out = new PacketDataStream(buffer);
        // 4 << 5 is 0x80: type 4 in the top three bits, with no target or flags.
        out.append(4 << 5);
        out.writeLong(7);
        out.writeLong(seq);
        out.writeLong(3);
        // Three bytes are too short for an RTP header, so RtpPacket reads them as a raw Opus
        // frame.
        out.append(new byte[] {1, 2, 3}, 3);
        out.writeLong(recorderTime);
        out.writeLong(0);
        out.writeLong(7);
        return Arrays.copyOf(buffer, out.size());
    }

    @Test
    void playingFromAPositionStartsAtThePacketRecordedThere() {
        List<byte[]> packets = new ArrayList<>();
        for (int seq = 1; seq <= 20; seq++) {
            packets.add(datagram(seq, (seq - 1) * 60L));
        }
        MediaSample sample = new MediaSample(0, 1200);
        sample.setAudio(packets);
        sample.setState(MediaSampleState.Playing);
        // Seq 11 is recorded at 600 and seq 12 at 660, so 610 lies between them, and seqs 12 to 20
        // make the nine packets expected below.
        sample.setPlayTimePosition(610);
        List<Integer> played = new ArrayList<>();
        new PlayTimeOrientedThread(sample, new DummyAudioEngine() {
            @Override
            public void addFrameToBuffer(int session, byte[] frame, int seq) {
                if (frame != null) {
                    played.add(seq);
                }
            }
        }, -1, null).run();
        assertEquals(12, played.get(0));
        assertEquals(9, played.size());
    }
}
