/*
 * Encodes one plain red 64x48 picture into a raw H.264 file with FFmpeg through JavaCV, then feeds
 * those bytes to an H264StreamDecoder built for 32x24. It checks that the picture comes back at
 * that size and still red at its centre.
 */
package norvivex.modules.multimedia.data.payload_reader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Java2DFrameConverter;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class H264StreamDecoderTest {

    @Test
    void anAccessUnitDecodesIntoAPictureOfTheGivenSize(@TempDir Path dir) throws Exception {
        BufferedImage red = new BufferedImage(64, 48, BufferedImage.TYPE_3BYTE_BGR);
        Graphics2D g = red.createGraphics();
        g.setColor(Color.RED);
        g.fillRect(0, 0, 64, 48);
        g.dispose();
        // Only FFmpeg errors are logged, which keeps encoder messages out of the test output.
        avutil.av_log_set_level(avutil.AV_LOG_ERROR);
        Path stream = dir.resolve("red.h264");
        try (FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(stream.toFile(), 64, 48, 0);
             Java2DFrameConverter converter = new Java2DFrameConverter()) {
            // The raw h264 format writes a bare stream with no container, and that is what decode
            // is given below.
            recorder.setFormat("h264");
            recorder.setVideoCodec(avcodec.AV_CODEC_ID_H264);
            recorder.setFrameRate(15);
            recorder.start();
            recorder.record(converter.convert(red));
            // stop flushes the encoder so that the frame is in the file before it is read.
            recorder.stop();
        }

        H264StreamDecoder decoder = new H264StreamDecoder(new Dimension(32, 24));
        BufferedImage picture = decoder.decode(null, null, ByteBuffer.wrap(Files.readAllBytes(stream)));
        decoder.close();

        assertNotNull(picture);
        assertEquals(32, picture.getWidth());
        assertEquals(24, picture.getHeight());
        Color centre = new Color(picture.getRGB(16, 12));
        // The loose bounds allow for the colour loss of lossy coding, and the colour string is the
        // failure message.
        assertTrue(centre.getRed() > 200 && centre.getGreen() < 60 && centre.getBlue() < 60, centre.toString());
    }
}
