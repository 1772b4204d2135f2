// Stand-in for libjitsi's Opus binding, which no registry serves; it hands the work to opus-java (see the class comment).
package org.jitsi.impl.neomedia.codec.audio.opus;

import club.minnced.opus.util.OpusLibrary;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for libjitsi's Opus binding (org.jitsi.impl.neomedia.codec.audio.opus.Opus), which no
 * registry serves: the static decoder calls the audio module makes, handed on to libopus through
 * tomp2p.opuswrapper.Opus (club.minnced:opus-java). A decoder is known by its native address;
 * decoded samples are written as 16-bit little-endian bytes.
 */
public final class Opus {

    private static final int MAX_FRAME_SIZE = 5760;

    private static final Map<Long, Decoder> DECODERS = new ConcurrentHashMap<>();

    private static final class Decoder {
        final PointerByReference state;
        final int channels;

        Decoder(PointerByReference state, int channels) {
            this.state = state;
            this.channels = channels;
        }
    }

    static {
        try {
            OpusLibrary.loadFromJar();
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private Opus() {
    }

    /**
     * @return the decoder's address, 0 when libopus refused to make one
     */
    public static long decoder_create(int sampleRate, int channels) {
        IntBuffer error = IntBuffer.allocate(1);
        PointerByReference state = tomp2p.opuswrapper.Opus.INSTANCE.opus_decoder_create(sampleRate, channels, error);
        if (error.get(0) != tomp2p.opuswrapper.Opus.OPUS_OK || state == null) {
            return 0;
        }
        long address = Pointer.nativeValue(state.getPointer());
        DECODERS.put(address, new Decoder(state, channels));
        return address;
    }

    public static int decoder_get_nb_samples(long decoder, byte[] data, int offset, int length) {
        return tomp2p.opuswrapper.Opus.INSTANCE.opus_decoder_get_nb_samples(
                DECODERS.get(decoder).state, Arrays.copyOfRange(data, offset, offset + length), length);
    }

    /**
     * @return samples decoded per channel, or a negative libopus error code
     */
    public static int decode(long decoder, byte[] input, int inputOffset, int inputLength,
                             byte[] output, int outputOffset, int outputFrameSize, int decodeFEC) {
        Decoder d = DECODERS.get(decoder);
        int frameSize = Math.min(outputFrameSize, MAX_FRAME_SIZE);
        ShortBuffer pcm = ShortBuffer.allocate(frameSize * d.channels);
        int samples = tomp2p.opuswrapper.Opus.INSTANCE.opus_decode(d.state,
                Arrays.copyOfRange(input, inputOffset, inputOffset + inputLength), inputLength, pcm, frameSize, decodeFEC);
        for (int i = 0; i < samples * d.channels; i++) {
            short s = pcm.get(i);
            output[outputOffset + 2 * i] = (byte) s;
            output[outputOffset + 2 * i + 1] = (byte) (s >> 8);
        }
        return samples;
    }

    public static void decoder_destroy(long decoder) {
        Decoder d = DECODERS.remove(decoder);
        if (d != null) {
            tomp2p.opuswrapper.Opus.INSTANCE.opus_decoder_destroy(d.state);
        }
    }
}
