/*
 * Runs DecodeStreamThread end to end over record files. datagram builds voice datagrams carrying
 * one-byte Opus RTP packets, and record writes them into a protobuf record file. play analyses the
 * datagrams, builds a playing MediaSample and a PlayDataProvider, runs one thread and collects
 * what the rectifier emits. The tests check that packets stored out of order play in sequence and
 * that a second record, which restarts its sequence numbers, plays after the first in its own
 * order.
 */
package norvivex.modules.player_video.data;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.protobuf.ByteString;

import de.vontis.vontis.NorvivexProto.TAMessage;
import de.vontis.vontis.NorvivexProto.UDPTunnel;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import norvivex.modules.multimedia.DecodeStreamRectifier;
import norvivex.modules.multimedia.data.RtpPacket;
import norvivex.modules.multimedia.data.StreamTo;
import norvivex.modules.multimedia.data.StreamType;
import norvivex.modules.multimedia.data.payload_reader.RtpH264PayloadReader;
import norvivex.modules.multimedia.data.payload_reader.RtpOpusPayloadReader;
import norvivex.modules.multimedia.data.sample.MediaSample;
import norvivex.modules.multimedia.data.sample.MediaSampleState;
import norvivex.modules.multimedia.data.sample.PlayRecord;
import norvivex.modules.multimedia.data.sample.TrackAnaliser;
import norvivex.modules.multimedia.data.stream.PacketDataStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DecodeStreamThreadTest {

    /** A voice datagram carrying an RTP Opus packet whose payload is the one byte seq. */
    private static byte[] datagram(int seq) {
        // RTP version 2, payload type 100, the sequence in the low byte, timestamp 0 and SSRC 9,
        // then the single payload byte; seq must therefore stay below 256.
        byte[] rtp = {(byte) 0x80, 100, 0, (byte) seq, 0, 0, 0, 0, 0, 0, 0, 9, (byte) seq};
        byte[] buffer = new byte[64];
        PacketDataStream pds = new PacketDataStream(buffer);
        // Type 4 in session 3, with a recorder time of 60 ms per sequence step and user 8.
        pds.append(4 << 5);
        pds.writeLong(3);
        pds.writeLong(seq);
        pds.writeLong(rtp.length);
        pds.append(rtp, rtp.length);
        RtpPacket.putRecorderTimestamp(pds, 60L * seq, 0, 8);
        return Arrays.copyOf(buffer, pds.size());
    }

    /** A record file of the datagrams of these sequence numbers, starting at start ms in the call. */
    private static PlayRecord record(Path dir, long start, int... sequence) throws Exception {
        TAMessage.Builder message = TAMessage.newBuilder();
        for (int seq : sequence) {
            message.addAudio(UDPTunnel.newBuilder().setPacket(ByteString.copyFrom(datagram(seq))));
        }
        // The start time is part of the file name so that two records in one directory do not
        // overwrite each other.
        Path file = dir.resolve("proto2record" + start);
        Files.write(file, message.build().toByteArray());
        return new PlayRecord(1, "record", start, 300, file.toString(), PlayRecord.RecordType.GROUP_CALL_VIDEO);
    }

    /** Plays the records, one after the other, as the video player does; returns what reached it. */
    private static List<StreamTo> play(List<PlayRecord> records, int packets) throws Exception {
        TrackAnaliser analiser = new TrackAnaliser(300 * records.size(), records);
        for (int i = 0; i < packets; i++) {
            analiser.doAnaliseOne(datagram(1));
        }
        MediaSample sample = new MediaSample(0);
        sample.setTrackAnaliser(analiser);
        // The thread loops only while the sample is Playing, so this must be set before start.
        sample.setState(MediaSampleState.Playing);
        PlayDataProvider provider = new PlayDataProvider(300 * records.size(), sample);

        List<StreamTo> played = new ArrayList<>();
        DecodeStreamRectifier rectifier = new DecodeStreamRectifier(played::add, new RtpH264PayloadReader(), new RtpOpusPayloadReader());
        DecodeStreamThread thread = new DecodeStreamThread(provider, sample, rectifier);
        thread.start();
        thread.join(5000);
        // One thread run handles up to 50 packets, so 5 or 6 packets all pass in this single run
        // and the play position must end at that count.
        assertEquals(packets, provider.getPlayPosition());
        return played;
    }

    @Test
    void packetsOfARecordFileReachThePlayerInSequence(@TempDir Path dir) throws Exception {
        // Stored as 1, 3, 2, 4, 5, yet expected in order: packet i carries recorder time 60 * (i +
        // 1) and payload byte i + 1.
        List<StreamTo> played = play(List.of(record(dir, 0, 1, 3, 2, 4, 5)), 5);

        assertEquals(5, played.size());
        for (int i = 0; i < 5; i++) {
            StreamTo streamTo = played.get(i);
            assertEquals(StreamType.AUDIO, streamTo.getType());
            // 9 is the SSRC from the inner RTP header, not the outer session 3.
            assertEquals(9, streamTo.getSsrc());
            assertEquals(60L * (i + 1), streamTo.getRecorderTime());
            assertEquals(8, streamTo.getUserId());
            assertArrayEquals(new byte[]{(byte) (i + 1)}, streamTo.getBuffer().array());
        }
    }

    @Test
    void aSecondRecordOfTheSourceRestartingItsSequenceIsPlayedInItsOwnOrder(@TempDir Path dir) throws Exception {
        // The second record starts at 300 ms, so its recorder times 60, 180 and 120 move to 360,
        // 480 and 420 and are played sorted, after the first record's 60, 120 and 180.
        List<StreamTo> played = play(List.of(record(dir, 0, 1, 2, 3), record(dir, 300, 1, 3, 2)), 6);

        assertEquals(List.of(60L, 120L, 180L, 360L, 420L, 480L),
                played.stream().map(StreamTo::getRecorderTime).collect(Collectors.toList()));
    }
}
