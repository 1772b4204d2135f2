/*
 * Encodes, once, ten mono 48 kHz Opus frames of one continuous sine wave and hands them out in a
 * loop by sequence number. init loads libopus from the jar, runs one VoIP encoder over the frames
 * in order and publishes the array only after every frame has encoded. getEncPacket reads the
 * volatile field once, so it sees either nothing or the full set.
 */
package norvivex.modules.multimedia.encryption;

import club.minnced.opus.util.OpusLibrary;

import com.sun.jna.ptr.PointerByReference;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tomp2p.opuswrapper.Opus;

/**
 * Opus frames played in place of voice that no key decrypts: a soft 425 Hz tone, 60 ms a frame,
 * so the listener hears that someone spoke.
 */
public final class EncryptedVoice {

    private static final Logger LOGGER = LoggerFactory.getLogger(EncryptedVoice.class.getName());

    private static final int SAMPLE_RATE = 48000;
    private static final int FRAME_SIZE = 2880;
    private static final int FRAME_COUNT = 10;
    private static final double TONE_HZ = 425;
    /**
     * Ten percent of full scale, about 3276 as a 16-bit sample.
     */
    private static final double AMPLITUDE = 0.1 * Short.MAX_VALUE;

    /**
     * Set only after all ten frames are encoded, so readers never see a partly filled array;
     * volatile makes the finished array visible to other threads.
     */
    private static volatile byte[][] frames;

    private EncryptedVoice() {
    }

    /**
     * Encodes the frames; until it has run, getEncPacket gives null.
     */
    public static synchronized void init() {
        // Calls after a success do nothing, while after a failure frames is still null and a later
        // call tries again.
        if (frames != null) {
            return;
        }
        try {
            OpusLibrary.loadFromJar();
            IntBuffer error = IntBuffer.allocate(1);
            PointerByReference encoder = Opus.INSTANCE.opus_encoder_create(SAMPLE_RATE, 1, Opus.OPUS_APPLICATION_VOIP, error);
            if (error.get(0) != Opus.OPUS_OK) {
                LOGGER.error("Received error status from opus_encoder_create(...): {}", error.get(0));
                return;
            }
            byte[][] encoded = new byte[FRAME_COUNT][];
            ShortBuffer pcm = ShortBuffer.allocate(FRAME_SIZE);
            ByteBuffer out = ByteBuffer.allocate(4000);
            for (int f = 0; f < FRAME_COUNT; f++) {
                pcm.clear();
                for (int i = 0; i < FRAME_SIZE; i++) {
                    // The sample index runs on across frames (frame 1 starts at 2880), so the ten
                    // frames form one wave of 28800 samples, or 600 ms; 425 Hz times 0.6 s is 255
                    // whole cycles, so wrapping from frame 9 back to frame 0 also joins without a
                    // jump.
                    pcm.put((short) (AMPLITUDE * Math.sin(2 * Math.PI * TONE_HZ * (f * FRAME_SIZE + i) / SAMPLE_RATE)));
                }
                // flip sets the limit to the 2880 written samples and the position back to 0 for
                // opus_encode.
                pcm.flip();
                out.clear();
                int length = Opus.INSTANCE.opus_encode(encoder, pcm, FRAME_SIZE, out, out.capacity());
                // A return of zero or less counts as failure, and the native encoder is destroyed
                // before leaving.
                if (length <= 0) {
                    LOGGER.error("Received error code from opus_encode(...): {}", length);
                    Opus.INSTANCE.opus_encoder_destroy(encoder);
                    return;
                }
                encoded[f] = new byte[length];
                out.get(encoded[f]);
            }
            Opus.INSTANCE.opus_encoder_destroy(encoder);
            frames = encoded;
        } catch (Exception | LinkageError e) {
            LOGGER.error("Unable to make the encrypted voice frames", e);
        }
    }

    /**
     * @return the Opus frame for the given sequence number, or null before init
     */
    public static byte[] getEncPacket(int sequence) {
        byte[][] f = frames;
        // floorMod keeps any sequence in range: -1 gives frame 9 and 23 gives frame 3.
        return f == null ? null : f[Math.floorMod(sequence, f.length)];
    }
}
