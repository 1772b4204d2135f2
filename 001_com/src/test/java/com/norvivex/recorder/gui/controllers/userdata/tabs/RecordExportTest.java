/*
 * Builds call records as serialized TAMessage files, opens each in an AudioPlayerRow through
 * newTrack, and drives downloadCustomRecord to check the WAV, MP4 and .tef results. Audio comes
 * from tone, which Opus-encodes 60 ms sine frames. Video comes from videoDatagrams, which cuts a
 * freshly encoded H.264 stream into RTP packets and interleaves them by time with a tone.
 * writeRecord must put the record file in place before row builds the player row, and export waits
 * on the done callback before the output is read. The main window opened in mainWindow is shared
 * by every test and closed once after all of them.
 */
package com.norvivex.recorder.gui.controllers.userdata.tabs;

import static norvivex.modules.multimedia.data.Records.datagram;
import static norvivex.modules.multimedia.data.Records.rtp;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import club.minnced.opus.util.OpusLibrary;

import com.google.protobuf.ByteString;
import com.norvivex.recorder.Fx;
import com.norvivex.recorder.Globals;
import com.norvivex.recorder.StandInServers;
import com.norvivex.recorder.data.EventRow;
import com.norvivex.recorder.data.GroupCall;
import com.norvivex.recorder.data.PTTSession;
import com.norvivex.recorder.data.Server;
import com.norvivex.recorder.models.ServerListModel;
import com.norvivex.recorder.network.ConnectionManagerImpl;
import com.sun.jna.ptr.PointerByReference;

import de.vontis.vontis.NorvivexProto.TAMessage;
import de.vontis.vontis.NorvivexProto.UDPTunnel;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import javafx.stage.Stage;
import javafx.util.Pair;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Java2DFrameConverter;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import norvivex.modules.audio.DummyAudioEngine;
import norvivex.modules.multimedia.data.sample.PlayRecord;
import tomp2p.opuswrapper.Opus;

/**
 * Records made here (Opus tones of two speakers; H.264 pictures with one speaker's tone) are
 * exported the way the download window has the player row do it: WAV, MP4 and the own .tef format.
 */
class RecordExportTest {

    private static final int RATE = 48000;
    /**
     * 2880 samples at RATE make one 60 ms Opus frame, the spacing used for every datagram time
     * below.
     */
    private static final int FRAME = 2880;
    private static final int VOICE = 4;

    @BeforeAll
    static void mainWindow() throws Exception {
        // The native Opus library is loaded before any test calls tone, which encodes through it.
        OpusLibrary.loadFromJar();
        Fx.start();
        StandInServers.start();
        // The servers file is written before ServerListModel is built, and the first entry of its
        // list is the server the main window is shown for.
        StandInServers.writeServersFile(StandInServers.SERVER_ENTRY);
        Server server = new ServerListModel().getServerList().get(0);
        // The window manager and main window are started on the FX thread, as JavaFX stages must
        // be.
        Fx.run(() -> {
            Globals.WINDOW_MANAGER.start(new Stage());
            Globals.WINDOW_MANAGER.showMainWindow(server, new ConnectionManagerImpl(server));
        });
    }

    @AfterAll
    static void closeMainWindow() throws Exception {
        Fx.run(() -> Globals.WINDOW_MANAGER.getMainStage().close());
    }

    @Test
    void aVoiceCallOfTwoSpeakersIsSavedAsWav(@TempDir Path dir) throws Exception {
        // Each tone has 20 frames, 20 × 60 ms = 1.2 s: the 440 Hz frames sit at 0 to 1140 ms and
        // the 660 Hz frames start at 1200 ms, so the two never overlap and together fill the 2.4 s
        // call.
        List<byte[]> first = tone(440, 20);
        List<byte[]> second = tone(660, 20);
        List<byte[]> datagrams = new ArrayList<>();
        for (int i = 0; i < 20; i++) {
            datagrams.add(datagram(VOICE, 11, i + 1, first.get(i), 60L * i, 101));
        }
        for (int i = 0; i < 20; i++) {
            datagrams.add(datagram(VOICE, 12, i + 1, second.get(i), 1200 + 60L * i, 102));
        }
        GroupCall call = call(31, "Dispatch");
        File wav = dir.resolve(EventRow.getGroupCallFileName(call) + ".wav").toFile();

        export(call, datagrams, wav, null);

        try (AudioInputStream in = AudioSystem.getAudioInputStream(wav)) {
            AudioFormat format = in.getFormat();
            assertEquals(RATE, format.getSampleRate());
            assertEquals(16, format.getSampleSizeInBits());
            assertEquals(1, format.getChannels());
            // The 2.4 s comes from call(); the frame count over 48000 must come within 0.15 s,
            // e.g. 115200 frames give exactly 2.4.
            assertEquals(2.4, in.getFrameLength() / (double) RATE, 0.15);
            byte[] pcm = in.readAllBytes();
            // The windows 0–1.1 s and 1.3–2.3 s keep 0.1 s clear of the switch at 1.2 s; a sine of
            // amplitude 8000 has an RMS near 5657, well above 1000.
            assertTrue(rms(pcm, 0, 1.1) > 1000, "the first speaker is heard");
            assertTrue(rms(pcm, 1.3, 2.3) > 1000, "the second speaker is heard");
        }
    }

    @Test
    void aVideoCallIsSavedAsMp4OfTheChosenSize(@TempDir Path dir) throws Exception {
        GroupCall call = call(32, "video call #32");
        File mp4 = dir.resolve(EventRow.getGroupCallFileName(call) + ".mp4").toFile();

        // The Pair is the requested output size; the pictures are encoded at 160 × 120, so a 480 ×
        // 270 result shows the export scaled them.
        export(call, videoDatagrams(), mp4, new Pair<>(480, 270));

        try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(mp4)) {
            grabber.start();
            assertEquals(480, grabber.getImageWidth());
            assertEquals(270, grabber.getImageHeight());
            assertTrue(grabber.grabImage() != null, "the file holds pictures");
            assertTrue(grabber.getAudioChannels() > 0, "the file holds sound");
        }
    }

    @Test
    void aTefExportReadsBackToTheSameCallsAndSessions(@TempDir Path dir) throws Exception {
        GroupCall call = call(33, "video call #33");
        PTTSession session = new PTTSession();
        session.setBeginDate(call.getBeginDate());
        session.setEndDate(call.getEndDate());
        session.setUserId(101);
        session.setUserName("Unit 1");
        // One PTT session spans the whole call, so its user id, name and begin date can be
        // compared after the round trip.
        call.setPttSessions(new ArrayList<>(List.of(session)));
        writeRecord(call, videoDatagrams());
        File tef = dir.resolve("call.tef").toFile();
        AudioPlayerRow row = row(call);

        // This DownloadParams form has no completion callback, so the test polls for the file for
        // up to 60 s instead of waiting on a latch.
        Fx.run(() -> row.downloadCustomRecord(new AudioPlayerRow.DownloadParams(tef, null, null)));
        Fx.waitFor("the .tef file", 60_000, tef::exists);
        row.removeTempFiles();

        // play is emptied so that playExportedFile only parses the .tef into the reader's fields.
        AudioPlayerRow reader = new AudioPlayerRow(new DummyAudioEngine()) {
            @Override
            public void play() {
                // only the reading is looked at here
            }
        };
        Fx.run(() -> {
            reader.fakeAudioPlayerRow();
            reader.playExportedFile(tef);
        });
        // The track name id, call type, call line and PTT info read back must match what row(call)
        // filled the writing row with.
        assertEquals(row.getTrackFileNameId(), reader.getTrackFileNameId());
        assertEquals(PlayRecord.RecordType.GROUP_CALL_VIDEO, reader.getCallType());
        List<PlayRecord> calls = reader.getTrackAnaliser().getCallLine();
        assertEquals(1, calls.size());
        assertEquals(call.getId(), calls.get(0).getCallId());
        assertEquals(call.getBeginDate().getTime(), calls.get(0).getStart());
        assertEquals(1, reader.getPttInfo().size());
        assertEquals(101, reader.getPttInfo().get(0).getUserId());
        assertEquals("Unit 1", reader.getPttInfo().get(0).getUserName());
        assertEquals(session.getBeginDate(), reader.getPttInfo().get(0).getBeginDate());
    }

    /** Downloads the call as the download window does, and waits until the file is written. */
    private static void export(GroupCall call, List<byte[]> datagrams, File target, Pair<Integer, Integer> size)
            throws Exception {
        writeRecord(call, datagrams);
        AudioPlayerRow row = row(call);
        // The latch is released by the done callback passed in DownloadParams, and failures
        // gathers every message passed to the failure callback.
        CountDownLatch done = new CountDownLatch(1);
        List<String> failures = new ArrayList<>();
        Fx.run(() -> row.downloadCustomRecord(new AudioPlayerRow.DownloadParams(target,
                size == null ? null : List.of(size), done::countDown, failures::add)));
        // Up to 120 s is allowed for the conversion; an empty failure list and a null conversion
        // state afterwards show it ended without error.
        assertTrue(done.await(120, TimeUnit.SECONDS), "the conversion ends");
        // Temp files go before the failure checks, so they are removed even when those checks
        // fail.
        row.removeTempFiles();
        assertEquals(List.of(), failures);
        assertEquals(null, row.getConversionState());
    }

    private static AudioPlayerRow row(GroupCall call) throws Exception {
        AudioPlayerRow row = new AudioPlayerRow(new DummyAudioEngine());
        Fx.run(() -> {
            row.fakeAudioPlayerRow();
            // newTrack gets the same EventRow.getGroupCallFileName(call) that writeRecord put into
            // the record file's path, tying the row to that file.
            row.newTrack(64738, call.getId(), EventRow.getGroupCallFileName(call), 101,
                    call.getBeginDate().getTime(), call.getDuration(), call.getType(), call.getPttSessions(),
                    new ArrayList<>(List.of(call)));
        });
        return row;
    }

    private static GroupCall call(int id, String group) {
        GroupCall call = new GroupCall();
        call.setId(id);
        call.setGroupName(group);
        // Begin dates lie a minute apart per id (id 31 adds 1,860,000 ms), so calls of different
        // ids never share one; the end is 2400 ms later, matching the duration.
        call.setBeginDate(new Date(1_700_000_000_000L + id * 60_000L));
        call.setEndDate(new Date(call.getBeginDate().getTime() + 2400));
        call.setDuration(2400L);
        return call;
    }

    /** Puts the record where the player finds a downloaded one. */
    private static void writeRecord(GroupCall call, List<byte[]> datagrams) throws Exception {
        // setAudioLen carries the packet count, and each datagram becomes one UDPTunnel packet in
        // list order.
        TAMessage.Builder message = TAMessage.newBuilder().setEncrypted(false).setAudioLen(datagrams.size());
        for (byte[] datagram : datagrams) {
            message.addAudio(UDPTunnel.newBuilder().setPacket(ByteString.copyFrom(datagram)));
        }
        // The path is java.io.tmpdir directly followed by proto2 and the call's file name, with no
        // separator added in between.
        Files.write(Path.of(System.getProperty("java.io.tmpdir") + "proto2" + EventRow.getGroupCallFileName(call)),
                message.build().toByteArray());
    }

    /** 60 ms Opus frames of a sine tone. */
    private static List<byte[]> tone(double hz, int frames) {
        // One mono VOIP encoder at RATE serves every frame, so its state carries from frame to
        // frame.
        PointerByReference encoder = Opus.INSTANCE.opus_encoder_create(RATE, 1, Opus.OPUS_APPLICATION_VOIP, IntBuffer.allocate(1));
        List<byte[]> packets = new ArrayList<>();
        short[] pcm = new short[FRAME];
        for (int f = 0; f < frames; f++) {
            for (int i = 0; i < FRAME; i++) {
                // The phase counts samples from the first frame (f * FRAME + i), so the sine is
                // continuous across frame borders; amplitude 8000 stays well inside the 16-bit
                // range.
                pcm[i] = (short) (8000 * Math.sin(2 * Math.PI * hz * (f * FRAME + i) / RATE));
            }
            // 1275 bytes is the largest Opus packet; opus_encode returns the number of bytes
            // written, and only those are kept.
            ByteBuffer packet = ByteBuffer.allocate(1275);
            int length = Opus.INSTANCE.opus_encode(encoder, ShortBuffer.wrap(pcm), FRAME, packet, packet.capacity());
            packets.add(Arrays.copyOf(packet.array(), length));
        }
        // The encoder lives in native memory, so it is destroyed once the last frame is encoded.
        Opus.INSTANCE.opus_encoder_destroy(encoder);
        return packets;
    }

    /** Root mean square of the 16-bit little-endian samples between two times in seconds. */
    private static double rms(byte[] pcm, double from, double to) {
        double sum = 0;
        int count = 0;
        // Byte offsets are the sample index × 2, so from = 1.3 starts near byte 124800. The
        // pcm.length - 1 bound keeps i + 1 inside the array; an empty window leaves count at 0 and
        // the result NaN.
        for (int i = (int) (from * RATE) * 2; i < Math.min(pcm.length - 1, (int) (to * RATE) * 2); i += 2, count++) {
            // The low byte is taken unsigned and the high byte shifted with its sign: bytes 0x18,
            // 0xFC give -1000.
            double sample = (short) ((pcm[i] & 0xFF) | (pcm[i + 1] << 8));
            sum += sample * sample;
        }
        return Math.sqrt(sum / count);
    }

    /**
     * Ten pictures, 200 ms apart, encoded with H.264 and sent one NAL unit an RTP packet (payload
     * type 96), with the speaker's tone as Opus in RTP (payload type 100), in recorder time order.
     */
    private static List<byte[]> videoDatagrams() throws Exception {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Zero audio channels; raw h264 goes into memory at 160 × 120 and five pictures a second,
        // which puts pictures 200 ms apart.
        try (FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(stream, 160, 120, 0);
             Java2DFrameConverter converter = new Java2DFrameConverter()) {
            recorder.setFormat("h264");
            recorder.setVideoCodec(avcodec.AV_CODEC_ID_H264);
            recorder.setVideoOption("tune", "zerolatency");
            recorder.setFrameRate(5);
            recorder.start();
            for (int i = 0; i < 10; i++) {
                BufferedImage picture = new BufferedImage(160, 120, BufferedImage.TYPE_3BYTE_BGR);
                Graphics2D g = picture.createGraphics();
                g.setColor(Color.BLUE);
                // The blue box moves 12 pixels right per picture, so consecutive pictures differ.
                g.fillRect(i * 12, 30, 40, 60);
                g.dispose();
                recorder.record(converter.convert(picture));
            }
            recorder.stop();
        }
        byte[] h264 = stream.toByteArray();
        List<Integer> starts = new ArrayList<>();
        // Start codes 00 00 01 mark NAL units; starts keeps the index just past each code.
        for (int i = 0; i + 2 < h264.length; i++) {
            if (h264[i] == 0 && h264[i + 1] == 0 && h264[i + 2] == 1) {
                starts.add(i + 3);
            }
        }
        List<Map.Entry<Long, byte[]>> byTime = new ArrayList<>();
        long picture = 0;
        for (int n = 0; n < starts.size(); n++) {
            // A unit ends three bytes before the next start, or at the stream end. Trailing zero
            // bytes are trimmed, which also drops the leading zero of a four-byte 00 00 00 01
            // code.
            int end = n + 1 < starts.size() ? starts.get(n + 1) - 3 : h264.length;
            while (h264[end - 1] == 0) {
                end--;
            }
            byte[] nal = Arrays.copyOfRange(h264, starts.get(n), end);
            // The time is taken before the counter moves, and only a slice (type 1) or IDR slice
            // (type 5) moves it, so parameter sets share the time of the slice after them: SPS,
            // PPS and the first IDR all get 0 ms.
            long time = picture * 200;
            if ((nal[0] & 0x1F) == 1 || (nal[0] & 0x1F) == 5) {
                picture++;
            }
            // Video uses payload type 96 and a 90 kHz timestamp (200 ms gives 18000); sequence
            // numbers count all units, not pictures.
            byTime.add(Map.entry(time, datagram(VOICE, 21, n + 1, rtp(96, n + 1, time * 90, 0x1111, nal), time, 101)));
        }
        // 34 frames × 60 ms = 2040 ms of tone covers the ten pictures, the last at 1800 ms; audio
        // timestamps run at 48 kHz (60 ms gives 2880).
        List<byte[]> voice = tone(440, 34);
        for (int i = 0; i < voice.size(); i++) {
            long time = 60L * i;
            byTime.add(Map.entry(time, datagram(VOICE, 21, i + 1, rtp(100, i + 1, time * 48, 0x2222, voice.get(i)), time, 101)));
        }
        // List.sort is stable, so at an equal time the video units, added first, stay ahead of the
        // audio packet.
        byTime.sort(Map.Entry.comparingByKey());
        List<byte[]> datagrams = new ArrayList<>();
        byTime.forEach(entry -> datagrams.add(entry.getValue()));
        return datagrams;
    }
}
