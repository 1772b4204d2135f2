/*
 * Plays a MediaSample on a background thread by handing its frames to the AudioEngine one at a
 * time from the stored play position, advancing that position, posting the change callback to the
 * JavaFX thread and waiting one frame length each step. Stopping or reaching the end resets a
 * Playing state to Downloaded and rewinds a fully played sample.
 */
package com.norvivex.recorder.kenwood_server;

import javafx.application.Platform;

import norvivex.modules.audio.AudioEngine;
import norvivex.modules.multimedia.data.sample.MediaSample;
import norvivex.modules.multimedia.data.sample.MediaSampleState;

public class PlayRecordThread extends Thread {

    private static final int FRAME_LENGTH = 60;

    private final MediaSample audioSample;

    private final AudioEngine audioEngine;

    /**
     * Volatile so the loop sees the write made by stopPlaying from another thread.
     */
    private volatile boolean running = true;

    public PlayRecordThread(MediaSample audioSample, AudioEngine audioEngine) {
        this.audioSample = audioSample;
        this.audioEngine = audioEngine;
    }

    @Override
    public void run() {
        int seq = audioSample.getPlayPosition();
        while (seq < audioSample.getAudioLen() && running) {
            // seq++ sends the current index to the engine, then moves seq past it.
            audioEngine.addFrameToBuffer(1, audioSample.getAudio().get(seq), seq++);

            if (seq > audioSample.getPlayPosition()) {
                audioSample.setPlayPosition(seq);
                try {
                    if (audioSample.getOnChange() != null)
                        Platform.runLater(audioSample.getOnChange());
                    Thread.sleep(FRAME_LENGTH);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        if (audioSample.getState() == MediaSampleState.Playing)
            audioSample.setState(MediaSampleState.Downloaded);
        if (audioSample.getPlayPosition() == audioSample.getAudio().size()) {
            audioSample.setPlayPosition(0);
        }
        try {
            if (audioSample.getOnChange() != null)
                Platform.runLater(audioSample.getOnChange());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Blocks until run has finished, including its final state change and notification.
     */
    public void stopPlaying() throws InterruptedException {
        this.running = false;
        join();
    }
}
