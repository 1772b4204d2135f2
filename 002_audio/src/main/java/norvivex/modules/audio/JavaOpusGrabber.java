/*
 * Records the microphone on its own thread and Opus-encodes each block on a short-lived worker,
 * passing every encoded packet to one consumer. run opens the input line, then repeatedly takes an
 * encoder object from a pool, fills its buffer with one 60 ms read and starts a thread for it.
 * Each worker encodes with the single shared native encoder under encoderLock, returns itself to
 * the pool and then hands the bytes to the consumer. Stopping is by interrupt, which also sets
 * toStop so the loop ends even if the interrupt flag has been cleared.
 */
package norvivex.modules.audio;

import club.minnced.opus.util.OpusLibrary;

import com.sun.jna.ptr.PointerByReference;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tomp2p.opuswrapper.Opus;

public class JavaOpusGrabber extends Thread {

    /**
     * 2880 frames per channel at 48000 Hz is exactly 60 ms, so the frame size, time and rate
     * constants must change together.
     */
    public static final int OPUS_SAMPLE_RATE = 48000;               //Hz
    public static final int OPUS_FRAME_SIZE = 2880;                 //frames per channel
    public static final int OPUS_FRAME_TIME_AMOUNT = 60;            //ms
    public static final int OPUS_CHANNEL_COUNT = 1;                 //mono

    public static final long MAX_UINT_32 = 0xFFFFFFFFL;

    private static final Logger LOGGER = LoggerFactory.getLogger(JavaOpusGrabber.class.getName());

    private PointerByReference opusEncoder;
    private TargetDataLine microphoneLine;
    private final Consumer<byte[]> resultConsumer;
    private final ConcurrentLinkedQueue<JavaOpusBufferEncoder> buffersFree = new ConcurrentLinkedQueue<>();

    private final Mixer.Info inputDevice;
    private final AudioFormat FORMAT;
    private volatile boolean toStop = false;
    private final Object encoderLock = new Object();

    static {
        // Loads the native Opus library once per class load; a failure is only printed, and
        // encoding calls later in the capture flow would then fail.
        try {
            OpusLibrary.loadFromJar();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public JavaOpusGrabber(Mixer.Info inputDevice, AudioFormat FORMAT, Consumer<byte[]> resultConsumer) {
        this.inputDevice = inputDevice;
        this.FORMAT = FORMAT;
        this.resultConsumer = resultConsumer;

        if (opusEncoder == null) {
            IntBuffer error = IntBuffer.allocate(1);
            // One encoder per grabber, shared by all worker threads; the third argument is passed
            // to opus_encoder_create as it stands.
            opusEncoder = Opus.INSTANCE.opus_encoder_create(
                OPUS_SAMPLE_RATE,
                OPUS_CHANNEL_COUNT,
                2049,
                error
            );
            if (error.get(0) != 0 && opusEncoder == null) {
                LOGGER.error("Received error status from opus_encoder_create(...): {} " + error.get(0));
                opusEncoder = null;
                return;
            }
        }
    }

    @Override
    public void interrupt() {
        super.interrupt();
        // Sets a second stop flag because Thread.interrupted in the loop clears the interrupt
        // flag.
        toStop = true;
    }

    @Override
    public void run() {
        DataLine.Info microphoneInfo = new DataLine.Info(TargetDataLine.class, FORMAT);

        try {
            microphoneLine = (TargetDataLine) AudioSystem.getMixer(inputDevice).getLine(microphoneInfo);
            // The line buffer is 48000 / 1000 * 60 * 2 = 5760 bytes, one 60 ms block of 16-bit
            // mono audio.
            microphoneLine.open(FORMAT, (int) FORMAT.getSampleRate() / 1000 * OPUS_FRAME_TIME_AMOUNT * 2);
            microphoneLine.start();
        } catch (Exception e) {
            // If the line cannot be opened the thread ends without reporting anything to its
            // caller.
            return;
        }

        // Pre-fills the pool with ten encoders; more are created when all are busy.
        for (int i = 0; i < 10; i++) {
            buffersFree.add(new JavaOpusBufferEncoder());
        }
        try {
            while (!Thread.interrupted() && ! toStop) {
                JavaOpusBufferEncoder encoder = buffersFree.poll();
                if (encoder == null){
                    encoder = new JavaOpusBufferEncoder();
                }
                // Blocks until one block is read into the encoder's own buffer, which no other
                // thread touches until that encoder is back in the pool.
                int cnt = microphoneLine.read(encoder.getRecordBuffer(), 0, encoder.getRecordBuffer().length);
                if (cnt>0){
                    // Each block is encoded on a new thread; since these threads compete for
                    // encoderLock, packets may reach the consumer in a different order from
                    // capture.
                    new Thread(encoder).start();
                } else {
                    // An empty read puts the encoder straight back so it is not lost from the
                    // pool.
                    buffersFree.add(encoder);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            microphoneLine.close();
        } catch (Exception e) {
            LOGGER.warn(e.getMessage());
        }
    }

    public void destroy() {
        // Frees the native encoder once and clears the field, so a second call does nothing and
        // encode then returns null.
        if (opusEncoder != null) {
            Opus.INSTANCE.opus_encoder_destroy(opusEncoder);
            opusEncoder = null;
        }
    }

    /**
     * Runnable pro jeden blok dat, který se zachytí a paralelně zakóduje.
     */
    class JavaOpusBufferEncoder implements Runnable {

        /**
         * 2880 shorts, one 60 ms mono frame at 48 kHz.
         */
        ShortBuffer nonEncodedBuffer = ShortBuffer.allocate((int)FORMAT.getSampleRate()/1000*OPUS_FRAME_TIME_AMOUNT);
        /**
         * 5760 bytes, two per sample, matching the line buffer size.
         */
        private final byte[] recordBuffer = new byte[(int)FORMAT.getSampleRate()/1000*OPUS_FRAME_TIME_AMOUNT*2];
        private final ByteBuffer encoded = ByteBuffer.allocate((int)FORMAT.getSampleRate()/1000*OPUS_FRAME_TIME_AMOUNT*2);

        public JavaOpusBufferEncoder(){}

        public byte[] getRecordBuffer() {
            return recordBuffer;
        }


        @Override
        public void run() {
            byte[] encoded = encode(recordBuffer);
            // Returned to the pool before the consumer runs; this is possible because encode
            // copies the result into a new array.
            buffersFree.add(JavaOpusBufferEncoder.this);
            if (encoded != null){
                resultConsumer.accept(encoded);
            }
        }

        /**
         * Zakóduje nahraný zvuk: little-endian 16bitové vzorky převede na buffer shortů a zakóduje je knihovnou Opus.
         * @param rawAudio Surová forma zvuku.
         * @return Zakódovaná forma zvuku.
         */
        private byte[] encode(byte[] rawAudio) {
            // Returns null when no encoder exists, so nothing is passed to the consumer.
            if(opusEncoder == null)
                return null;

            try {
                nonEncodedBuffer.clear();
                for (int i=0 ; i < rawAudio.length ; i+=2) {
                    int firstByte = (0x000000FF & ((int)rawAudio[i]));
                    int secondByte = (0x000000FF & ((int)rawAudio[i+1]));

                    // little-endian: nižší bajt první
                    short toShort = (short)(firstByte | (secondByte << 8));
                    // For example the bytes 0x34, 0x12 give the sample 0x1234.
                    nonEncodedBuffer.put(toShort);
                }

                nonEncodedBuffer.flip();

                encoded.clear();
                int result;
                // The native encoder holds state between calls, so only one worker may encode at a
                // time.
                synchronized (encoderLock) {
                    result = Opus.INSTANCE.opus_encode(
                            opusEncoder,
                            nonEncodedBuffer,
                            OPUS_FRAME_SIZE,
                            encoded,
                            encoded.capacity()
                    );
                }
                // Zero or negative results are dropped with an error log instead of sending an
                // empty packet.
                if (result <= 0) {
                    LOGGER.error("Received error code from opus_encode(...): {}" + result);
                    return null;
                }
                // Copies just the result bytes so the reused output buffer can be cleared by the
                // next encode.
                byte[] audio = new byte[result];
                encoded.get(audio);
                return audio;
            } catch (Throwable e) {
                LOGGER.error(e.getMessage());
            }
            return null;
        }
    }
}
