package norvivex.modules.multimedia;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

import norvivex.modules.multimedia.data.RtpPacket;
import norvivex.modules.multimedia.data.StreamTo;
import norvivex.modules.multimedia.data.payload_reader.PayloadReader;

/**
 * Puts the packets of each source (ssrc) back in sequence order before the payload readers see
 * them, each record of a call in its own run of sequence numbers: H.264 (payload type 96) goes
 * to the video reader, everything else to the audio reader.
 * A packet ahead of its turn waits; when more than the window wait behind a missing one, the
 * reader is told of the loss with a null packet and the waiting ones go on. Late and repeated
 * packets are dropped. Both readers hand what they decode to the sink.
 */
public class DecodeStreamRectifier {

    private static final int DEFAULT_WINDOW = 16;
    private static final int SEQUENCE_MASK = 0xFFFF;

    private final PayloadReader videoReader;
    private final PayloadReader audioReader;
    private final int window;
    private final Map<List<Long>, Source> sources = new HashMap<>();

    private static final class Source {
        private final boolean video;
        private final long sessionId;
        private int expected = -1;
        private final TreeMap<Integer, RtpPacket> waiting = new TreeMap<>();

        private Source(boolean video, long sessionId) {
            this.video = video;
            this.sessionId = sessionId;
        }
    }

    public DecodeStreamRectifier(Consumer<StreamTo> sink, PayloadReader videoReader, PayloadReader audioReader) {
        this(sink, videoReader, audioReader, null);
    }

    /**
     * @param window packets that may wait behind a missing one, or null for 16
     */
    public DecodeStreamRectifier(Consumer<StreamTo> sink, PayloadReader videoReader, PayloadReader audioReader,
                                 Integer window) {
        this.videoReader = videoReader;
        this.audioReader = audioReader;
        this.window = window != null ? window : DEFAULT_WINDOW;
        videoReader.setConsumer(sink);
        audioReader.setConsumer(sink);
    }

    public synchronized void accept(RtpPacket packet) {
        if (packet == null) {
            return;
        }
        Source source = sources.computeIfAbsent(List.of(packet.ssrc(), packet.recordStartMs()),
                key -> new Source(packet.payloadType() == RtpPacket.PAYLOAD_TYPE_H264, packet.sessionId()));
        int sequence = packet.sequenceNumber() & SEQUENCE_MASK;
        if (source.expected < 0) {
            source.expected = sequence;
        }
        if (((sequence - source.expected) & SEQUENCE_MASK) >= 0x8000) {
            return;
        }
        source.waiting.putIfAbsent(sequence, packet);
        release(source);
        while (source.waiting.size() > window) {
            readerOf(source).consume(source.sessionId, null);
            source.expected = (source.expected + 1) & SEQUENCE_MASK;
            release(source);
        }
    }

    private void release(Source source) {
        RtpPacket next;
        while ((next = source.waiting.remove(source.expected)) != null) {
            readerOf(source).consume(next.sessionId(), next);
            source.expected = (source.expected + 1) & SEQUENCE_MASK;
        }
    }

    private PayloadReader readerOf(Source source) {
        return source.video ? videoReader : audioReader;
    }

    /**
     * Packets given and still waiting for their turn.
     */
    public synchronized long getUnprocessedPacketCount() {
        long count = 0;
        for (Source source : sources.values()) {
            count += source.waiting.size();
        }
        return count;
    }

    /**
     * Forgets the waiting packets and the sequence of every source.
     */
    public synchronized void clean() {
        sources.clear();
    }
}
