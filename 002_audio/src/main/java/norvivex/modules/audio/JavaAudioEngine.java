/*
 * Captures microphone audio through a JavaOpusGrabber and sends each encoded packet either to the
 * registered stream consumers or to the single audio consumer. Incoming Opus packets are played by
 * one decoding player thread per session id. Sample files and media samples play on separate
 * players that use the same output mixer selection. start launches a daemon thread that only waits
 * until started is cleared or the thread is interrupted, then calls prepareToStop and stop. Much
 * of the shared state is volatile or held in concurrent collections, because the caller, capture,
 * encoder and player threads all reach it.
 */
package norvivex.modules.audio;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.logging.Logger;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

import org.jitsi.impl.neomedia.codec.audio.opus.Opus;
import org.reactfx.util.TriConsumer;

import norvivex.dc.common.ExceptionUtils;
import norvivex.modules.multimedia.data.sample.MediaSample;
import norvivex.modules.multimedia.data.sample.MediaSampleState;
import norvivex.modules.multimedia.encryption.EncryptionProvider;

public class JavaAudioEngine implements AudioEngine, Runnable {

    // ----------------------------------- log ---------------------------------------------------------------------------------------
    protected static final Logger LOGGER = Logger.getLogger(JavaAudioEngine.class.getName());
    /**
     * Size in bytes of each player's decode scratch buffer, allocated once per UniqueStreamPlayer.
     */
    private static final int BUFFER_SIZE = 4190208;
    /**
     * 48 kHz, 16-bit, mono, signed, little-endian PCM; the grabber records in it and the stream
     * players open their output lines with it, so both sides agree on byte layout.
     */
    public static AudioFormat FORMAT = new AudioFormat(48000f, 16, 1, true, false);

    // ----------------------------------- internals ---------------------------------------------------------------------------------
    /**
     * Id session.
     */
    private long sessionId = -1;
    /**
     * Pořadové číslo nahrávaného zvukového paketu.
     */
    private long sequenceId = -1;
    /**
     * Co má s nahraným zvukem dělat.
     */
    private TriConsumer<byte[], Integer, Boolean> audioConsumer;
    /**
     * Vlákno přehrávající zvukový sampl.
     */
    private PlayTimeOrientedThread mPlay;
    /**
     * Mapa přehrávačů zvukových streamů podle jejich id. Zapisovat nebo číst z ní může více vláken najednou.
     */
    private final Map<Integer, UniqueStreamPlayer> audioStreams = new ConcurrentHashMap<>();

    /**
     * Mixer na kterém se přehrává.
     */
    private volatile Mixer.Info outputDevice;
    /**
     * Mixer přes který se nahrává.
     */
    private volatile Mixer.Info inputDevice;


    /**
     * Přehrávač zvukového souboru.
     */
    private volatile Sound monoPlayer = null;

    /**
     * Posluchači změn nahrávání.
     */
    private final Map<Object, AudioRecordingListener> mListeners = new ConcurrentHashMap<>();
    /**
     * Consumers that receive raw encoded packets while onlyStream is set; copy-on-write so the
     * encoder threads can iterate while others add or remove.
     */
    private final List<Consumer<byte[]>> rowStreamConsumers = new CopyOnWriteArrayList<>();

    /**
     * Jestli engine běží.
     */
    private volatile boolean started;
    /**
     * Komu se nahraný zvuk posílá.
     */
    private volatile int target;
    /**
     * Nahraný zvuk se předává jen stream konzumentům.
     */
    private volatile boolean onlyStream;

    /**
     * The running capture thread, or null; each new recording interrupts and drops the previous
     * one first.
     */
    private volatile JavaOpusGrabber captureThread;

    /**
     * Static, so a device name chosen through setAudioDevice applies to every engine instance in
     * the JVM.
     */
    private static String DEV_NAME_INPUT;
    private static String DEV_NAME_OUTPUT;

    private EncryptionProvider encryptionProvider;

    /*
     * Předá nahraný paket konzumentům.
     */
    public void sendMessage(byte[] buffer) {
        // In stream mode packets go only to the stream consumers and the audio consumer is
        // skipped; otherwise the audio consumer gets the packet with the target and a false
        // onlyStream flag.
        if (onlyStream) {
            rowStreamConsumers.forEach(consumer -> consumer.accept(buffer));
        }
        else if (audioConsumer != null) {
            audioConsumer.accept(buffer, target, onlyStream);
        }
    }

    @Override
    public Thread start() {
        Thread t = new Thread(this, "TASSTAJAudio");
        t.setDaemon(true);
        // Set before the thread starts so run does not see false and stop at once.
        started = true;
        t.start();
        return t;
    }

    @Override
    public void run() {
        // Polls every 50 ms; an interrupt during sleep restores the flag so the loop ends on its
        // next check.
        while (started && !Thread.interrupted()) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // Both shutdown steps run once the loop ends, whether the flag was cleared or the thread
        // was interrupted.
        prepareToStop();
        stop();
    }

    /**
     * Zastaví nahrávání a přehrávání streamů.
     */
    public void prepareToStop() {
        // Clearing the flag ends the run loop and makes later playSample and playSampleInLoop
        // calls do nothing.
        started = false;
        if (captureThread != null) {
            captureThread.interrupt();
        }
        // Interrupts every stream player, empties the player map and stops the media sample
        // player.
        killThread();
    }

    /**
     * Zastaví nahrávání a přehrávač samplů.
     */
    public void stop() {
        if (captureThread != null) {
            captureThread.interrupt();
        }
        // The sample-file player is stopped here; stream players are stopped in prepareToStop.
        captureThread = null;
        if (monoPlayer != null) {
            monoPlayer.stop();
            monoPlayer = null;
        }
    }

    @Override
    public void startRecording(boolean recOrPlay, int target) {
        // Any running capture is stopped first, so a call with false only stops recording and a
        // call with true restarts it.
        if (captureThread != null) {
            captureThread.interrupt();
        }
        captureThread = null;

        if (!recOrPlay) {
            return;
        }
        this.target = target;
        // Resolves inputDevice from the configured name before the grabber opens its line.
        checkSelectedInputDevice();
        try {
            // Each encoded packet from the grabber is handed to sendMessage on the encoder thread
            // that produced it.
            captureThread = new JavaOpusGrabber(
                inputDevice,
                FORMAT,
                result -> sendMessage(result)
            );
            captureThread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Přidá data do bufferu.
     *
     * @param sessionId  Id streamu.
     * @param frame      Byte array se zvukovými daty; null zastaví přehrávání.
     * @param seq        Sekvence prvku.
     */
    @Override
    public void addFrameToBuffer(int sessionId, byte[] frame, int seq) {
        // A null frame stops everything that is playing: playSample(null) calls killThread, which
        // ends all stream players and the sample player.
        if (frame == null) {
            playSample(null);
        } else if (sessionId == -1 && frame == null) {
            for (Map.Entry<Integer, UniqueStreamPlayer> e : audioStreams.entrySet()) {
                addFrameToBufferOne(e.getKey(), frame, seq);
            }
        } else {
            addFrameToBufferOne(sessionId, frame, seq);
        }
    }

    public void addFrameToBufferOne(int sessionId, byte[] frame, int seq) {
        // Players are created lazily; one that ended, for example after 130 ms without frames, is
        // replaced by a fresh started player under the same id.
        UniqueStreamPlayer uniqueStreamPlayer = audioStreams.get(sessionId);
        if (uniqueStreamPlayer == null || !uniqueStreamPlayer.isAlive() || uniqueStreamPlayer.finished) {
            uniqueStreamPlayer = new UniqueStreamPlayer();
            audioStreams.put(sessionId, uniqueStreamPlayer);
            uniqueStreamPlayer.start();
        }
        // The frame is decoded on the calling thread inside putFrame and only queued for the
        // player thread.
        uniqueStreamPlayer.putFrame(frame, seq);
    }

    /**
     * Smaže buffer daného streamu.
     *
     * @param userId Id uživatele.
     */
    @Override
    public void removeBuffer(int userId) {
        // Removing before interrupting means the next frame for this id creates a new player
        // rather than reaching the stopping one.
        UniqueStreamPlayer uniqueStreamPlayer = audioStreams.remove(userId);
        if (uniqueStreamPlayer != null) {
            uniqueStreamPlayer.interrupt();
        }
    }

    /**
     * Nastavení konzumenta nahraného zvuku.
     *
     * @param audioConsumer Konzument nahraných dat, cíle a příznaku onlyStream.
     */
    @Override
    public void setAudioConsumer(TriConsumer<byte[], Integer, Boolean> audioConsumer) {
        this.audioConsumer = audioConsumer;
    }

    /**
     * Nastavení session id.
     *
     * @param sessionId SessionId konverzace.
     */
    @Override
    public void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }

    @Override
    public void setSessionId(long sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * Interface pro metodu playSample, přehraje daný audio soubor.
     *
     * @param file cesta k audio souboru.
     * @param loop přehraje audio ve smyčce.
     */
    @Override
    public void playSampleInLoop(String file, boolean loop) {
        // Ignored until start has been called and after prepareToStop.
        if (started) {
            playSample(file, loop);
        }
    }

    /**
     * Interface pro metodu playSample, přehraje zvukový sampl.
     *
     * @param audio Audio sample.
     */
    @Override
    public void playSample(MediaSample audio) {
        // Runs first on every call, so even a null or paused sample stops what is playing now.
        killThread();
        if (started && audio != null && audio.getAudio() != null) {
            // Only the Playing state starts a new player; Paused leaves playback stopped after
            // killThread.
            if (audio.getState().equals(MediaSampleState.Playing)) {
                mPlay = new PlayTimeOrientedThread(audio, this, -1, encryptionProvider);
                mPlay.start();
            } else if (audio.getState().equals(MediaSampleState.Paused)) {
            }
        }
    }

    /**
     * Zapne nebo vypne nahrávání audia a notifikuje listenery.
     *
     * @param recOrPlay Nahrávat nebo ne.
     * @param target    Komu.
     */
    @Override
    public void startRecordingManaged(boolean recOrPlay, int target) {
        // While the engine is in stream mode, managed recording requests are ignored entirely, and
        // listeners are not told.
        if (onlyStream) {
            return;
        }
        this.target = target;
        if (recOrPlay) {
            // Resets numbering so the first incrementAndGetSeq after a managed start returns 1.
            sequenceId = 0;
        }
        // Listeners learn of the change before capture is actually started or stopped.
        for (AudioRecordingListener rl : mListeners.values()) {
            rl.onRecordingChanged(recOrPlay, target);
        }
        startRecording(recOrPlay, target);
    }

    /**
     * Přidá akci po zahájení / ukončení nahrávání zvuku.
     *
     * @param listener Akce.
     */
    @Override
    public void addListener(AudioRecordingListener listener) {
        if (listener == null) {
            throw new NullPointerException("Cannot add null listener");
        }
        // Keyed by the listener itself, so adding the same listener twice keeps a single entry.
        mListeners.put(listener, listener);
    }

    /**
     * Odebere akci po zahájení / ukončení nahrávání zvuku.
     *
     * @param listener Akce.
     */
    @Override
    public void removeListener(AudioRecordingListener listener) {
        mListeners.remove(listener);
    }

    @Override
    public void removeStreamConsumer(Consumer<byte[]> streamConsumer) {
        rowStreamConsumers.remove(streamConsumer);
    }

    @Override
    public void addStreamConsumer(Consumer<byte[]> streamConsumer) {
        rowStreamConsumers.add(streamConsumer);
    }

    /**
     * Zvýší sequenceId zvukového vzkazu.
     *
     * @return Nové pořadové číslo.
     */
    @Override
    public long incrementAndGetSeq() {
        // Starts at -1, so without a managed start the first call returns 0.
        sequenceId++;
        return sequenceId;
    }

    @Override
    public void startStream(boolean onlyStream, int target) {
        // The mode is set before capture starts so the first packet is already routed by it; false
        // also stops capture.
        this.onlyStream = onlyStream;
        startRecording(onlyStream, target);
    }

    private void killThread() {
        // Every stream player is interrupted and then the map is emptied, so later frames create
        // new players.
        for (UniqueStreamPlayer stream : audioStreams.values()) {
            stream.interrupt();
        }

        for (UniqueStreamPlayer stream : audioStreams.values()) {
            stream.interrupt();
        }

        audioStreams.clear();

        if (mPlay == null) {
            return;
        }
        try {
            // Stops the media sample player; an interrupt while waiting is only logged.
            mPlay.stopPlaying();
        } catch (InterruptedException e) {
            LOGGER.severe(ExceptionUtils.buildStackTrace(e));
        }
        mPlay = null;
    }

    private void playSample(String file, boolean loop) {
        checkSelectedOutputDevice();
        // A previous sample-file player is stopped so only one file plays at a time.
        if (monoPlayer != null) {
            monoPlayer.stop();
            monoPlayer = null;
        }
        monoPlayer = new Sound(new File(file), outputDevice, loop);
        monoPlayer.play();
    }

    /**
     * Převede název zařízení čtený jako ISO-8859-1 do výchozího kódování.
     */
    public static String fixCharsetOfDeviceName(String str) {
        String value;
        try {
            // Reinterprets the ISO-8859-1 bytes in the platform charset; a null name throws inside
            // the try and is returned as null.
            value = new String(str.getBytes(StandardCharsets.ISO_8859_1), Charset.defaultCharset());
        } catch (Exception e) {
            value = str;
        }
        return value;
    }

    private void checkSelectedOutputDevice() {
        Mixer.Info dev = null;

        // Only mixers whose first source line is a SourceDataLine count; an exact match to the
        // configured output name wins at once.
        for (Mixer.Info info : AudioSystem.getMixerInfo()) {
            Mixer m = AudioSystem.getMixer(info);
            Line.Info[] lineInfos = m.getSourceLineInfo();
            if (lineInfos.length >= 1 && lineInfos[0].getLineClass().equals(SourceDataLine.class)) {
                String name = fixCharsetOfDeviceName(info.getName());
                if (name.equals(DEV_NAME_OUTPUT)) {
                    outputDevice = info;
                    return;
                }
                // Without an exact match the last mixer whose name starts with "Primary" is used,
                // or null if none does.
                if (name.startsWith("Primary")) {
                    dev = info;
                }
            }
        }
        outputDevice = dev;
    }

    private void checkSelectedInputDevice() {
        Mixer.Info dev = null;

        // Same search as for output, over target lines and the configured input name.
        for (Mixer.Info info : AudioSystem.getMixerInfo()) {
            Mixer m = AudioSystem.getMixer(info);
            Line.Info[] lineInfos = m.getTargetLineInfo();
            if (lineInfos.length >= 1 && lineInfos[0].getLineClass().equals(TargetDataLine.class)) {
                String name = fixCharsetOfDeviceName(info.getName());
                if (name.equals(DEV_NAME_INPUT)) {
                    inputDevice = info;
                    return;
                }
                if (name.startsWith("Primary")) {
                    dev = info;
                }
            }
        }
        inputDevice = dev;
    }


    /**
     * Play audio from byte[].
     */
    class UniqueStreamPlayer extends Thread {

        /**
         * Each player owns its own 48 kHz mono Opus decoder, released when its run ends.
         */
        private final long opusState = Opus.decoder_create(48000, 1);
        private final List<byte[]> frameBuffer = new CopyOnWriteArrayList<>();
        private final ByteBuffer decodeBuffer = ByteBuffer.allocate(BUFFER_SIZE);

        private volatile boolean finished;
        /**
         * Last accepted sequence number; -1 lets the first frame of any non-negative number
         * through.
         */
        private int lastSequenceNumber = -1;
        /**
         * Set once the decoder is released; guarded by this player.
         */
        private boolean opusDestroyed;

        @Override
        public void interrupt() {
            decodeBuffer.clear();
            super.interrupt();
        }

        /**
         * Synchronized with the release in run, so decoding stops with a null result once the
         * decoder is destroyed.
         */
        private synchronized byte[] decode(byte[] packetData) {
            if (opusDestroyed) {
                return null;
            }
            // The decoder reports how many samples the packet holds, for example 2880 for a 60 ms
            // packet at 48 kHz.
            int frameSize = Opus.decoder_get_nb_samples(opusState, packetData, 0, packetData.length);
            int decodedSamples = Opus.decode(opusState, packetData, 0, packetData.length, decodeBuffer.array(), 0, frameSize, 0);
            if (decodedSamples < 0) {
                LOGGER.warning("Decode error: " + decodedSamples);
                decodeBuffer.clear();

                return null;
            }

            // Two bytes per 16-bit mono sample: 2880 samples give 5760 bytes to copy out.
            decodeBuffer.position(decodedSamples * 2);

            decodeBuffer.flip();
            byte[] decodedData = new byte[decodeBuffer.remaining()];
            decodeBuffer.get(decodedData);

            decodeBuffer.clear();
            return decodedData;
        }

        public void putFrame(byte[] frame, int sequenceNumber) {
            // Drops late or repeated numbers close behind the last one: with last 100, seq 95 is
            // dropped, while seq 70 differs by 30 and is accepted as a restart of numbering.
            if (sequenceNumber <= lastSequenceNumber && Math.abs(sequenceNumber - lastSequenceNumber) < 20) {
                return;
            }

            lastSequenceNumber = sequenceNumber;
            if (frame != null) {
                // A failed decode gives null, which the run loop treats as end of stream.
                frame = decode(frame);
            }
            frameBuffer.add(frame);
        }

        @Override
        public void run() {

            SourceDataLine line = null;
            checkSelectedOutputDevice();

            // The line uses the shared FORMAT, matching the 16-bit mono PCM that decode produces.
            DataLine.Info info = new DataLine.Info(SourceDataLine.class, FORMAT);

            try {
                line = (SourceDataLine) AudioSystem.getMixer(outputDevice).getLine(info);
                line.open(FORMAT);
                line.start();
                long lastplayTime = new Date().getTime();
                while (true) {
                    if (isInterrupted()) {
                        break;
                    }

                    if (frameBuffer.size() > 0) {
                        // Frames are played in arrival order from the head of the list.
                        byte[] buf = frameBuffer.remove(0);
                        if (buf == null) {
                            break;
                        } // null znamená konec streamu
                        line.write(buf, 0, buf.length);
                        lastplayTime = new Date().getTime();
                        // Waits 50 ms after each write before taking the next frame.
                        sleep(50);
                    } else {
                        // Ends the player once 130 ms pass with no frame: 60 * 2 + 10 = 130.
                        if ((new Date()).getTime() > (lastplayTime + 60
                            * 2 + 10) * 1) {
                            break;
                        }
                        //čekám na dodání zvuku
                        sleep(3);
                    }
                }
            } catch (InterruptedException e) {
            } catch (Exception e) { // LineUnavailableException
                LOGGER.warning(e.getMessage());
            } finally {
                try {
                    // Drains and closes the line when it was opened; if opening failed, the
                    // exception here is swallowed.
                    line.drain();
                    line.close();
                } catch (Exception e) {
                }
                synchronized (this) {
                    // The flag and the release are done under the same lock as decode, so putFrame
                    // cannot use the destroyed decoder.
                    opusDestroyed = true;
                    Opus.decoder_destroy(opusState);
                }
            }
            // Lets addFrameToBufferOne see the player as done and start a new one.
            finished = true;
        }

    }

    @Override
    public void setEncryptionProvider(EncryptionProvider encryptionProvider) {
        this.encryptionProvider = encryptionProvider;
    }

    @Override
    public void setAudioDevice(String devNameInput, String devNameOutput) {
        // Stored statically and read at the next device lookup; a running player or capture keeps
        // its current mixer.
        DEV_NAME_INPUT = devNameInput;
        DEV_NAME_OUTPUT = devNameOutput;
    }
}
