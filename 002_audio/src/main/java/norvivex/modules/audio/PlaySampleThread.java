/*
 * Plays the packets of one recorded sample on a background thread, feeding each packet of the
 * chosen session into an AudioEngine buffer. Playback resumes from the sample's stored packet
 * position. It moves that position forward as frames are queued and posts the sample's change
 * callback to the JavaFX thread. Pauses keyed to the sequence number or to how far the thread has
 * run ahead set the pace of the feed, and stopPlaying ends the loop between packets and waits for
 * the thread.
 */
package norvivex.modules.audio;

import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.modules.multimedia.data.sample.MediaSample;
import norvivex.modules.multimedia.data.sample.MediaSampleState;
import norvivex.modules.multimedia.data.stream.PacketDataStream;
import norvivex.modules.multimedia.encryption.EncryptionProvider;

public class PlaySampleThread extends Thread {

    private static final Logger LOGGER = LoggerFactory.getLogger(PlaySampleThread.class.getName());
    /**
     * Pacing unit: a 300 ms pause follows each own-session packet whose sequence id is a multiple
     * of it, and packets of other sessions pass without delay while count is no more than this
     * many ahead of the stored position.
     */
    private static final int BATCH_SIZE = 5;

    private static final int MAX_RESERVED_ID = 10000;
    /**
     * Shared across all instances and safe for concurrent access, so each local id keeps one buffer id
     * for the process lifetime.
     */
    private final static Map<Integer, Integer> uniqueIds = new ConcurrentHashMap<>();

    private final MediaSample audio;
    private EncryptionProvider encryptionProvider;
    private final AudioEngine audioEngine;
    private final int localId;
    private volatile boolean running = true;
    private final int startPlayPosition = 0;

    public PlaySampleThread(MediaSample audio, AudioEngine audioEngine, int localId, EncryptionProvider encryptionProvider) {
        this.audioEngine = audioEngine;
        this.audio = audio;
        this.encryptionProvider = encryptionProvider;
        this.localId = localId;
    }

    public void run() {
        // The buffer is cleared before playing so frames from an earlier run under the same id
        // don't mix with this one.
        final int uniqueId = getUniqueId(localId);
        audioEngine.removeBuffer(uniqueId);
        // Both start at the stored position: skip drops that many leading packets while count
        // includes them, so count stays an absolute packet index comparable with the position and
        // the list size.
        int count = audio.getPlayPosition();
        int skip = audio.getPlayPosition();

        for (byte[] packet : audio.getAudio()) {
            if (skip-- > 0) continue;
            if (!running) break;

            // Packet type is the top three bits of the first byte, with the mask removing sign
            // extension, e.g. 0x45 gives 2.
            int type = (packet[0] >> 5) & 0x07;
            PacketDataStream packetDataStream = new PacketDataStream(packet);

            // type 2 marks an encrypted packet
            if (type == 2) {
                packetDataStream = encryptionProvider.decrypt(packetDataStream, false);
            }

            // Only the decrypt branch can yield null; the sample is flagged as needing a key and
            // playback stops at this packet.
            if (packetDataStream == null) {
                audio.setState(MediaSampleState.NeedToDecryption);
                break;
            }

            count++;
            // Header is one type byte, then session id, sequence id and a third long read only to
            // move past it; the rest is the frame.
            packetDataStream.skip(1);
            int sessionId = (int) packetDataStream.readLong();
            int sequenceId = (int) packetDataStream.readLong();
            packetDataStream.readLong();

            if (localId == sessionId) {
                byte[] decryptedPacket = new byte[packetDataStream.left()];
                packetDataStream.dataBlock(decryptedPacket, decryptedPacket.length);
                audioEngine.addFrameToBuffer(uniqueId, decryptedPacket, sequenceId);
                // The position only moves forward, and each advance is reported to listeners on
                // the JavaFX thread.
                if (count > audio.getPlayPosition()) {
                    audio.setPlayPosition(count);
                    javafx.application.Platform.runLater(audio.getOnChange());
                }
                if (sequenceId % BATCH_SIZE != 0) continue;
                // An interrupt during either pause falls through to the break below and ends
                // playback.
                try {
                    Thread.sleep(300L);
                    continue;
                } catch (InterruptedException ex) { }
            } else if (count - audio.getPlayPosition() <= BATCH_SIZE) {
                continue;
            } else {
                try {
                    // Once count runs more than BATCH_SIZE ahead of the stored position, the
                    // thread waits 60 ms per packet of lead, e.g. count 12 against position 5
                    // sleeps 420 ms.
                    Thread.sleep(60 * (count - audio.getPlayPosition()));
                    continue;
                } catch (InterruptedException ex) { }
            }
            break;
        }

        // Reaching the end rewinds the sample so the next run starts from its first packet; a
        // break leaves the position where it stopped.
        if (count == audio.getAudio().size()) {
            audio.setPlayPosition(0);
        }

        javafx.application.Platform.runLater(audio.getOnChange());
    }

    /**
     * Takes effect at the next packet; join makes the caller wait until the final callback is
     * posted and throws if the caller is interrupted while waiting.
     */
    public void stopPlaying() throws InterruptedException {
        running = false;
        this.join();
    }

    /**
     * Counts buffer ids down from Integer.MAX_VALUE, e.g. local id 5 gives 2147483642; when that
     * result is not above MAX_RESERVED_ID the local id itself is used. Only positive results are
     * served from the cache, so others are computed again, with the same result.
     */
    private int getUniqueId(int localId) {
        int uniqueId = uniqueIds.getOrDefault(localId, 0);
        if (uniqueId > 0) {
            return uniqueId;
        }

        uniqueId = Integer.MAX_VALUE - localId;
        uniqueId = uniqueId > MAX_RESERVED_ID ? uniqueId : localId;
        uniqueIds.put(localId, uniqueId);

        return uniqueId;
    }
}
