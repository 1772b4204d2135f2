/*
 * Writes composed pictures into an MP4 file through the recorder that its superclass sets up. It
 * first tries the h264_qsv encoder and, when that cannot start, builds a fresh recorder with the
 * default video codec. onVideoData turns 90 kHz times into the microseconds that the recorder
 * expects, and it writes a frame only when the frame's number is past the last one written.
 */
package com.norvivex.converter.mp4;

import norvivex.dc.common.ExceptionUtils;
import com.norvivex.converter.common.AbstractOpusBasedEncoder;

import java.awt.image.BufferedImage;
import java.util.logging.Logger;

import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;
import org.bytedeco.javacv.FrameRecorder;
import org.bytedeco.javacv.Java2DFrameConverter;

public class Mp4Encoder extends AbstractOpusBasedEncoder {

    private static final Logger LOGGER = Logger.getLogger(Mp4Encoder.class.getName());

    private final Java2DFrameConverter frameConverter;
    /**
     * Starts at the lowest int, so the first frame passes the check in onVideoData unless
     * getFrameNumber returns that very value.
     */
    private int lastFrameNumber = Integer.MIN_VALUE;

    public Mp4Encoder(String fileName, int width, int height, boolean needMixing,
                      int ssrcCount) throws FrameGrabber.Exception {
        super(fileName, width, height, needMixing, ssrcCount);
        frameConverter = new Java2DFrameConverter();
        try {
            recorder.setFormat("mp4");
            recorder.setSampleRate(48000);
            recorder.setVideoQuality(1.0);
            recorder.setVideoCodecName("h264_qsv");
            recorder.setOption("hwaccel", "qsv");
            recorder.start();
        } catch (FrameRecorder.Exception e) {
            // The failed recorder is stopped and released before it is replaced, so that its
            // native resources are not left open.
            try {
                recorder.stop();
                recorder.release();

                // The last argument is the audio channel count, so the fallback records mono
                // audio.
                recorder = new FFmpegFrameRecorder(fileName, width, height, 1);
                recorder.setMaxDelay(1000);
                recorder.setFormat("mp4");
                recorder.setSampleRate(48000);
                recorder.setVideoQuality(1.0);
                recorder.start();
            } catch (FrameRecorder.Exception e2) {
                LOGGER.warning(ExceptionUtils.buildStackTrace(e2));
                // The exception carries the message of the first failure; the second failure is
                // only logged.
                throw new FrameGrabber.Exception(e.getMessage());
            }
        }
    }

    @Override
    public synchronized void onVideoData(BufferedImage image, long ts, long ssrc) {
        // Integer division to milliseconds drops the sub-millisecond part: 180000 ticks become
        // 2000 ms and then 2,000,000 µs, while 95 ticks become 1000 µs.
        long timestamp = (ts / 90) * 1000;
        int frameNumber = getFrameNumber(timestamp);
        // Frames that map to the same frame number as the last one written, or to an earlier one,
        // are dropped, so each written frame number is strictly increasing.
        if (frameNumber <= lastFrameNumber) {
            return;
        }
        lastFrameNumber = frameNumber;
        Frame frame = frameConverter.convert(image);
        frame.timestamp = timestamp;
        frame.sampleRate = 90000;
        writeFrame(frame);
    }
}
