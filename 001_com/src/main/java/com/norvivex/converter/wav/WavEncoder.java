/*
 * Encodes mixed audio to a WAV file: the constructor sets the recorder to WAV at 48000 Hz and
 * starts it at once, so the object is ready for audio data when built. Any startup error is logged
 * and rethrown as FrameGrabber.Exception; video input is refused with a RuntimeException.
 */
package com.norvivex.converter.wav;

import com.norvivex.converter.common.AbstractOpusBasedEncoder;

import java.awt.image.BufferedImage;
import java.util.logging.Logger;

import org.bytedeco.javacv.FrameGrabber;

public class WavEncoder extends AbstractOpusBasedEncoder {

    private static final Logger LOGGER = Logger.getLogger(WavEncoder.class.getName());

    public WavEncoder(String fileName, boolean needMixing, int ssrcCount) throws FrameGrabber.Exception {
        super(fileName, 0, 0, needMixing, ssrcCount);
        try {
            recorder.setFormat("wav");
            recorder.setSampleRate(48000);
            recorder.start();
        }catch (Throwable e){
            LOGGER.warning(e.getMessage());
            throw new FrameGrabber.Exception(e.getMessage());
        }
    }


    boolean isMixing() {
        return this.needMixing;
    }

    @Override
    public void onVideoData(BufferedImage image, long pts, long ssrc) {
        throw new RuntimeException("not supported");
    }
}
