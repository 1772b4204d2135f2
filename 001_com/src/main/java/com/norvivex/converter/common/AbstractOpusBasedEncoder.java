/*
 * Decodes Opus audio with one decoder per RTP source and records it through an FFmpeg recorder,
 * either directly or mixed into one mono track by an FFmpeg filter graph with 2 to 32 inputs. In
 * mixing mode each source gets its own filter input. Its frames wait in a queue holding up to 10 s
 * or 1024 frames, and are then placed on a sample timeline: gaps over 60 ms become silence, and
 * runs of frames that arrive faster than they play are pulled earlier. The frames are then pushed
 * to the filter. finish flushes every queue, logs per-input statistics, pads all inputs to one
 * end, pulls the mixed audio into the recorder and frees the Opus decoders. writeFrame also takes
 * video frames.
 */
package com.norvivex.converter.common;

import club.minnced.opus.util.OpusLibrary;

import com.sun.jna.ptr.PointerByReference;
import norvivex.dc.common.ExceptionUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.bytedeco.javacv.FFmpegFrameFilter;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameFilter;
import org.bytedeco.javacv.FrameGrabber;
import org.bytedeco.javacv.FrameRecorder;
import org.jetbrains.annotations.NotNull;

import tomp2p.opuswrapper.Opus;

import static java.lang.Math.max;
import static java.lang.Math.min;
import static java.nio.ByteOrder.LITTLE_ENDIAN;
import static java.util.logging.Level.INFO;
import static java.util.logging.Level.WARNING;

public abstract class AbstractOpusBasedEncoder implements IMediaStreamConsumer {
    private static final int BUFFER_SIZE = 4190208;
    public static final int OPUS_FRAME_SIZE = 2880;
    public static final int MAX_MIXER_INPUTS = 32;
    /**
     * The buffer is shared by every instance, and decode locks on it, so decoding is serialised
     * across encoders. Its 4096 shorts hold the 2880 mono samples requested per call.
     */
    protected static final ShortBuffer DECODE_BUFFER = ShortBuffer.allocate(4096);
    private static final Logger LOGGER = Logger.getLogger(AbstractOpusBasedEncoder.class.getName());

    static {
        // A failed load is only logged and does not stop the class from initialising.
        try {
            OpusLibrary.loadFromJar();
        } catch (Exception | LinkageError e) {
            LOGGER.warning(ExceptionUtils.buildStackTrace(e));
        }
    }

    public AbstractOpusBasedEncoder(String fileName, int width, int height, boolean needMixing, int ssrcCount) throws FrameGrabber.Exception {
        this.ssrcCount = ssrcCount;
        // The count is clamped to 2..32: one source gives 2 inputs, 5 sources give 5, and 40 give
        // 32.
        audioInputCount = max(2, min(MAX_MIXER_INPUTS, ssrcCount));
        inputs = new MixerInput[audioInputCount];
        for (int i = 0; i < audioInputCount; i++) {
            inputs[i] = new MixerInput();
        }
        this.needMixing = needMixing;
        if (needMixing) {
            // The graph mixes every input into one labelled output. A start failure is logged and
            // rethrown as the FrameGrabber.Exception that the constructor declares.
            frameFilter = new FFmpegFrameFilter(null, mixerGraph(ssrcCount, audioInputCount), 0, 0, 1);

            frameFilter.setSampleRate(48000);
            frameFilter.setAudioInputs(audioInputCount);

            try {
                frameFilter.start();
            } catch (FrameFilter.Exception e) {
                LOGGER.warning(ExceptionUtils.buildStackTrace(e));
                throw new FrameGrabber.Exception(e.getMessage());
            }
        }

        // The last argument is the audio channel count, 1, which matches the mono frames built
        // here.
        recorder = new FFmpegFrameRecorder(fileName, width, height, 1);
        recorder.setMaxDelay(1_000);
    }

    /**
     * For ssrcCount 3 this returns
     * [0:a][1:a][2:a]amerge=inputs=3,aformat=sample_fmts=fltp,pan=mono|c0=c0+c1+c2,alimiter=limit=1:level=0,aformat=sample_fmts=s16[a].
     */
    static String mixerGraph(int ssrcCount, int audioInputCount) {
        StringBuilder graph = new StringBuilder();
        for (int i = 0; i < audioInputCount; i++) {
            graph.append(String.format(Locale.ROOT, "[%d:a]", i));
        }
        return graph
            .append(mixerFilter(ssrcCount, audioInputCount))
            .append("[a]")
            .toString();
    }

    private static String mixerFilter(int ssrcCount, int inputCount) {
        String merge = String.format(Locale.ROOT, "amerge=inputs=%d,", inputCount);
        // A single source is fed into both inputs. The pan '<' form renormalises the gains to a
        // total of 1, so the duplicated source is not doubled in level.
        if (ssrcCount == 1) {
            return merge + "pan=mono|c0<c0+c1";
        }
        StringBuilder sum = new StringBuilder();
        for (int i = 0; i < inputCount; i++) {
            sum.append(i == 0 ? "" : "+").append("c").append(i);
        }
        // Several sources are summed in float planar format, kept under full scale by alimiter,
        // and then converted back to 16-bit samples.
        return merge +
            "aformat=sample_fmts=fltp," +
            "pan=mono|c0=" + sum + "," +
            "alimiter=limit=1:level=0," +
            "aformat=sample_fmts=s16";
    }

    private static final int BLANK_FRAME_SAMPLES = 2880;
    private static final int SAMPLES_PER_MS = 48;

    private static final int MAX_SOUNDLESS_PACKET_BYTES = 1;
    /**
     * 60 ms at 48 kHz is 2880 samples, the tolerance for gaps and lateness. The look-ahead is 10
     * s, or 480000 samples.
     */
    private static final int JITTER_SAMPLES = 60 * SAMPLES_PER_MS;
    private static final long LOOK_AHEAD_SAMPLES = 10 * 1_000 * SAMPLES_PER_MS;
    private static final int MAX_WAITING_FRAMES = 1_024;

    /**
     * Counts, per source, the packets of one byte or less, which are never decoded. soundlessEnd
     * is the furthest sample those packets reach, and it sets a floor for the padded end in
     * fillMissedAudioInputs.
     */
    private final Map<Long, Long> soundlessPackets = new HashMap<>();
    private long soundlessEnd;

    /**
     * Holds one native Opus decoder state per source, created on first use and destroyed in
     * finish.
     */
    protected final Map<Long, PointerByReference> opusDecoderPtrs = new HashMap<>();

    protected final boolean needMixing;

    private final int ssrcCount;
    private final int audioInputCount;
    private final MixerInput[] inputs;
    private final Set<Integer> reportedWithoutInput = new HashSet<>();
    private IntBuffer error = IntBuffer.allocate(1);

    protected FFmpegFrameRecorder recorder;

    protected FFmpegFrameFilter frameFilter;

    /**
     * Maps each non-zero source to its mixer input in order of first appearance; counter is the
     * next index to hand out.
     */
    protected Map<Long, Integer> ssrcPacketCounter = new HashMap<>();
    protected int counter = 0;

    public synchronized void finish() throws FrameRecorder.Exception, FrameFilter.Exception, EncodingException {
        // Order matters here. Queues are flushed first, so that pushed includes every frame.
        // Inputs are then padded to a common end, and only then are mixed samples pulled. In this
        // class the filter is pulled only here.
        if (frameFilter != null) {
            for (int i = 0; i < audioInputCount; i++) {
                releaseAll(i);
            }
            logInputs();
            fillMissedAudioInputs();
            try {
                for (Frame mixedFrame = frameFilter.pullSamples(); mixedFrame != null; mixedFrame = frameFilter.pullSamples()) {
                    writeFrame(mixedFrame);
                }
            } catch (FrameFilter.Exception e) {
                LOGGER.warning(ExceptionUtils.buildStackTrace(e));
                // The finally block makes sure the recorder is stopped and nulled even if stopping
                // the filter throws.
                try {
                    frameFilter.stop();
                    frameFilter.release();
                } finally {
                    frameFilter = null;
                    if (recorder != null) {
                        recorder.stop();
                        recorder.release();
                        recorder = null;
                    }
                }
                throw new EncodingException(e.getMessage());
            }
            frameFilter.stop();
            frameFilter.release();
            frameFilter = null;
        }
        if (recorder != null) {
            recorder.stop();
            recorder.release();
            recorder = null;
        }

        if (ssrcPacketCounter != null) {
            ssrcPacketCounter.clear();
            ssrcPacketCounter = null;
        }
        // This frees the native decoder states; the map is then empty, so a later decode would
        // create new ones.
        opusDecoderPtrs.forEach((key, state) -> Opus.INSTANCE.opus_decoder_destroy(state));
        opusDecoderPtrs.clear();
    }

    protected byte[] decode(byte[] opusPacket, long ssrc) throws EncodingException {
        synchronized (DECODE_BUFFER) {
            PointerByReference opusDecoderPtr = opusDecoderPtrs.get(ssrc);
            if (opusDecoderPtr == null) {
                // The decoder is 48 kHz mono, and its creation error code goes into the error
                // buffer.
                opusDecoderPtr = Opus.INSTANCE.opus_decoder_create(48000, 1, error);
                opusDecoderPtrs.put(ssrc, opusDecoderPtr);
            }
            DECODE_BUFFER.clear();
            // Asks for up to 2880 samples without forward error correction. The result is either a
            // sample count or a negative Opus error code.
            int decodedSamples = Opus.INSTANCE.opus_decode(
                opusDecoderPtr,
                opusPacket, opusPacket.length,
                DECODE_BUFFER,
                OPUS_FRAME_SIZE, 0
            );
            if (decodedSamples < 0) {
                LOGGER.warning("Decode error: " + decodedSamples);
                DECODE_BUFFER.clear();
                // A null return makes onRawAudioData warn and skip the packet.
                return null;
            } else {
                byte[] decodedData = new byte[decodedSamples * 2];
                // Samples are written little-endian, so 0x1234 becomes the bytes 0x34, 0x12, which
                // is what wrapAudio reads back.
                for (int i = 0, byteIndex = 0; i < decodedSamples; i++, byteIndex += 2) {
                    short sample = DECODE_BUFFER.get(i);
                    decodedData[byteIndex + 1] = (byte) (sample >> 8);
                    decodedData[byteIndex + 0] = (byte) (sample & 0xFF);
                }
                return decodedData;
            }
        }
    }

    protected void writeFrame(Frame frame) {
        if (frame.getTypes().contains(Frame.Type.VIDEO)) {
            // Video frames take their recorder frame number from their microsecond timestamp, and
            // all of them are marked as key frames.
            recorder.setFrameNumber(getFrameNumber(frame.timestamp));
            frame.keyFrame = true;
        }
        try {
            recorder.record(frame);
        } catch (FrameRecorder.Exception e) {
            // A frame the recorder rejects is logged and dropped, and recording goes on.
            LOGGER.config(String.format("Frame %d skipped %s", getFrameNumber(frame.timestamp), e.getMessage()));
        }
    }

    protected int getFrameNumber(long timestamp) {
        // Converts microseconds to a frame index, rounded down: 2,500,000 µs at 30 fps gives 75.
        return (int) Math.floor((timestamp * recorder.getFrameRate()) / 1_000_000);
    }

    @Override
    public void onOpusAudioData(ByteBuffer buffer, long pts, long ssrc) throws EncodingException {
        // The packet is the buffer's whole backing array.
        byte[] opusPacket = buffer.array();
        // Packets of 0 or 1 byte are only counted, never decoded.
        if (opusPacket.length <= MAX_SOUNDLESS_PACKET_BYTES) {
            soundlessPackets.merge(ssrc, 1L, Long::sum);
            if (pts >= 0) {
                // A stamped packet extends soundlessEnd. For example, pts 96000 becomes 2,000,000
                // µs and then 96000 samples again, and the samples the packet would cover are
                // added on top.
                soundlessEnd = Math.max(
                    soundlessEnd,
                    toSamples(pts / SAMPLES_PER_MS * 1_000) + soundlessSamples(opusPacket)
                );
            }
            return;
        }
        byte[] rawAudio = decode(opusPacket, ssrc);
        onRawAudioData(rawAudio, pts, ssrc);
    }

    @Override
    public synchronized void onRawAudioData(byte[] rawAudio, long pts, long ssrc) throws EncodingException {
        // A failed decode arrives here as null.
        if (rawAudio == null) {
            LOGGER.warning("Empty audio packet. Ignoring.");
            return;
        }
        ShortBuffer sBuff = wrapAudio(rawAudio);

        // pts in 48 kHz samples to a timestamp in microseconds
        long ts = pts / SAMPLES_PER_MS * 1_000;

        Frame frame = new Frame();
        // Integer division keeps only whole milliseconds, so pts 100 gives 2 ms, which is 2000 µs.
        frame.timestamp = ts;
        frame.audioChannels = 1;
        frame.samples = new Buffer[]{sBuff};
        // Without mixing, frames go straight to the recorder in arrival order. With mixing, they
        // are queued per input.
        if (needMixing)
            pushFrameToBuffer(ssrc, frame);
        else {
            writeFrame(frame);
        }
    }

    @NotNull
    private ShortBuffer wrapAudio(byte[] rawAudio) {
        // An odd trailing byte is dropped, and the bytes are read little-endian into a new array.
        int sampleCount = rawAudio.length / 2;
        short[] samples = new short[sampleCount];
        ByteBuffer.wrap(rawAudio).order(LITTLE_ENDIAN).asShortBuffer().get(samples);
        return ShortBuffer.wrap(samples, 0, sampleCount);
    }

    private void pushFrameToBuffer(long ssrc, Frame frame) throws EncodingException {
        // Source 0 is never registered and always goes to input 0.
        if (ssrc != 0 && !ssrcPacketCounter.containsKey(ssrc)) {
            ssrcPacketCounter.put(ssrc, counter++);
        }
        // With a single source the mixer has two inputs, so the frame also goes to the second one,
        // which the mono pan filter sums with the first.
        final int finalSsrc = ssrc == 0 ? 0 : ssrcPacketCounter.get(ssrc);
        pushFrameToInput(finalSsrc, frame);
        if (ssrcCount == 1) {
            pushFrameToInput(finalSsrc + 1, frame);
        }
    }

    private void pushFrameToInput(int input, Frame frame) throws EncodingException {
        // With 32 inputs, for example, the 33rd source gets index 32 and lands here.
        if (input < 0 || input >= audioInputCount) {
            // Sources beyond the mixer inputs are dropped and reported once.
            if (reportedWithoutInput.add(input)) {
                LOGGER.warning(String.format(
                    "Audio source #%d is out of the %d mixer inputs. Its audio is dropped.",
                    input, audioInputCount
                ));
            }
            return;
        }
        MixerInput in = inputs[input];
        int samples = frame.samples[0].limit();

        in.frames++;
        // Frames with a negative timestamp are still queued, but they leave the statistics
        // untouched.
        long stamp = toSamples(frame.timestamp);
        if (frame.timestamp >= 0) {
            in.firstStamp = in.firstStamp < 0 ? stamp : Math.min(in.firstStamp, stamp);
            in.endStamp = Math.max(in.endStamp, stamp + samples);
            // lastStamp starts near -2^62, so the first frame never counts as a step back. After
            // that, any drop of more than 2880 samples (60 ms) does.
            if (in.lastStamp - stamp > OPUS_FRAME_SIZE) {
                in.stepsBack++;
                in.worstStepBack = Math.max(in.worstStepBack, in.lastStamp - stamp);
            }
            in.lastStamp = stamp;
        }

        in.waiting.addLast(new Waiting(frame, stamp, samples));
        // The queue always holds the frame just added, so getFirst cannot fail. The head is
        // released once the newest frame is at least 480000 samples past it, or once more than
        // 1024 frames are waiting.
        while (stamp - in.waiting.getFirst().stamp >= LOOK_AHEAD_SAMPLES ||
            in.waiting.size() > MAX_WAITING_FRAMES) {
            releaseFirst(input);
        }
    }

    private void releaseFirst(int input) throws EncodingException {
        MixerInput in = inputs[input];
        // The pull is computed over the whole queue, including the head, before the head is
        // removed.
        long pull = pullOfFirst(in.waiting);
        Waiting first = in.waiting.removeFirst();

        if (first.stamp < 0) {
            // Frames without a timestamp are never pulled
            pull = 0;
        }
        // Pulling works with hysteresis. It starts only when the head must move by more than one
        // frame (2880 samples), and it stops only when no pull is needed, so once started, small
        // pulls are applied too.
        if (pull > OPUS_FRAME_SIZE) {
            in.pulling = true;
        } else if (pull == 0) {
            in.pulling = false;
        }

        if (in.pulling && pull > 0) {
            in.pulledFrames++;
            in.largestPull = Math.max(in.largestPull, pull);
        } else {
            pull = 0;
        }

        // The frame is aimed at its stamp minus any pull that was applied.
        placeFrame(input, first, first.stamp - pull);
    }

    private void releaseAll(int input) throws EncodingException {
        while (!inputs[input].waiting.isEmpty()) {
            releaseFirst(input);
        }
    }

    /**
     * Walks from the newest frame to the oldest, carrying how far each frame must move earlier so
     * that it ends where the next, already moved, frame begins. The pull grows by the frame length
     * minus the gap. A newer stamp lying more than a frame length before the older one resets it
     * to 0. With frames at 0, 480 and 960, each 960 samples long, the middle frame gets
     * 960-480=480 and the head 480+960-480=960.
     */
    static long pullOfFirst(ArrayDeque<Waiting> queue) {
        long pull = 0;
        Waiting behind = null;
        for (Iterator<Waiting> frames = queue.descendingIterator(); frames.hasNext(); ) {
            Waiting frame = frames.next();
            if (behind != null) {
                long gap = behind.stamp - frame.stamp;
                pull = gap < -frame.samples
                    ? 0
                    : max(0, pull + frame.samples - max(0, gap));
            }
            behind = frame;
        }
        return pull;
    }

    private void placeFrame(int input, Waiting waiting, long place) throws EncodingException {
        MixerInput in = inputs[input];

        // A gap longer than the jitter before the frame's place is filled with silence.
        long missing = place - in.pushed;
        // If the gap is 2880 samples or less, or the frames overlap, nothing is inserted and the
        // frame starts right at in.pushed.
        if (missing > JITTER_SAMPLES) {
            pushSilence(input, missing);
        }

        // Lateness is where the frame really starts minus its stamp. With pushed at 10000 and a
        // stamp of 6000, that is 4000 samples, which exceeds 2880 and so counts as late.
        if (waiting.stamp >= 0) {
            noteLateness(in, in.pushed - waiting.stamp, waiting.stamp);
        }
        // The hook receives the frame's own stamp and the position where it actually starts, after
        // any silence.
        framePlaced(input, waiting.stamp, in.pushed, waiting.samples);

        pushToFilter(input, waiting.frame);
    }

    /**
     * Does nothing here. Subclasses may override it to see each placed frame's stamp, start
     * position and length in samples.
     */
    @SuppressWarnings("unused")
    protected void framePlaced(int input, long stamp, long place, int samples) {
        // hook for subclasses
    }

    private static void noteLateness(MixerInput in, long late, long stamp) {
        if (late <= JITTER_SAMPLES) {
            return;
        }
        in.lateFrames++;
        if (late > in.worstLate) {
            in.worstLate = late;
            in.worstLateAt = stamp;
        }
    }

    private void pushToFilter(int input, Frame frame) throws EncodingException {
        int samples = frame.samples[0].limit();
        try {
            frameFilter.push(input, frame);
            // pushed advances only after the filter has accepted the frame, so it always marks the
            // input's next sample position.
            inputs[input].pushed += samples;
        } catch (FrameFilter.Exception e) {
            LOGGER.warning(ExceptionUtils.buildStackTrace(e));
            throw new EncodingException(e.getMessage());
        }
    }

    private void pushSilence(int input, long samples) throws EncodingException {
        MixerInput in = inputs[input];
        // Zero or negative requests leave the statistics alone. A negative count also skips the
        // loop, so an input that is already past the target stays as it is.
        if (samples > 0) {
            in.silence += samples;
            in.pauses++;
            in.longestPause = max(in.longestPause, samples);
        }
        // Silence is split into frames of at most 2880 samples, each stamped at the input's
        // current position in µs: 7000 samples go as 2880, 2880 and 1240.
        for (long left = samples; left > 0; left -= OPUS_FRAME_SIZE) {
            long timestamp = (in.pushed * 1_000_000L) / 48_000;
            pushToFilter(input, createEmptyFrame(timestamp, (int) Math.min(left, OPUS_FRAME_SIZE)));
        }
    }

    private static long toSamples(long timestamp) {
        // Converts µs to 48 kHz samples, truncating, so 20,000 µs gives 960.
        return (timestamp * 48_000L) / 1_000_000L;
    }

    private static int soundlessSamples(byte[] opusPacket) {
        if (opusPacket.length == 0) {
            return 0;
        }
        // A negative Opus error code counts as 0 samples.
        return max(0, Opus.INSTANCE.opus_packet_get_nb_samples(opusPacket, opusPacket.length, 48_000));
    }

    private void logInputs() {
        for (int input = 0; input < audioInputCount; input++) {
            MixerInput in = inputs[input];
            // Unused inputs are skipped, and so is the duplicate second input of a single source.
            if (in.frames == 0 || (ssrcCount == 1 && input == 1)) {
                continue;
            }
            // The source is found by a reverse lookup of the input index, and it stays 0 if no
            // source maps to that input.
            long source = 0;
            for (Map.Entry<Long, Integer> entry : ssrcPacketCounter.entrySet()) {
                if (entry.getValue() == input) {
                    source = entry.getKey();
                }
            }

            // This is positive when the input's audio runs past the end its stamps give, for
            // instance after inserted silence.
            long late = in.pushed - in.endStamp;
            long soundless = soundlessPackets.getOrDefault(source, 0L);
            long allSoundless = 0;
            for (long count : soundlessPackets.values()) {
                allSoundless += count;
            }

            // The entry is logged as a warning if any irregularity was seen, and at info
            // otherwise.
            boolean somethingToRead = late > JITTER_SAMPLES ||
                in.pulledFrames > 0 ||
                in.lateFrames > 0 ||
                in.stepsBack > 0 ||
                soundless > 0;
            LOGGER.log(
                somethingToRead ? WARNING : INFO,
                String.format(
                    Locale.ROOT,
                    "Audio input %d of %d (source %d): %d frames from %d ms, " +
                        "the sound ends %+d ms from where the stamps say; " +
                        "silence %d ms in %d pauses (the longest %d ms); " +
                        "%d frames were put earlier than their stamps say, " +
                        "as the frames behind them came faster than they play " +
                        "(the largest %d ms); " +
                        "%d frames were put more than a frame later than their stamps say " +
                        "(the worst %d ms, at %d ms); " +
                        "%d stamps stepped back by more than a frame (the worst %d ms); " +
                        "%d packets of one byte or less left out of this source, " +
                        "%d of all",
                    input, audioInputCount, source,
                    in.frames, in.firstStamp / SAMPLES_PER_MS, late / SAMPLES_PER_MS,
                    in.silence / SAMPLES_PER_MS, in.pauses, in.longestPause / SAMPLES_PER_MS,
                    in.pulledFrames, in.largestPull / SAMPLES_PER_MS,
                    in.lateFrames, in.worstLate / SAMPLES_PER_MS, in.worstLateAt / SAMPLES_PER_MS,
                    in.stepsBack, in.worstStepBack / SAMPLES_PER_MS,
                    soundless, allSoundless
                )
            );
        }
    }

    protected void fillMissedAudioInputs() throws EncodingException {
        // All inputs are padded with silence up to the same end.
        long recordEnd = soundlessEnd;
        // The end is the longest input or the end of the soundless packets, whichever is later.
        for (MixerInput in : inputs) {
            recordEnd = max(recordEnd, in.pushed);
        }
        // Padding is skipped when no audio was pushed and no stamped soundless packet was seen.
        if (recordEnd <= 0) {
            return;
        }
        for (int input = 0; input < audioInputCount; input++) {
            if (inputs[input].pushed == 0) {
                LOGGER.warning(String.format(
                    "Audio input %d of %d got no data. Filling it with silence.",
                    input, audioInputCount
                ));
            }
            // Every input, even an empty one, is padded up to recordEnd, so all filter inputs end
            // at the same sample.
            pushSilence(input, recordEnd - inputs[input].pushed);
        }
    }

    /**
     * Holds the state of one mixer input. pushed counts the samples already given to the filter,
     * waiting holds the queued frames and pulling is the hysteresis flag. The other fields are
     * statistics for logInputs, all kept in 48 kHz samples.
     */
    private static final class MixerInput {
        long pushed;
        final ArrayDeque<Waiting> waiting = new ArrayDeque<>();
        boolean pulling;

        long frames;
        long firstStamp = -1;
        long endStamp;
        long silence;
        long pauses;
        long longestPause;

        long pulledFrames;
        long largestPull;

        long lastStamp = -(1L << 62);
        long stepsBack;
        long worstStepBack;

        long lateFrames;
        long worstLate;
        long worstLateAt;
    }

    /**
     * Pairs a queued frame with its stamp in samples, which is negative if the frame has no
     * timestamp, and with its sample count.
     */
    static final class Waiting {
        final Frame frame;
        final long stamp;
        final int samples;

        Waiting(Frame frame, long stamp, int samples) {
            this.frame = frame;
            this.stamp = stamp;
            this.samples = samples;
        }
    }

    @NotNull
    private Frame createEmptyFrame(long ts, int samples) {
        // The new array is all zeros, so the frame holds 16-bit mono silence.
        byte[] rawAudio = new byte[samples * 2];
        ShortBuffer sBuff = wrapAudio(rawAudio);
        Frame frame = new Frame();
        frame.timestamp = ts;
        frame.audioChannels = 1;
        frame.samples = new Buffer[]{sBuff};
        return frame;
    }
}
