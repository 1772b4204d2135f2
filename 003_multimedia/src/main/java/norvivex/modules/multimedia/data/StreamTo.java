/*
 * Holds one decoded piece that cannot change, made only through the Builder. A Builder starts from
 * either a picture or an audio buffer and leaves the other null. The chained setters fill the rest
 * before build copies every field into a new StreamTo. Times, sequence and ssrc default to 0,
 * while recorder time and user id default to -1.
 */
package norvivex.modules.multimedia.data;

import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;

/**
 * A decoded piece of a stream handed on by a payload reader: a picture (VIDEO) or an Opus frame
 * (AUDIO), with its times, source and speaker.
 */
public class StreamTo {

    private final StreamType type;
    private final long sessionId;
    private final ByteBuffer buffer;
    private final BufferedImage image;
    private final long pts;
    private final long purePts;
    private final int sequence;
    private final long ssrc;
    private final long recorderTime;
    private final int userId;

    /**
     * Takes the values the builder holds at this moment, so later setter calls on the same builder
     * do not change this object's fields.
     */
    private StreamTo(Builder builder) {
        this.type = builder.type;
        this.sessionId = builder.sessionId;
        this.buffer = builder.buffer;
        this.image = builder.image;
        this.pts = builder.pts;
        this.purePts = builder.purePts;
        this.sequence = builder.sequence;
        this.ssrc = builder.ssrc;
        this.recorderTime = builder.recorderTime;
        this.userId = builder.userId;
    }

    public StreamType getType() {
        return type;
    }

    public long getSessionId() {
        return sessionId;
    }

    /**
     * The audio data, null for a picture.
     */
    public ByteBuffer getBuffer() {
        return buffer;
    }

    /**
     * The picture, null for audio.
     */
    public BufferedImage getBufferAsImage() {
        return image;
    }

    /**
     * Milliseconds from the first sample of the source.
     */
    public long getPts() {
        return pts;
    }

    /**
     * The RTP timestamp as received.
     */
    public long getPurePts() {
        return purePts;
    }

    public int getSequence() {
        return sequence;
    }

    public long getSsrc() {
        return ssrc;
    }

    /**
     * Recorder time in ms; negative when the packet had none.
     */
    public long getRecorderTime() {
        return recorderTime;
    }

    public int getUserId() {
        return userId;
    }

    public static class Builder {
        private final StreamType type;
        private final long sessionId;
        private final ByteBuffer buffer;
        private final BufferedImage image;
        private long pts;
        private long purePts;
        private int sequence;
        private long ssrc;
        /**
         * -1 means none, so a reader that never calls setRecorderTime gives the negative time that
         * getRecorderTime documents.
         */
        private long recorderTime = -1;
        /**
         * -1 likewise stands for no speaker when setUserId is not called.
         */
        private int userId = -1;

        public Builder(BufferedImage image, StreamType type, long sessionId) {
            this(image, null, type, sessionId);
        }

        public Builder(ByteBuffer buffer, StreamType type, long sessionId) {
            this(null, buffer, type, sessionId);
        }

        /**
         * Both public constructors end here, passing null for the payload they lack, so a StreamTo
         * never carries both a picture and a buffer.
         */
        private Builder(BufferedImage image, ByteBuffer buffer, StreamType type, long sessionId) {
            this.image = image;
            this.buffer = buffer;
            this.type = type;
            this.sessionId = sessionId;
        }

        /**
         * Milliseconds from the source's first sample, as getPts documents; left at 0 when not
         * set.
         */
        public Builder setPts(long pts) {
            this.pts = pts;
            return this;
        }

        public Builder setPurePts(long purePts) {
            this.purePts = purePts;
            return this;
        }

        public Builder setSequence(int sequence) {
            this.sequence = sequence;
            return this;
        }

        public Builder setSsrc(long ssrc) {
            this.ssrc = ssrc;
            return this;
        }

        public Builder setRecorderTime(long recorderTime) {
            this.recorderTime = recorderTime;
            return this;
        }

        public Builder setUserId(int userId) {
            this.userId = userId;
            return this;
        }

        /**
         * May be called more than once; each call gives a new StreamTo with the values set so far.
         */
        public StreamTo build() {
            return new StreamTo(this);
        }
    }
}
