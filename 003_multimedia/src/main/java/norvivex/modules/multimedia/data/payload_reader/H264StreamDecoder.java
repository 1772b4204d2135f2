/*
 * Opens an FFmpeg H.264 decoder when built and keeps one packet and one frame for every call.
 * decode copies the buffer's bytes into the packet, sends it, and then drains every finished
 * frame. Each frame is scaled into a BGR picture of the fixed size through a scaler context that
 * is cached between calls. Only the last picture of a call is returned. close frees the native
 * objects, after which decode must not be called.
 */
package norvivex.modules.multimedia.data.payload_reader;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.nio.ByteBuffer;

import org.bytedeco.ffmpeg.avcodec.AVCodec;
import org.bytedeco.ffmpeg.avcodec.AVCodecContext;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.ffmpeg.swscale.SwsContext;
import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.DoublePointer;
import org.bytedeco.javacpp.IntPointer;
import org.bytedeco.javacpp.PointerPointer;

import static org.bytedeco.ffmpeg.global.avcodec.AV_CODEC_ID_H264;
import static org.bytedeco.ffmpeg.global.avcodec.av_new_packet;
import static org.bytedeco.ffmpeg.global.avcodec.av_packet_alloc;
import static org.bytedeco.ffmpeg.global.avcodec.av_packet_free;
import static org.bytedeco.ffmpeg.global.avcodec.av_packet_unref;
import static org.bytedeco.ffmpeg.global.avcodec.avcodec_alloc_context3;
import static org.bytedeco.ffmpeg.global.avcodec.avcodec_find_decoder;
import static org.bytedeco.ffmpeg.global.avcodec.avcodec_free_context;
import static org.bytedeco.ffmpeg.global.avcodec.avcodec_open2;
import static org.bytedeco.ffmpeg.global.avcodec.avcodec_receive_frame;
import static org.bytedeco.ffmpeg.global.avcodec.avcodec_send_packet;
import static org.bytedeco.ffmpeg.global.avutil.AV_NOPTS_VALUE;
import static org.bytedeco.ffmpeg.global.avutil.AV_PIX_FMT_BGR24;
import static org.bytedeco.ffmpeg.global.avutil.av_frame_alloc;
import static org.bytedeco.ffmpeg.global.avutil.av_frame_free;
import static org.bytedeco.ffmpeg.global.swscale.SWS_BILINEAR;
import static org.bytedeco.ffmpeg.global.swscale.sws_freeContext;
import static org.bytedeco.ffmpeg.global.swscale.sws_getCachedContext;
import static org.bytedeco.ffmpeg.global.swscale.sws_scale;

/**
 * Decodes one H.264 stream (Annex-B access units) with FFmpeg into pictures of the given size.
 */
public class H264StreamDecoder {

    /**
     * Output size: every frame is scaled to it, whatever the stream's own size.
     */
    private final Dimension dimension;
    private final AVCodecContext context;
    private final AVPacket packet = av_packet_alloc();
    private final AVFrame frame = av_frame_alloc();
    /**
     * Null until the first picture; sws_getCachedContext reuses it while the input size and format
     * stay the same and builds a new one when they change.
     */
    private SwsContext scaler;

    public H264StreamDecoder(Dimension dimension) {
        this.dimension = dimension;
        AVCodec codec = avcodec_find_decoder(AV_CODEC_ID_H264);
        context = avcodec_alloc_context3(codec);
        avcodec_open2(context, codec, (AVDictionary) null);
    }

    /**
     * Decodes the bytes of the buffer's backing array up to its limit.
     *
     * @param pts presentation time, or null
     * @param dts decoding time, or null
     * @return the last picture this data completed, or null when it completed none
     */
    public BufferedImage decode(Long pts, Long dts, ByteBuffer annexB) {
        // The length is the limit, counted from arrayOffset, so the buffer's position is ignored.
        // For example, a wrapped 500-byte array with limit 300 sends its first 300 bytes. The
        // buffer must be backed by an array.
        int length = annexB.limit();
        // A negative result means av_new_packet could not allocate the packet, and null is
        // returned.
        if (length <= 0 || av_new_packet(packet, length) < 0) {
            return null;
        }
        packet.data().put(annexB.array(), annexB.arrayOffset(), length);
        packet.pts(pts != null ? pts : AV_NOPTS_VALUE);
        packet.dts(dts != null ? dts : AV_NOPTS_VALUE);
        int sent = avcodec_send_packet(context, packet);
        // Releases the packet's data after sending so the same AVPacket can take the next call's
        // bytes.
        av_packet_unref(packet);
        BufferedImage image = null;
        // One packet may finish no frame or several. Each frame overwrites the previous image, so
        // only the last is kept. When sending fails, no frame is taken out and null is returned.
        while (sent >= 0 && avcodec_receive_frame(context, frame) >= 0) {
            image = toImage();
        }
        return image;
    }

    private BufferedImage toImage() {
        int width = dimension.width;
        int height = dimension.height;
        // BGR24 is packed three bytes per pixel, the same layout as TYPE_3BYTE_BGR, so the scaled
        // bytes copy straight into the raster.
        scaler = sws_getCachedContext(scaler, frame.width(), frame.height(), frame.format(),
                width, height, AV_PIX_FMT_BGR24, SWS_BILINEAR, null, null, (DoublePointer) null);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
        byte[] pixels = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
        // swscale reads four planes and may write a little past the picture
        try (BytePointer out = new BytePointer(pixels.length + 64);
             PointerPointer<BytePointer> planes = new PointerPointer<>(out, null, null, null);
             IntPointer stride = new IntPointer(width * 3, 0, 0, 0)) {
            // Writes one plane with a row stride of width * 3, for example 1920 bytes for a
            // 640-pixel row, into native memory 64 bytes larger than the picture.
            sws_scale(scaler, frame.data(), frame.linesize(), 0, frame.height(), planes, stride);
            // Copies exactly pixels.length bytes back, leaving out the spare tail; the native
            // buffers are freed when the try block ends.
            out.get(pixels);
        }
        return image;
    }

    /**
     * Frees the frame, packet, codec context and scaler.
     */
    public void close() {
        av_frame_free(frame);
        av_packet_free(packet);
        avcodec_free_context(context);
        sws_freeContext(scaler);
    }
}
