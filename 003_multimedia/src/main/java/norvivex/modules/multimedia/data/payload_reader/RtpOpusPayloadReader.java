package norvivex.modules.multimedia.data.payload_reader;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.function.Consumer;

import norvivex.modules.multimedia.data.RtpPacket;
import norvivex.modules.multimedia.data.StreamTo;
import norvivex.modules.multimedia.data.StreamType;

/**
 * Hands each audio payload on as it is (an Opus frame, or the whole voice record when the packet
 * was parsed with its framing), with the packet's source, sequence, recorder time and speaker.
 */
public class RtpOpusPayloadReader implements PayloadReader {

    protected Consumer<StreamTo> consumer;

    @Override
    public void consume(long sessionId, RtpPacket packet) {
        if (packet == null || consumer == null) {
            return;
        }
        byte[] payload = packet.payload();
        StreamTo streamTo = new StreamTo.Builder(ByteBuffer.wrap(Arrays.copyOf(payload, payload.length)), StreamType.AUDIO, sessionId)
                .setPurePts(packet.timestamp())
                .setSequence(packet.sequenceNumber())
                .setSsrc(packet.ssrc())
                .setRecorderTime(packet.getRecorderTimestamp())
                .setUserId(packet.getPacketFromUserId())
                .build();
        consumer.accept(streamTo);
    }

    @Override
    public void setConsumer(Consumer<StreamTo> consumer) {
        this.consumer = consumer;
    }

    @Override
    public void reset() {
        // nothing is held between packets
    }
}
