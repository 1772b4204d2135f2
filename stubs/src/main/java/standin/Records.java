// Stand-in for the recorder's call records (download/call/proto2/...: a NorvivexProto.TAMessage of
// voice datagrams with the recorder trailer, Opus voice, AES-GCM encrypted payloads, H.264 video
// as RTP), the gate's MP4 call converter and the Kenwood record audio, built from the data file.
package standin;

import club.minnced.opus.util.OpusLibrary;
import com.google.gson.JsonObject;
import com.google.protobuf.ByteString;
import com.sun.jna.ptr.PointerByReference;
import de.vontis.vontis.NorvivexProto;
import norvivex.modules.multimedia.data.RtpPacket;
import norvivex.modules.multimedia.data.stream.PacketDataStream;
import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.Java2DFrameConverter;
import tomp2p.opuswrapper.Opus;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class Records {
    private static final int RATE = 48000, FRAME_MS = 60, FRAME = RATE * FRAME_MS / 1000;
    private static final int FPS = 10, WIDTH = 320, HEIGHT = 240, MAX_RTP_PAYLOAD = 1200;
    private static final int PT_H264 = 96, PT_OPUS = 100;
    private static final int TYPE_OPUS = 4 << 5, TYPE_ENCRYPTED = 2 << 5 | 0x10;

    private final Store store;
    private final Map<Integer, byte[]> cache = new ConcurrentHashMap<>();

    Records(Store store) throws IOException {
        this.store = store;
        OpusLibrary.loadFromJar();
    }

    /** One speaker's part of a record, in ms from the record's start. */
    private record Talk(int user, long from, long to) { }

    /** One datagram at its recorder time. */
    private record Datagram(long time, byte[] bytes) { }

    /** The call's record (TAMessage bytes), or null for an unknown or missed call. */
    byte[] record(int callId) {
        JsonObject call = store.call(callId);
        if (call == null || call.has("missed") && call.get("missed").getAsBoolean()) return null;
        return cache.computeIfAbsent(callId, id -> {
            try {
                return build(call);
            } catch (Exception e) {
                throw new IllegalStateException("record of call " + id, e);
            }
        });
    }

    private List<Talk> talks(JsonObject call) {
        long begin = store.begin(call), end = store.end(call);
        List<Talk> talks = new ArrayList<>();
        if (call.has("ptts")) {
            for (JsonObject p : Store.list(call, "ptts")) {
                talks.add(new Talk(p.get("user").getAsInt(), store.at(p, "begin") - begin, store.at(p, "end") - begin));
            }
        } else if (call.has("sender")) {
            // individual call: the caller speaks first, then the callee
            talks.add(new Talk(call.get("sender").getAsInt(), 0, (end - begin) / 2));
            talks.add(new Talk(call.get("user").getAsInt(), (end - begin) / 2, end - begin));
        } else {
            talks.add(new Talk(call.get("user").getAsInt(), 0, end - begin));
        }
        return talks;
    }

    private byte[] build(JsonObject call) throws Exception {
        String key = call.has("encryption_key") ? call.get("encryption_key").getAsString() : null;
        boolean video = call.has("video") && call.get("video").getAsBoolean();
        List<Datagram> datagrams = new ArrayList<>();
        Map<Integer, Integer> seq = new HashMap<>();
        for (Talk talk : talks(call)) {
            if (video) {
                videoTalk(talk, seq, datagrams);
            } else {
                List<byte[]> frames = opus(talk);
                for (int i = 0; i < frames.size(); i++) {
                    long time = talk.from + (long) i * FRAME_MS;
                    byte[] payload = key == null ? frames.get(i) : encrypt(key, frames.get(i));
                    int s = seq.merge(talk.user, 1, Integer::sum);
                    datagrams.add(new Datagram(time, datagram(key == null ? TYPE_OPUS : TYPE_ENCRYPTED,
                            talk.user, s, payload, time, key == null ? 0 : time, talk.user)));
                }
            }
        }
        datagrams.sort(Comparator.comparingLong(Datagram::time));
        NorvivexProto.TAMessage.Builder message = NorvivexProto.TAMessage.newBuilder()
                .setEncrypted(key != null)
                .setAudioLen(store.end(call) - store.begin(call));
        for (Datagram d : datagrams) {
            message.addAudio(NorvivexProto.UDPTunnel.newBuilder().setPacket(ByteString.copyFrom(d.bytes)));
        }
        return message.build().toByteArray();
    }

    /** A recorded voice datagram: type byte, session, sequence, payload length, payload, recorder trailer. */
    private static byte[] datagram(int type, long session, long seq, byte[] payload, long recorderTime, long encryptionTime, int user) {
        byte[] buffer = new byte[payload.length + 64];
        PacketDataStream out = new PacketDataStream(buffer);
        out.append(type);
        out.writeLong(session);
        out.writeLong(seq);
        out.writeLong(payload.length);
        out.append(payload, payload.length);
        RtpPacket.putRecorderTimestamp(out, recorderTime, encryptionTime, user);
        return Arrays.copyOf(buffer, out.size());
    }

    /** AES-GCM with the key and nonce taken from SHA-1 of the key, 96-bit tag (as EncryptionProviderImpl decrypts). */
    private static byte[] encrypt(String key, byte[] plain) throws GeneralSecurityException {
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(key.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(digest, 16), "AES"),
                new GCMParameterSpec(96, Arrays.copyOfRange(digest, 4, 19)));
        return cipher.doFinal(plain);
    }

    /** 60 ms Opus frames of the speaker's tone (its pitch depends on the user id). */
    private static List<byte[]> opus(Talk talk) {
        IntBuffer error = IntBuffer.allocate(1);
        PointerByReference encoder = Opus.INSTANCE.opus_encoder_create(RATE, 1, Opus.OPUS_APPLICATION_VOIP, error);
        List<byte[]> frames = new ArrayList<>();
        try {
            double hz = 220 + 110 * (talk.user % 6);
            short[] pcm = new short[FRAME];
            for (long t = talk.from; t + FRAME_MS <= talk.to; t += FRAME_MS) {
                for (int i = 0; i < FRAME; i++) {
                    long n = (t - talk.from) * RATE / 1000 + i;
                    pcm[i] = (short) (8000 * Math.sin(2 * Math.PI * hz * n / RATE));
                }
                ByteBuffer out = ByteBuffer.allocate(1500);
                int length = Opus.INSTANCE.opus_encode(encoder, ShortBuffer.wrap(pcm), FRAME, out, out.capacity());
                if (length < 0) throw new IllegalStateException("opus_encode " + length);
                frames.add(Arrays.copyOf(out.array(), length));
            }
        } finally {
            Opus.INSTANCE.opus_encoder_destroy(encoder);
        }
        return frames;
    }

    /** The speaker's pictures as H.264 in RTP (FU-A for large NAL units) and its tone as Opus in RTP. */
    private void videoTalk(Talk talk, Map<Integer, Integer> seq, List<Datagram> datagrams) throws Exception {
        String name = store.userRef(talk.user).get("name").getAsString();
        List<BufferedImage> pictures = new ArrayList<>();
        for (long t = talk.from; t < talk.to; t += 1000 / FPS) {
            pictures.add(picture(talk.user, name + "  " + (t - talk.from) / 100 / 10.0 + " s", (int) (t - talk.from)));
        }
        List<List<byte[]>> units = accessUnits(h264(pictures));
        int videoSsrc = 100000 + talk.user, rtpSeq = talk.user * 1000;
        for (int i = 0; i < units.size(); i++) {
            long time = talk.from + (long) i * 1000 / FPS;
            List<byte[]> packets = new ArrayList<>();
            for (byte[] nal : units.get(i)) packets.addAll(fuA(nal));
            for (int k = 0; k < packets.size(); k++) {
                byte[] rtp = rtp(PT_H264, k == packets.size() - 1, rtpSeq++, time * 90, videoSsrc, packets.get(k));
                datagrams.add(new Datagram(time, datagram(TYPE_OPUS, talk.user, seq.merge(talk.user, 1, Integer::sum), rtp, time, 0, talk.user)));
            }
        }
        List<byte[]> frames = opus(talk);
        for (int i = 0; i < frames.size(); i++) {
            long time = talk.from + (long) i * FRAME_MS;
            byte[] rtp = rtp(PT_OPUS, false, i, time * RATE / 1000, talk.user, frames.get(i));
            datagrams.add(new Datagram(time, datagram(TYPE_OPUS, talk.user, seq.merge(talk.user, 1, Integer::sum), rtp, time, 0, talk.user)));
        }
    }

    private static BufferedImage picture(int user, String text, int ms) {
        BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_3BYTE_BGR);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor(user * 0.17f, 0.5f, 0.6f));
        g.fillRect(0, 0, WIDTH, HEIGHT);
        g.setColor(Color.WHITE);
        g.fillOval(ms / 20 % (WIDTH - 40), HEIGHT / 2, 40, 40);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 22));
        g.drawString(text, 16, 40);
        g.dispose();
        return image;
    }

    private static byte[] h264(List<BufferedImage> pictures) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(out, WIDTH, HEIGHT);
             Java2DFrameConverter converter = new Java2DFrameConverter()) {
            recorder.setFormat("h264");
            recorder.setVideoCodec(avcodec.AV_CODEC_ID_H264);
            recorder.setPixelFormat(avutil.AV_PIX_FMT_YUV420P);
            recorder.setFrameRate(FPS);
            recorder.setGopSize(2 * FPS);
            recorder.setVideoOption("preset", "ultrafast");
            recorder.setVideoOption("tune", "zerolatency");
            recorder.start();
            for (BufferedImage picture : pictures) recorder.record(converter.convert(picture));
            recorder.stop();
        }
        return out.toByteArray();
    }

    /** Annex-B split into NAL units, grouped into pictures: each ends with its slice. */
    private static List<List<byte[]>> accessUnits(byte[] annexB) {
        List<List<byte[]>> units = new ArrayList<>();
        List<byte[]> unit = new ArrayList<>();
        int start = -1;
        for (int i = 0; i + 3 <= annexB.length; i++) {
            boolean code = annexB[i] == 0 && annexB[i + 1] == 0 && annexB[i + 2] == 1;
            if (code || i + 3 == annexB.length) {
                if (start >= 0) {
                    int end = code ? i : annexB.length;
                    while (code && end > start && annexB[end - 1] == 0) end--;
                    byte[] nal = Arrays.copyOfRange(annexB, start, end);
                    unit.add(nal);
                    int type = nal[0] & 0x1F;
                    if (type == 1 || type == 5) {
                        units.add(unit);
                        unit = new ArrayList<>();
                    }
                }
                start = i + 3;
            }
        }
        return units;
    }

    /** A NAL unit as RTP payloads: itself, or FU-A fragments when large (RFC 6184). */
    private static List<byte[]> fuA(byte[] nal) {
        if (nal.length <= MAX_RTP_PAYLOAD) return List.of(nal);
        List<byte[]> fragments = new ArrayList<>();
        for (int pos = 1; pos < nal.length; pos += MAX_RTP_PAYLOAD) {
            int len = Math.min(MAX_RTP_PAYLOAD, nal.length - pos);
            byte[] f = new byte[len + 2];
            f[0] = (byte) (nal[0] & 0xE0 | 28);
            f[1] = (byte) ((pos == 1 ? 0x80 : 0) | (pos + len == nal.length ? 0x40 : 0) | nal[0] & 0x1F);
            System.arraycopy(nal, pos, f, 2, len);
            fragments.add(f);
        }
        return fragments;
    }

    private static byte[] rtp(int payloadType, boolean marker, int seq, long timestamp, long ssrc, byte[] payload) {
        ByteBuffer b = ByteBuffer.allocate(12 + payload.length);
        b.put((byte) 0x80).put((byte) ((marker ? 0x80 : 0) | payloadType)).putShort((short) seq)
                .putInt((int) timestamp).putInt((int) ssrc).put(payload);
        return b.array();
    }

    /** Kenwood record audio: one hex-encoded voice datagram (60 ms Opus frame) per line. */
    byte[] kenwood(JsonObject rec) {
        Talk talk = new Talk(rec.get("source_id").getAsInt(), 0, rec.get("duration").getAsLong());
        StringBuilder lines = new StringBuilder();
        List<byte[]> frames = opus(talk);
        for (int i = 0; i < frames.size(); i++) {
            long time = (long) i * FRAME_MS;
            lines.append(HexFormat.of().formatHex(datagram(TYPE_OPUS, talk.user, i + 1, frames.get(i), time, 0, talk.user))).append('\n');
        }
        return lines.toString().getBytes(StandardCharsets.US_ASCII);
    }

    /** Kenwood record audio decoded (the "pcm" request): 48 kHz 16-bit little-endian mono PCM. */
    byte[] kenwoodPcm(JsonObject rec) {
        Talk talk = new Talk(rec.get("source_id").getAsInt(), 0, rec.get("duration").getAsLong());
        PointerByReference decoder = Opus.INSTANCE.opus_decoder_create(RATE, 1, IntBuffer.allocate(1));
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        try {
            for (byte[] frame : opus(talk)) {
                ShortBuffer samples = ShortBuffer.allocate(FRAME);
                int n = Opus.INSTANCE.opus_decode(decoder, frame, frame.length, samples, FRAME, 0);
                for (int i = 0; i < n; i++) {
                    pcm.write(samples.get(i));
                    pcm.write(samples.get(i) >> 8);
                }
            }
        } finally {
            Opus.INSTANCE.opus_decoder_destroy(decoder);
        }
        return pcm.toByteArray();
    }

    /** An MP4 of the call, made from its own record: its H.264 pictures and its Opus sound. */
    byte[] mp4(int callId) throws IOException {
        byte[] record = record(callId);
        NorvivexProto.TAMessage message = NorvivexProto.TAMessage.parseFrom(record);
        boolean video = store.call(callId).has("video");
        ByteArrayOutputStream annexB = new ByteArrayOutputStream();
        List<Long> pictureTimes = new ArrayList<>();
        short[] sound = new short[(int) (message.getAudioLen() * RATE / 1000) + FRAME];
        Map<Long, PointerByReference> decoders = new HashMap<>();
        ByteArrayOutputStream nal = null;
        for (NorvivexProto.UDPTunnel tunnel : message.getAudioList()) {
            PacketDataStream in = new PacketDataStream(tunnel.getPacket().toByteArray());
            in.next();
            long session = in.readLong();
            in.readLong();
            byte[] payload = new byte[(int) in.readLong()];
            in.dataBlock(payload, payload.length);
            long time = in.readLong();
            if (video && (payload[1] & 0x7F) == PT_H264) {
                int type = payload[12] & 0x1F;
                if (type == 28 && (payload[13] & 0x80) != 0) {
                    nal = new ByteArrayOutputStream();
                    nal.write(payload[12] & 0xE0 | payload[13] & 0x1F);
                }
                if (type == 28 && nal != null) nal.write(payload, 14, payload.length - 14);
                byte[] whole = type != 28 ? Arrays.copyOfRange(payload, 12, payload.length)
                        : (payload[13] & 0x40) != 0 && nal != null ? nal.toByteArray() : null;
                if (whole != null) {
                    annexB.writeBytes(new byte[] {0, 0, 0, 1});
                    annexB.writeBytes(whole);
                    if ((whole[0] & 0x1F) == 1 || (whole[0] & 0x1F) == 5) pictureTimes.add(time);
                }
            } else {
                byte[] opus = video ? Arrays.copyOfRange(payload, 12, payload.length) : payload;
                PointerByReference decoder = decoders.computeIfAbsent(session,
                        s -> Opus.INSTANCE.opus_decoder_create(RATE, 1, IntBuffer.allocate(1)));
                ShortBuffer pcm = ShortBuffer.allocate(FRAME);
                int samples = Opus.INSTANCE.opus_decode(decoder, opus, opus.length, pcm, FRAME, 0);
                int at = (int) (time * RATE / 1000);
                for (int i = 0; i < samples && at + i < sound.length; i++) {
                    sound[at + i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sound[at + i] + pcm.get(i)));
                }
            }
        }
        decoders.values().forEach(Opus.INSTANCE::opus_decoder_destroy);

        File file = File.createTempFile("standin-call-" + callId, ".mp4");
        try {
            try (FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(file, pictureTimes.isEmpty() ? 0 : WIDTH, pictureTimes.isEmpty() ? 0 : HEIGHT, 1)) {
                recorder.setFormat("mp4");
                recorder.setFrameRate(FPS);
                recorder.setVideoCodec(avcodec.AV_CODEC_ID_H264);
                recorder.setPixelFormat(avutil.AV_PIX_FMT_YUV420P);
                recorder.setAudioCodec(avcodec.AV_CODEC_ID_AAC);
                recorder.setSampleRate(RATE);
                recorder.start();
                if (!pictureTimes.isEmpty()) {
                    try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(new ByteArrayInputStream(annexB.toByteArray()))) {
                        grabber.setFormat("h264");
                        grabber.start();
                        Frame picture;
                        for (int i = 0; (picture = grabber.grabImage()) != null && i < pictureTimes.size(); i++) {
                            recorder.setTimestamp(pictureTimes.get(i) * 1000);
                            recorder.record(picture);
                        }
                        grabber.stop();
                    }
                }
                recorder.recordSamples(RATE, 1, ShortBuffer.wrap(sound));
                recorder.stop();
            }
            return Files.readAllBytes(file.toPath());
        } finally {
            Files.deleteIfExists(file.toPath());
        }
    }
}
