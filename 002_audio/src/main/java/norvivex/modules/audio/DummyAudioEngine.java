/*
 * A do-nothing AudioEngine: every method ignores its arguments, so code can hold an engine with no
 * sound capture, playback or device work. Only start and incrementAndGetSeq return values, and
 * neither touches any state.
 */
package norvivex.modules.audio;

import java.util.function.Consumer;

import org.reactfx.util.TriConsumer;

import norvivex.modules.multimedia.data.sample.MediaSample;
import norvivex.modules.multimedia.encryption.EncryptionProvider;

public class DummyAudioEngine implements AudioEngine {

    @Override
    public Thread start() {
        // The thread has no Runnable and is never started here; a caller that starts it sees it
        // end at once, and the daemon flag keeps it from holding the JVM open.
        Thread t = new Thread();
        t.setDaemon(true);
        return t;
    }

    @Override
    public void prepareToStop() {

    }

    @Override
    public void stop() {

    }

    @Override
    public void startRecordingManaged(boolean startOrStop, int target) {

    }

    @Override
    public void startRecording(boolean startOrStop, int target) {

    }

    @Override
    public void addFrameToBuffer(int userId, byte[] frame, int seq) {

    }

    @Override
    public void removeBuffer(int userId) {

    }

    @Override
    public void setAudioConsumer(TriConsumer<byte[], Integer, Boolean> audioConsumer) {

    }

    @Override
    public void setSessionId(int session) {

    }

    @Override
    public void setSessionId(long session) {

    }

    @Override
    public void playSampleInLoop(String file, boolean loop) {

    }

    @Override
    public void playSample(MediaSample audio) {

    }

    @Override
    public void addListener(AudioRecordingListener listener) {

    }

    @Override
    public void removeListener(AudioRecordingListener listener) {

    }

    @Override
    public void addStreamConsumer(Consumer<byte[]> streamConsumer) {

    }

    @Override
    public void removeStreamConsumer(Consumer<byte[]> streamConsumer) {

    }

    @Override
    public long incrementAndGetSeq() {
        // Always 0, so callers that number packets get the same sequence value every time.
        return 0;
    }

    @Override
    public void startStream(boolean onlyStream, int target) {

    }

    @Override
    public void setAudioDevice(String devNameInput, String devNameOutput) {

    }

    @Override
    public void setEncryptionProvider(EncryptionProvider encryptionProvider) {

    }
}
