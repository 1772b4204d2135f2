package com.norvivex.converter.common;

import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;

/**
 * Receives the decoded streams of a record: Opus or raw PCM audio and video pictures.
 */
public interface IMediaStreamConsumer {

    void onOpusAudioData(ByteBuffer buffer, long pts, long ssrc) throws EncodingException;

    void onRawAudioData(byte[] rawAudio, long pts, long ssrc) throws EncodingException;

    void onVideoData(BufferedImage image, long pts, long ssrc);
}
