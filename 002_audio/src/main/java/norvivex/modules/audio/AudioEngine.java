package norvivex.modules.audio;

import java.util.function.Consumer;

import org.reactfx.util.TriConsumer;

import norvivex.modules.multimedia.data.sample.MediaSample;
import norvivex.modules.multimedia.encryption.EncryptionProvider;

/**
 * Voice audio contract: microphone capture sent as encoded packets, per-stream playback of
 * incoming packets, and playback of sound samples. DummyAudioEngine does nothing; JavaAudioEngine
 * uses Java Sound and Opus.
 */
public interface AudioEngine {

    /**
     * Spustí vlákno audio enginu.
     */
    Thread start();

    /**
     * Called before stop(). JavaAudioEngine's own thread calls prepareToStop() and then stop()
     * when its loop ends.
     */
    void prepareToStop();

    /**
     * Zastaví nahrávání od mikrofonu.
     */
    void stop();

    /**
     * Správce nahrávání který zavolá 'startRecording' a notifikuje listenery.
     *
     * @param startOrStop Nahrávat nebo ne.
     * @param target      Kdo má paket obdržet.
     */
    void startRecordingManaged(boolean startOrStop, int target);

    /**
     * Zapne vlákno které nahrává od mikrofonu.
     *
     * @param startOrStop Nahrávat nebo ne.
     * @param target      Kdo má paket obdržet.
     */
    void startRecording(boolean startOrStop, int target);

    /**
     * Přidá zvukový paket do bufferu.
     *
     * @param userId U koho v bufferu se přehraje.
     * @param frame  Bytami kódovaný zvuk.
     */
    void addFrameToBuffer(int userId, byte[] frame, int seq);

    /**
     * Smaže player pro zvuk případně ukončí jeho vlákno.
     *
     * @param userId U kterého v bufferu se maže.
     */
    void removeBuffer(int userId);

    /**
     * Nastaví metodu která se zavolá při nahrání zvuku od mikrofonu.
     *
     * @param audioConsumer Zpracovává nahraný zvuk.
     */
    void setAudioConsumer(TriConsumer<byte[], Integer, Boolean> audioConsumer);

    /**
     * @param session Session id.
     */
    void setSessionId(int session);

    /**
     * Sets the same session id as the int overload.
     */
    void setSessionId(long session);

    /**
     * Přehraje zvukový sampl.
     *
     * @param file  Cesta k souboru s daty.
     * @param loop  Smyčka.
     */
    void playSampleInLoop(String file, boolean loop);

    /**
     * Přehraje daný zvukový sampl.
     *
     * @param audio Přehraný sampl.
     */
    void playSample(MediaSample audio);

    /**
     * Přidá posluchač který se zavolá při nahrávání zvuku od mikrofonu.
     *
     * @param listener Posluchač.
     */
    void addListener(AudioRecordingListener listener);

    /**
     * Odebere posluchač který se volal při nahrávání zvuku od mikrofonu.
     *
     * @param listener Posluchač.
     */
    void removeListener(AudioRecordingListener listener);

    /**
     * Přidá funkci která se má zavolat při nahrání zvukového paketu od mikrofonu.
     *
     * @param streamConsumer Funkce která zpracuje zvukový paket.
     */
    void addStreamConsumer(Consumer<byte[]> streamConsumer);

    /**
     * Smaže funkci pro zpracování zvukového paketu.
     *
     * @param streamConsumer Funkce pro zpracování zvukového paketu.
     */
    void removeStreamConsumer(Consumer<byte[]> streamConsumer);

    /**
     * Zvýší a vrátí pořadové číslo zvukového paketu.
     *
     * @return Nové pořadové číslo.
     */
    long incrementAndGetSeq();

    /**
     * Streamuje nahraný zvuk.
     *
     * @param onlyStream Zahájeno nebo ne.
     * @param target     Kdo má paket obdržet.
     */
    void startStream(boolean onlyStream, int target);

    /**
     * Names are matched against mixer names. When nothing matches, a mixer whose name starts with
     * "Primary" is used.
     */
    void setAudioDevice(String devNameInput, String devNameOutput);

    /**
     * The provider is handed to sample playback started after this call.
     */
    void setEncryptionProvider(EncryptionProvider encryptionProvider);
}
