/*
 * Plays a recorded sample in real time. Each packet carries its recording timestamp, and the
 * thread holds the packet back until the wall-clock time since playback started catches up, then
 * queues its frame in the AudioEngine. Playback can resume from a stored millisecond position and
 * stops to wait for a key when decryption fails. The position keeps updating until the sample's
 * duration has elapsed. Progress goes to the sample's change callback on the JavaFX thread, and a
 * null frame under the session's buffer id marks the end.
 */
package norvivex.modules.audio;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

import norvivex.modules.multimedia.data.RtpPacket;
import norvivex.modules.multimedia.data.sample.MediaSample;
import norvivex.modules.multimedia.data.sample.MediaSampleState;
import norvivex.modules.multimedia.data.stream.PacketDataStream;
import norvivex.modules.multimedia.encryption.EncryptionProvider;

public class PlayTimeOrientedThread extends Thread {

    protected static final Logger LOGGER = Logger.getLogger(PlayTimeOrientedThread.class.getName());
    private static final int BATCH_SIZE = 5;

    private static final int MAX_RESERVED_ID = 10000;
    /**
     * Separate from PlaySampleThread's cache but filled by the same formula, so both classes give
     * a local id the same buffer id.
     */
    private final static Map<Integer, Integer> uniqueIds = new ConcurrentHashMap<>();

    private final MediaSample audio;
    private final AudioEngine audioEngine;
    private final int localId;
    /**
     * Holds the packet being handled and is cleared once the loop ends.
     */
    private byte[] packet = null;

    private EncryptionProvider encryptionProvider;
    private volatile boolean running = true;

    public PlayTimeOrientedThread(MediaSample audio, AudioEngine audioEngine, int localId, EncryptionProvider encryptionProvider) {
        this.audioEngine = audioEngine;
        this.audio = audio;
        this.localId = localId;
        this.encryptionProvider = encryptionProvider;
    }

    public void run() {
        final int uniqueId = getUniqueId(localId);
        audioEngine.removeBuffer(uniqueId);

        // Resume point in milliseconds; the packets recorded before it are skipped.
        long skip = audio.getPlayTimePosition();
        // Wall-clock origin of playback: the position is now minus this. It is moved when resuming
        // from a stored position.
        long playingStartRealtime = (new Date()).getTime();

        // This local shadows the sample field, so this.audio is the sample and audio is the packet
        // list; the list's size is read again on every pass.
        List<byte[]> audio = this.audio.getAudio();

        int index = 0;
        // Runs while not stopped and while the sample stays Playing, as long as packets remain or
        // the sample's duration has not yet passed in real time.
        for (; running && this.audio.getState() == MediaSampleState.Playing && (index < audio.size() || this.audio.getDuration().getTime() >= (new Date()).getTime() - playingStartRealtime); index++) {
            // Past the last packet but still inside the duration, the position keeps ticking every
            // 50 ms, and decrementing index cancels the loop's increment so the same index is
            // tested again.
            if (index >= audio.size()) {
                try {
                    this.audio.setPlayTimePosition((new Date()).getTime() - playingStartRealtime); // wait for all record
                    if (this.audio.getOnChange() != null) {
                        javafx.application.Platform.runLater(this.audio.getOnChange());
                    }
                    Thread.sleep(50);
                    --index;
                } catch (InterruptedException ex) {
                    break;
                }
                continue;
            }

            packet = audio.get(index);

            if (!running) break;

            int type = (packet[0] >> 5) & 0x07;
            PacketDataStream packetDataStream = new PacketDataStream(packet);

            // type 2 marks an encrypted packet
            if (type == 2) {
                packetDataStream = encryptionProvider.decrypt(packetDataStream, false);
                if (packetDataStream == null) {
                    // the user gave no key for this fragment: its packets are passed over
                    if (this.audio.isDecryptionCancelled()) continue;
                    // A pending key at this point means the offered key failed, so the sample
                    // records it as rejected before asking for a key.
                    this.audio.setDecryptionKeyRejected(encryptionProvider.getPendingDecryptionKey() != null);
                    this.audio.setState(MediaSampleState.NeedToDecryption);
                    break;
                }
                // A successful decrypt clears any earlier cancel and keeps the working key on the
                // sample.
                this.audio.setDecryptionCancelled(false);
                this.audio.rememberDecryptionKey(encryptionProvider.getDecryptionKey());
            }

            packetDataStream.skip(1);

            int sessionId = (int) packetDataStream.readLong();
            int sequenceId = (int) packetDataStream.readLong();
            // The third header field is the frame length; a negative length or one larger than the
            // bytes left drops the packet.
            int lng = (int) packetDataStream.readLong();

            // A negative local id plays every session.
            if (localId < 0 || localId == sessionId) {
                if (lng < 0 || lng > packetDataStream.left()) {
                    continue;
                }
                byte[] decryptedPacket = new byte[lng];
                packetDataStream.dataBlock(decryptedPacket, lng);

                // These are out-parameters for RtpPacket.getRecorderTimestamp; the record time
                // starts at -1.
                AtomicLong recordTimestamp = new AtomicLong(-1);
                AtomicLong encryptionTimestamp = new AtomicLong();
                AtomicInteger recordUserSource = new AtomicInteger(-1);

                RtpPacket.getRecorderTimestamp(
                        packetDataStream,
                        recordTimestamp,
                        encryptionTimestamp,
                        recordUserSource
                );

                long now = (new Date()).getTime();

                // The first playable packet at or after the resume point resets the clock so
                // elapsed time equals skip, since the expression reduces to now - skip; e.g. skip
                // 4000 makes the position 4000 ms at once. Earlier packets are dropped.
                if (skip != 0L) {
                    if (skip > recordTimestamp.get()) {
                        continue;
                    }

                    playingStartRealtime = now - recordTimestamp.get() + recordTimestamp.get() - skip;
                    skip = 0L;
                }

                this.audio.setPlayTimePosition(now - playingStartRealtime);

                try {
                    if (this.audio.getOnChange() != null) {
                        javafx.application.Platform.runLater(this.audio.getOnChange());
                    }
                } catch (Exception ex) { ex.printStackTrace(); }

                // packet is not due yet: retry the same index shortly
                if (recordTimestamp.get() > now - playingStartRealtime) {
                    // E.g. a packet recorded at 2500 ms with 2400 ms elapsed is checked again
                    // about every 10 ms until it is due; an interrupt ends playback.
                    try {
                        Thread.sleep(10);
                        --index;
                        continue;
                    } catch (InterruptedException ex) {
                        break;
                    }
                }

                // Frames go to the buffer keyed by the packet's session id, and the 50 ms pause
                // that follows sets the pace of the feed.
                audioEngine.addFrameToBuffer(sessionId, decryptedPacket, sequenceId);

                try {
                    Thread.sleep(50);
                } catch (InterruptedException ex) {
                    break;
                }

                try {
                    if (this.audio.getOnChange() != null) {
                        javafx.application.Platform.runLater(this.audio.getOnChange());
                    }
                } catch (Exception ex) { ex.printStackTrace(); }
            }
        }

        packet = null;

        // If the sample is still Playing when the loop exits, whether by stop, interrupt or end,
        // it returns to Downloaded; a state set elsewhere, such as NeedToDecryption, is kept.
        if (this.audio.getState() == MediaSampleState.Playing) {
            this.audio.setState(MediaSampleState.Downloaded);
        }

        // Both positions are rewound only when every packet was read and the duration has passed.
        if (index >= audio.size() && this.audio.getDuration().getTime() < (new Date()).getTime() - playingStartRealtime) {
            this.audio.setPlayPosition(0);
            this.audio.setPlayTimePosition(0L);
        }

        try {
            if (this.audio.getOnChange() != null) {
                javafx.application.Platform.runLater(this.audio.getOnChange());
            }
        } catch (Exception ex) { ex.printStackTrace(); }

        // The null frame under the session's buffer id, with that id as the sequence, serves as
        // the end marker for this playback.
        audioEngine.addFrameToBuffer(uniqueId, null, uniqueId);
    }

    /**
     * The flag is checked at the next loop test, so a sleep already in progress runs out first.
     */
    public void stopPlaying() throws InterruptedException {
        running = false;
        // Waits for the thread to finish so nothing is queued after this returns; the thread's own
        // end marker stops it from within, where it can't wait for itself.
        if (Thread.currentThread() != this) this.join();
    }

    /**
     * Same mapping as PlaySampleThread.getUniqueId, e.g. local id 7 gives 2147483640, and ids
     * whose result is not above MAX_RESERVED_ID map to themselves.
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
