package com.norvivex.converter.mp4;

import com.norvivex.converter.common.AbstractConvertDelegate;
import com.norvivex.converter.common.EncodingException;

import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.LongStream;
import java.util.stream.Stream;

import javafx.util.Pair;

import norvivex.modules.multimedia.DecodeStreamRectifier;
import norvivex.modules.multimedia.data.PTTVideoRecord;
import norvivex.modules.multimedia.data.RtpPacket;
import norvivex.modules.multimedia.data.StreamTo;
import norvivex.modules.multimedia.data.StreamType;
import norvivex.modules.multimedia.data.payload_reader.PayloadReader;

/**
 * Turns RTP packets into an MP4 file. Video frames go into the composite, and audio is mixed.
 * Every audio packet the rectifier releases also writes a video frame, so the picture advances
 * with the audio.
 */
public class Mp4ConvertDelegate extends AbstractConvertDelegate {

    private static final Logger LOGGER = Logger.getLogger(Mp4ConvertDelegate.class.getName());

    private static final int VIDEO_PAYLOAD_TYPE = 96;

    private final CompositeImage compositeImage;

    private final Mp4Encoder encoder;
    private final DecodeStreamRectifier decodeStreamRectifier;

    // audio is given to the rectifier, and drawn as a picture only when the rectifier lets it go
    private long audioGivenToRectifier = 0L;
    private long audioLetGoByRectifier = 0L;
    // audio packets without time from the recorder that are left out of the export
    private long audioWithoutTime = 0L;
    // sources from which audio arrived with time - unstamped packets from them are dropped
    private final Set<Long> sourcesWithTime = new HashSet<>();
    // the last audio sequence number seen per source
    private final Map<Long, Integer> lastAudioSequence = new HashMap<>();
    private long audioSequenceRepeated = 0L;
    private long audioSequenceBack = 0L;

    private long lastVideoTsMs = 0L;

    private BufferedImage emptyFrame;

    public Mp4ConvertDelegate(Stream<RtpPacket> mediaDataStream, long chunkCount, String fileName,
                              Stream<PTTVideoRecord> pvrStream, int outputWidth, int outputHeight,
                              Consumer<Double> onProgressConsumer, Consumer<Exception> resConsumer,
                              boolean isEmergencyOrStream, int audioSourceCount) throws Exception {
        super(mediaDataStream, chunkCount, fileName, pvrStream, onProgressConsumer, resConsumer);
        // The PVR stream can be read only once, so it is collected here.
        List<PTTVideoRecord> pvrs = pvrStream == null ? null : pvrStream.collect(Collectors.toList());

        // PTV mode depends only on a PVR stream being given, even if it is empty.
        boolean isPtv = (pvrStream != null);
        compositeImage = new CompositeImage(outputWidth, outputHeight, isPtv);
        // The frame is made only to get the encoder dimensions.
        BufferedImage render = compositeImage.getEmptyFrame();
        encoder = new Mp4Encoder(fileName, render.getWidth(), render.getHeight(), true,
                mixerSourceCount(audioSourceCount, isEmergencyOrStream, pvrs));
        decodeStreamRectifier = new DecodeStreamRectifier(this, h264PayloadReader,
                new AudioLetGoByTheRectifier(), null);
    }

    /**
     * The number of audio sources to mix - the given count when it is positive; otherwise one
     * for an emergency call or stream, the number of PVRs when there are any, and two else.
     */
    static int mixerSourceCount(int audioSourceCount, boolean isEmergencyOrStream,
                                List<PTTVideoRecord> pvrs) {
        if (audioSourceCount > 0) {
            return audioSourceCount;
        }
        if (isEmergencyOrStream) {
            return 1;
        }
        return (pvrs == null || pvrs.isEmpty()) ? 2 : pvrs.size();
    }

    @Override
    public void saveToFile() throws Exception {
        super.saveToFile();
        // packets still unprocessed by the rectifier, apart from the audio it holds back,
        // are counted as processed for the progress
        long unprocessed = decodeStreamRectifier.getUnprocessedPacketCount()
                - (audioGivenToRectifier - audioLetGoByRectifier);
        for (long i = 0; i < unprocessed; i++) {
            onChunkProcessed();
        }
    }

    public BufferedImage getEmptyFrame() {
        if (emptyFrame == null) {
            emptyFrame = compositeImage.getEmptyFrame();
        }
        return emptyFrame;
    }

    @Override
    protected synchronized void processDecodedData(StreamTo streamTo, long currentSequence, long ts) {
        try {
            long pts = toPts(ts, streamTo.getType());
            long ssrc = streamTo.getSsrc();
            switch (streamTo.getType()) {
                case AUDIO:
                    processDecodedAudioData(streamTo, ts, pts, ssrc);
                    break;
                case VIDEO:
                    processDecodedVideoData(streamTo, ts, pts, ssrc);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // Once stop is set, processMediaChunk drops every later packet.
            this.stop = true;
            resConsumer.accept(e);
        }
    }

    private void processDecodedVideoData(StreamTo streamTo, long ts, long pts, long ssrc) {
        // A gap of more than 500 ms since the last video frame is filled with the last render at
        // 15 fps. lastVideoTsMs starts at 0, so the first frame after 500 ms fills from 0.
        if (ts - lastVideoTsMs > 500) {
            Pair<Long, Long> blank = new Pair<>(lastVideoTsMs, ts);
            // In this case we write empty frames
            fillRangeWithVideoFrame(getEmptyFrame(), blank);
        }
        lastVideoTsMs = ts;
        compositeImage.consume(ssrc, streamTo.getBufferAsImage(), ts);
        BufferedImage render = compositeImage.render(ts);
        // After the first video frame, the "empty" frame is the last composite (the same object).
        // Gaps then repeat the picture instead of showing black.
        emptyFrame = render;
        encoder.onVideoData(render, pts, ssrc);
    }

    private void processDecodedAudioData(StreamTo streamTo, long ts, long pts, long ssrc) throws EncodingException {
        // once a source delivered audio with time, its packets without time are counted and skipped
        if (ts >= 0) {
            sourcesWithTime.add(ssrc);
        } else if (sourcesWithTime.contains(ssrc)) {
            audioWithoutTime++;
            return;
        }
        encoder.onOpusAudioData(streamTo.getBuffer(), pts, ssrc);
    }

    /**
     * Counts audio packets whose sequence number repeats the one before in their source, or
     * goes back from it. The counters are only reported - they do not recover anything.
     */
    private void noteAudioSequence(long ssrc, int sequence) {
        // put returns the previous sequence number of the source, or null for its first packet.
        Integer before = lastAudioSequence.put(ssrc, sequence);
        if (before == null) {
            return;
        }
        if (sequence == before) {
            audioSequenceRepeated++;
        } else if (sequence < before && before - sequence < 0x8000) {
            // a difference of more than half the space means the sequence was restarted,
            // so it stays out of the counters
            audioSequenceBack++;
        }
    }

    /**
     * Writes the current composite as a video frame at the time of an audio packet
     * that the rectifier let go.
     */
    private void drawPictureOfAudioPacket(long ts, long ssrc) {
        // Uses the video clock; the encoder drops the frame if its frame number does not advance.
        BufferedImage render = compositeImage.render(ts);
        emptyFrame = render;
        encoder.onVideoData(render, toPts(ts, StreamType.VIDEO), ssrc);
    }

    @Override
    public synchronized void finish() throws Exception {
        // The base class finishes first. Then the encoder is closed, the rectifier is cleaned,
        // success is reported with null unless a failure was reported before, and the composite
        // is released last.
        boolean failed = stop;
        super.finish();
        if (audioWithoutTime > 0) {
            LOGGER.warning(String.format("%d audio packets had no time from the recorder " +
                            "and are left out of the export.", audioWithoutTime));
        }
        if (audioSequenceRepeated > 0 || audioSequenceBack > 0) {
            LOGGER.warning(String.format("Audio packets that repeated the sequence number of " +
                            "the one before in their source: %d; that came with a lower one: %d " +
                            "(the sequence starts again, or the network swapped packets).",
                    audioSequenceRepeated, audioSequenceBack));
        }
        if (encoder != null) {
            encoder.finish();
        }
        if (decodeStreamRectifier != null) {
            decodeStreamRectifier.clean();
        }
        if (resConsumer != null && !failed) {
            resConsumer.accept(null);
        }
        emptyFrame = null;
        compositeImage.release();
    }

    private void fillRangeWithVideoFrame(BufferedImage emptyFrame, Pair<Long, Long> blank) {
        long frameRate = 15;
        // 90 kHz / 15 fps = 6000 pts per frame. Example: a 600 ms gap is 54000 pts, giving 9
        // frames. A range below one step gives none.
        long stepPts = 90 * 1000 / frameRate;

        Long leftBoundary = toPts(blank.getKey(), StreamType.VIDEO);
        Long rightBoundary = toPts(blank.getValue(), StreamType.VIDEO);
        long rangePts = rightBoundary - leftBoundary;
        try {
            List<Long> ptsList = LongStream.iterate(toPts(blank.getKey(), StreamType.VIDEO),
                            operand -> operand + stepPts)
                    .limit(rangePts / stepPts)
                    .boxed()
                    .collect(Collectors.toList());
            for (Long pts : ptsList) {
                encoder.onVideoData(emptyFrame, pts, 0L);
            }
        } catch (IllegalArgumentException e) {
            LOGGER.warning(e.getMessage());
        }
    }

    @Override
    protected boolean isValidRtpPacket(int payloadType, long sessionId) {
        // Only video (96) and payload type 100 pass, and only with a non-negative session id. Any
        // other accepted type is treated as audio below.
        if (sessionId < 0 || ((payloadType != VIDEO_PAYLOAD_TYPE) && (payloadType != RtpPacket.PAYLOAD_TYPE_OPUS))) {
            accept(null);
            return false;
        }
        return true;
    }

    @Override
    protected long toPts(long tsMs, StreamType mediaType) {
        // Example: 1000 ms is 48000 at the 48 kHz audio clock and 90000 at the 90 kHz video clock.
        return mediaType.equals(StreamType.AUDIO) ? (tsMs * 48000 / 1000) : (tsMs * 90000 / 1000);
    }

    @Override
    protected void processMediaChunk(Consumer<Exception> resConsumer,
                                     PayloadReader h264PayloadReader, PayloadReader opusPayloadReader,
                                     AtomicLong index, RtpPacket packet) {
        try {
            synchronized (this) {
                if (packet == null) {
                    return;
                }
                // Counted before the stop and validity checks, so stopped and rejected packets
                // still advance the index. Null packets do not.
                index.incrementAndGet();
                if (stop) {
                    return;
                }
                int payloadType = packet.payloadType();
                long sessionId = packet.sessionId();
                if (!isValidRtpPacket(payloadType, sessionId)) {
                    return;
                }
                boolean audio = (payloadType != VIDEO_PAYLOAD_TYPE);
                if (audio) {
                    // Counted before the rectifier can release it, so given minus let go is always
                    // the number held back.
                    audioGivenToRectifier++;
                    noteAudioSequence(packet.ssrc(), packet.sequenceNumber());
                }
                decodeStreamRectifier.accept(packet);
                if (audio) {
                    opusPayloadReader.consume(sessionId, packet);
                }
            }
        } catch (Exception e) {
            resConsumer.accept(e);
        }
    }

    /**
     * Receives the audio packets the rectifier releases and draws a picture at each one's recorder
     * time.
     */
    private final class AudioLetGoByTheRectifier implements PayloadReader {

        @Override
        public void setConsumer(Consumer<StreamTo> consumer) {
            // nothing to set
        }

        @Override
        public void consume(long sessionId, RtpPacket packet) {
            // Counted before the null check, so missing packets also reduce the held-back count.
            audioLetGoByRectifier++;
            // a missing packet has no timestamp to draw the frame with
            if (packet == null || stop) {
                return;
            }
            try {
                drawPictureOfAudioPacket(packet.getRecorderTimestamp(), packet.ssrc());
            } catch (Exception e) {
                stop = true;
                resConsumer.accept(e);
            }
        }

        @Override
        public void reset() {
            // nothing to reset - there is no state
        }
    }
}
