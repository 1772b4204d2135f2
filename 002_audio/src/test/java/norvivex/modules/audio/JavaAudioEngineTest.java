/*
 * An end-to-end test of JavaAudioEngine: it encodes a 440 Hz tone into Opus frames, feeds them to
 * the engine as one stream, and reads back the raw samples that the ALSA configuration writes to a
 * file. The test polls until the file holds all expected bytes, then checks the sample count, that
 * the signal is loud enough, and that its zero crossings match the tone's frequency within five
 * percent.
 */
package norvivex.modules.audio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import club.minnced.opus.util.OpusLibrary;

import com.sun.jna.ptr.PointerByReference;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import tomp2p.opuswrapper.Opus;

class JavaAudioEngineTest {

    /** Where the ALSA configuration stubs/asoundrc writes what is played. */
    private static final Path PLAYED = Path.of("/tmp/alsa-out.raw");
    /**
     * 2880 samples at 48 kHz mono are 60 ms per frame, so ten frames make 600 ms.
     */
    private static final int FRAME = 2880;
    private static final int FRAMES = 10;
    private static final double TONE_HZ = 440;

    /**
     * The sample index runs on across frames (f * FRAME + i), so the sine has no phase jump at
     * frame boundaries; its amplitude is 8000.
     */
    private static byte[][] encodeTone() throws Exception {
        OpusLibrary.loadFromJar();
        // The error code buffer is not checked.
        PointerByReference encoder = Opus.INSTANCE.opus_encoder_create(48000, 1, Opus.OPUS_APPLICATION_VOIP, IntBuffer.allocate(1));
        byte[][] frames = new byte[FRAMES][];
        for (int f = 0; f < FRAMES; f++) {
            ShortBuffer pcm = ShortBuffer.allocate(FRAME);
            for (int i = 0; i < FRAME; i++) {
                pcm.put((short) (8000 * Math.sin(2 * Math.PI * TONE_HZ * (f * FRAME + i) / 48000)));
            }
            pcm.flip();
            ByteBuffer out = ByteBuffer.allocate(4000);
            // opus_encode returns the encoded length, which sizes the frame; the bytes are read
            // from the start of the output buffer.
            frames[f] = new byte[Opus.INSTANCE.opus_encode(encoder, pcm, FRAME, out, out.capacity())];
            out.get(frames[f]);
        }
        Opus.INSTANCE.opus_encoder_destroy(encoder);
        return frames;
    }

    @Test
    void opusFramesOfAStreamArePlayedAsTheirTone() throws Exception {
        byte[][] frames = encodeTone();
        // Removes the output of an earlier run so the size check below only sees this stream.
        Files.deleteIfExists(PLAYED);

        JavaAudioEngine engine = new JavaAudioEngine();
        for (int seq = 0; seq < FRAMES; seq++) {
            // All frames go to stream 7 in sequence order 0 to 9.
            engine.addFrameToBuffer(7, frames[seq], seq);
        }
        // the stream's player ends 130 ms after its last frame and closes the line
        long expected = (long) FRAMES * FRAME * 2;
        // Polls every 50 ms, for at most 5 seconds, until the file reaches the expected size.
        for (long end = System.currentTimeMillis() + 5000;
             System.currentTimeMillis() < end && (!Files.exists(PLAYED) || Files.size(PLAYED) < expected); ) {
            Thread.sleep(50);
        }
        // Leaves time for the player to end and close its line after the last frame.
        Thread.sleep(300);
        assertTrue(Files.exists(PLAYED), "nothing was played");
        ShortBuffer played = ByteBuffer.wrap(Files.readAllBytes(PLAYED)).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        // 57600 / 2 = 28800 samples, the same count as were encoded.
        assertEquals(expected / 2, played.remaining());

        // after the codec's start-up: loud, and crossing zero twice per period of the tone
        double energy = 0;
        int crossings = 0;
        int from = FRAME;
        // Starting at FRAME also keeps i - 1 inside the buffer.
        for (int i = from; i < played.limit(); i++) {
            energy += (double) played.get(i) * played.get(i);
            if ((played.get(i - 1) < 0) != (played.get(i) < 0)) {
                crossings++;
            }
        }
        // (28800 - 2880) / 48000 = 0.54 seconds.
        double seconds = (played.limit() - from) / 48000.0;
        // A sine of amplitude 8000 has an RMS of about 5657, so a threshold of 2000 only rejects
        // near-silence.
        assertTrue(Math.sqrt(energy / (played.limit() - from)) > 2000, "the signal is silent");
        // 2 × 440 × 0.54 gives about 475 crossings, with a tolerance of about 24.
        assertEquals(2 * TONE_HZ * seconds, crossings, 0.05 * 2 * TONE_HZ * seconds);
    }
}
