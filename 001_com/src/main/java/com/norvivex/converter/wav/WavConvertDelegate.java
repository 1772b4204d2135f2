/*
 * Converts a stream of RTP packets into a WAV file through a mixing WavEncoder. processMediaChunk
 * filters each packet and hands it to the Opus payload reader; decoded records come back through
 * processDecodedData, which turns the millisecond timestamp into a 48 kHz sample position and
 * feeds the participant's Opus payload to the encoder. The stop flag is shared between these
 * paths: a failure sets it, later chunks are then skipped, and finish reports success only when it
 * is unset.
 */
package com.norvivex.converter.wav;

import com.norvivex.converter.common.AbstractConvertDelegate;
import com.norvivex.converter.common.EncodingException;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import norvivex.modules.multimedia.data.PTTVideoRecord;
import norvivex.modules.multimedia.data.RtpPacket;
import norvivex.modules.multimedia.data.StreamTo;
import norvivex.modules.multimedia.data.StreamType;
import norvivex.modules.multimedia.data.payload_reader.PayloadReader;
import norvivex.modules.multimedia.data.stream.PacketDataStream;

public class WavConvertDelegate extends AbstractConvertDelegate {

    private static final Logger LOGGER = Logger.getLogger(WavConvertDelegate.class.getName());

    private final WavEncoder encoder;
    /**
     * Null when no record stream was given; used to size the mixer and cleared in finish.
     */
    private final List<PTTVideoRecord> pvrs;

    public WavConvertDelegate(Stream<RtpPacket> mediaDataStream, long chunkCount, String fileName, Stream<PTTVideoRecord> pvrStream,
                              Consumer<Double> onProgressConsumer,
                              Consumer<Exception> resConsumer, int audioSourceCount) throws Exception {
        super(mediaDataStream, chunkCount, fileName, pvrStream, onProgressConsumer, resConsumer);
        this.pvrs = pvrStream == null? null : pvrStream.collect(Collectors.toList());
        this.encoder = new WavEncoder(fileName, true, mixerSourceCount(audioSourceCount, this.pvrs));
    }

    WavEncoder encoder() {
        return this.encoder;
    }

    /**
     * An explicit positive count wins, otherwise the number of records, otherwise 2; for example
     * (0, three records) gives 3 and (0, null) gives 2.
     */
    static int mixerSourceCount(int audioSourceCount, List<PTTVideoRecord> pvrs) {
        return audioSourceCount > 0 ? audioSourceCount
                : pvrs != null && !pvrs.isEmpty() ? pvrs.size() : 2;
    }

    @Override
    protected void processDecodedData(StreamTo streamTo, long currentSequence, long ts) {
        try {
            if(ts < 0){
                LOGGER.info("Ignoring packet with no timestamp");
                return;
            }
            LOGGER.info(String.format("%d | %s ts: %d ms", streamTo.getSsrc(), streamTo.getType(), ts));
            long pts = toPts(ts, streamTo.getType());

            streamTo.getSsrc();
            LOGGER.info(String.format("%s ts: %d", streamTo.getType(), pts));
            if (streamTo.getType() != StreamType.AUDIO)
                return;
            ByteBuffer mediaData = streamTo.getBuffer();
            if (mediaData != null) {

                // Stays -1 if parsing fails before the id is read, so the blank fill below is
                // tagged -1.
                int participantId = -1;
                try {
                    byte[] data = mediaData.array();
                    PacketDataStream valueStream = new PacketDataStream(data);

                    // record layout: participant id, skipped value, payload length, Opus payload
                    valueStream.next();
                    participantId = (int) valueStream.readLong();
                    valueStream.readLong();
                    long payloadLength = valueStream.readLong();
                    // Bounding by the whole buffer length rejects negative or oversized lengths
                    // before the int cast and array allocation.
                    if (payloadLength < 0 || payloadLength > data.length) {
                        LOGGER.info("A package has been ignored: Invalid payload length.");
                        return;
                    }
                    int dataLength = (int) payloadLength;
                    byte[] opusData = new byte[dataLength];
                    valueStream.dataBlock(opusData, dataLength);
                    encoder.onOpusAudioData(ByteBuffer.wrap(opusData), pts, participantId);
                } catch (EncodingException e) {
                    LOGGER.info("Filling failed frame with blank audio.");
                    // A failed Opus frame is replaced by 5760 zero bytes at the same position, so
                    // the timeline keeps a slot for it.
                    encoder.onRawAudioData(new byte[5760], pts, participantId);
                }
            } else {
                LOGGER.info("A package has been ignored: No media data.");
            }
        } catch (Exception e) {
            // Any other failure stops further chunk processing and is reported once as an
            // AudioConversionException; finish then skips the success callback.
            stop = true;
            resConsumer.accept(new AudioConversionException(e));
        }
    }

    @Override
    public  synchronized void finish() throws Exception {
        // success is not reported after a failure was
        boolean failed = stop;
        super.finish();
        if (encoder != null) {
            encoder.finish();
        }
        if (pvrs != null) {
            pvrs.clear();
        }

        if (resConsumer != null && !failed) {
            resConsumer.accept(null);
        }
    }

    @Override
    protected long toPts(long tsMs, StreamType mediaType) {
        // Sample position at 48 kHz regardless of media type, e.g. 250 ms gives 250 * 48000 / 1000
        // = 12000.
        return tsMs * 48000L / 1000;
    }

    @Override
    protected boolean isValidRtpPacket(int payloadType, long ssrc) {
        // A negative session id rejects the packet after calling accept(null).
        if (ssrc < 0) {
            this.accept(null);
            return false;
        }
        return true;
    }

    @SuppressWarnings("Duplicates")
    @Override
    protected void processMediaChunk(Consumer<Exception> resConsumer, PayloadReader h264PayloadReader,
                                     PayloadReader opusPayloadReader, AtomicLong index, RtpPacket packet) {
        try {
            // A null packet returns before the index is counted.
            if (packet == null) {
                return;
            }
            // Counted before the stop check, so packets after a failure still advance the index.
            index.incrementAndGet();
            if (stop) {
                return;
            }

            int payloadType = packet.payloadType();
            long ssrc = packet.sessionId();

            if (!isValidRtpPacket(payloadType, ssrc)) {
                return;
            }

            opusPayloadReader.consume(ssrc, packet);

        } catch (Exception e) {
            // Errors go to the consumer passed in as an argument, without setting stop.
            resConsumer.accept(e);
        }
    }
}
