/*
 * Plays a sound file through Java Sound on a chosen or default mixer, either once or in a
 * continuous loop. Each play stops and closes the current clip before opening a new one, so one
 * Sound has at most one clip sounding. A one-shot clip closes itself when it stops; a looping clip
 * plays until stop is called. Failures to read the file or open a line are logged and not thrown.
 */
package norvivex.modules.audio;

import java.io.File;
import java.util.logging.Logger;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.Mixer;

/**
 * Přehrávač zvukového souboru (WAV, AU, AIFF) přes Java Sound, jednou nebo ve smyčce.
 */
public class Sound {

    protected static final Logger LOGGER = Logger.getLogger(Sound.class.getName());

    private final File file;
    private final Mixer.Info device;
    private final boolean loop;
    /**
     * The clip of the latest play; null until the first play and left set after stop.
     */
    private Clip clip;

    /**
     * @param device Mixer; null je výchozí.
     */
    public Sound(File file, Mixer.Info device, boolean loop) {
        this.file = file;
        this.device = device;
        this.loop = loop;
    }

    public void play() {
        // Closes the previous clip first so repeated plays do not overlap.
        stop();
        try (AudioInputStream stream = AudioSystem.getAudioInputStream(file)) {
            clip = AudioSystem.getClip(device);
            if (!loop) {
                // The listener captures this clip in a local, so it closes the clip it was added
                // to even after a later play has replaced the field.
                Clip c = clip;
                c.addLineListener(ev -> {
                    if (ev.getType() == LineEvent.Type.STOP) {
                        c.close();
                    }
                });
            }
            clip.open(stream);
            if (loop) {
                clip.loop(Clip.LOOP_CONTINUOUSLY);
            } else {
                clip.start();
            }
        } catch (Exception e) {
            LOGGER.warning(file + ": " + e.getMessage());
        }
    }

    public void stop() {
        // Nothing to stop before the first play; stopping a clip that is already closed is
        // harmless.
        if (clip != null) {
            clip.stop();
            clip.close();
        }
    }
}
