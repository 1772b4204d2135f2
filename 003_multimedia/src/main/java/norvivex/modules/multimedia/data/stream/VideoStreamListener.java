/*
 * Defines callbacks that deliver decoded video frames, either numbered by sequence or from the
 * local camera, to a listener.
 */
package norvivex.modules.multimedia.data.stream;

import java.awt.image.BufferedImage;

public interface VideoStreamListener
{
    void onFrameReceived(long sequenceNumber, BufferedImage frame);

    void onLocalCameraFrameReceived(BufferedImage frame);
}
