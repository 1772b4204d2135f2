/*
 * Wraps a native Opus decoder for a chosen sample rate and channel count and turns single packets
 * into 16-bit PCM byte arrays. The decoder is created in the constructor, reused through one
 * scratch buffer for every decode, and released in finalize.
 */
package norvivex.modules.audio;

import java.nio.ByteBuffer;

import org.jitsi.impl.neomedia.codec.audio.opus.Opus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JavaOpus {

    private static final Logger LOGGER = LoggerFactory.getLogger(JavaOpus.class.getName());

    private static final int BUFFER_SIZE = 4190208;

    private final long c_decoder;
    private final int channels;
    private final ByteBuffer decodeBuffer = ByteBuffer.allocate(BUFFER_SIZE);

    /**
     * Only the five listed rates are accepted; any other rate throws before a decoder is created.
     */
    public JavaOpus(int fs, int channels) {
        this.channels = channels;
        switch(fs) {
            case 8000:
            case 12000:
            case 16000:
            case 24000:
            case 48000:
                c_decoder = Opus.decoder_create(fs, channels);
                break;
            default: throw new RuntimeException("fs is the sampling rate and must be 8000, 12000, 16000, 24000, or 48000");
        }
    }

    public byte[] decode(byte[] packetData) {
        // The frame size requested is the sample count the packet itself reports.
        int frameSize = Opus.decoder_get_nb_samples(c_decoder, packetData, 0, packetData.length);
        int decodedSamples = Opus.decode(c_decoder, packetData, 0, packetData.length, decodeBuffer.array(), 0, frameSize, 0);
        if (decodedSamples < 0) {
            LOGGER.warn(String.format("Decode error: %d", decodedSamples));
            decodeBuffer.clear();
            return null;
        }

        // Samples per channel times two bytes times channels: 960 samples in stereo give 3840
        // bytes.
        decodeBuffer.position(decodedSamples * 2 * channels);
        decodeBuffer.flip();
        byte[] decodedData = new byte[decodeBuffer.remaining()];
        decodeBuffer.get(decodedData);
        // The buffer is reset so the next decode starts at position zero.
        decodeBuffer.clear();
        return decodedData;
    }

    @Override
    protected void finalize() throws Throwable {
        Opus.decoder_destroy(c_decoder);
        super.finalize();
    }
}
