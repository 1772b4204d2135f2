/*
 * Base for converters that push a stream of RTP packets through two payload readers and hand the
 * decoded output to subclasses. saveToFile reports zero progress, then passes at most chunkCount
 * packets, one at a time, to the subclass's processMediaChunk, along with both readers, the result
 * consumer and one index that starts at -1. Each call to accept counts one processed chunk and
 * advances the sequence number, whatever happens to its input. finish raises the stop flag, after
 * which accept drops its input, and then resets both readers.
 */
package com.norvivex.converter.common;

import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.logging.Logger;
import java.util.stream.Stream;

import norvivex.modules.multimedia.data.PTTVideoRecord;
import norvivex.modules.multimedia.data.RtpPacket;
import norvivex.modules.multimedia.data.StreamTo;
import norvivex.modules.multimedia.data.StreamType;
import norvivex.modules.multimedia.data.payload_reader.PayloadReader;

/**
 * Delegate class for conversion media data to chunks of files
 */
public abstract class AbstractConvertDelegate implements ITaMsgConvertDelegate {

    private static final Logger LOGGER = Logger.getLogger(AbstractConvertDelegate.class.getName());

    protected final PayloadReader h264PayloadReader;
    protected final PayloadReader opusPayloadReader;
    protected final Stream<RtpPacket> mediaDataStream;
    protected final long chunkCount;
    protected final String fileName;
    protected final Stream<PTTVideoRecord> pvrStream;

    protected final Consumer<Double> onProgressConsumer;
    protected final Consumer<Exception> resConsumer;

    protected long currentSequence = 0L;
    protected Boolean stop = false;
    private int processedChunkCount;
    protected static final long BLANK_THRESHOLD_MS = 500;

    protected AbstractConvertDelegate(Stream<RtpPacket> mediaDataStream, long chunkCount, String fileNameChunk,
                                      Stream<PTTVideoRecord> pvrStream, Consumer<Double> onProgressConsumer, Consumer<Exception> resConsumer) throws Exception {
        this.fileName = fileNameChunk;
        this.pvrStream = pvrStream;
        this.onProgressConsumer = onProgressConsumer;
        this.resConsumer = resConsumer;
        this.mediaDataStream = mediaDataStream;
        this.chunkCount = chunkCount;
        // Only a count of exactly zero is rejected, and the readers are created only after this
        // check passes.
        if (chunkCount == 0) throw new Exception("No data");

        h264PayloadReader = new AsyncRtpH264PayloadReader();
        opusPayloadReader = new AsyncRtpOpusPayloadReader();

        // Both readers are given this delegate as their consumer.
        h264PayloadReader.setConsumer(this);
        opusPayloadReader.setConsumer(this);
    }

    /**
     * Synchronized so that concurrent callers count each chunk once. Progress is the share of
     * chunkCount done: with chunkCount 4, the third call reports 0.75. The sequence passed to the
     * next processDecodedData rises with it.
     */
    protected synchronized void onChunkProcessed() {
        processedChunkCount += 1;
        onProgressConsumer.accept(((double) processedChunkCount) / chunkCount);
        currentSequence += 1L;
    }

    abstract protected void processDecodedData(StreamTo streamTo, long currentSequence, long recorderTime);

    @Override
    public void accept(StreamTo streamTo) {
        try {
            // Once finish has set stop, inputs are dropped, but the finally block still counts
            // them toward progress.
            if (stop) {
                return;
            }
            // A null input is only logged, yet it still counts as a processed chunk.
            if (streamTo == null) {
                LOGGER.config("A packet was not accepted by decoder");
                return;
            }

            // The sequence is read before onChunkProcessed increments it, so the first processed
            // input gets 0.
            processDecodedData(streamTo, currentSequence, streamTo.getRecorderTime());
        } finally {
            onChunkProcessed();
        }
    }

    abstract protected boolean isValidRtpPacket(int payloadTypeH264, long inHeaderSsrc);

    abstract protected long toPts(long timestamp, StreamType streamType);

    public void finish() throws Exception {
        // The flag is raised under the same lock as onChunkProcessed, and before the readers are
        // reset.
        synchronized (this) {
            stop = true;
        }

        if (h264PayloadReader != null) {
            h264PayloadReader.reset();
        }
        if (opusPayloadReader != null) {
            opusPayloadReader.reset();
        }
    }

    public void saveToFile() throws Exception {
        onProgressConsumer.accept(0.0);
        // A single AtomicLong is shared by every processMediaChunk call of this run, and its use
        // is left to the subclass.
        final AtomicLong index = new AtomicLong(-1L);
        // limit caps the packets read at chunkCount even when the stream is longer. A Java Stream
        // can be traversed only once, so a second saveToFile on the same delegate fails.
        this.mediaDataStream
            .limit(this.chunkCount)
            .forEach(mediaData -> processMediaChunk(
                this.resConsumer,
                this.h264PayloadReader,
                this.opusPayloadReader,
                index,
                mediaData
            ));
    }

    protected abstract void processMediaChunk(Consumer<Exception> resultConsumer,
                                              PayloadReader h264PayloadReader,
                                              PayloadReader opusPayloadReader,
                                              AtomicLong index,
                                              RtpPacket mediaData);
}
