package norvivex.modules.multimedia.data.payload_reader;

import java.util.function.Consumer;

import norvivex.modules.multimedia.data.RtpPacket;
import norvivex.modules.multimedia.data.StreamTo;

/**
 * Turns the payloads of one kind of RTP packet into StreamTo pieces for the consumer. A null
 * packet stands for one that was lost.
 */
public interface PayloadReader {

    void consume(long sessionId, RtpPacket packet);

    void setConsumer(Consumer<StreamTo> consumer);

    void reset();
}
