/*
 * Plays or saves one server recording in the player row. Both play(ActionEvent) and
 * download(ActionEvent) start a single fetch through RecordService. The shared isReadStarted and
 * isReadCompleted flags guard that fetch. On success the file is stored in trackFile, and play()
 * or download() is handed to completeReadTrack as the next step. For playback, the fetched file is
 * read as one hex-encoded audio buffer per line and built into a MediaSample for audioEngine. For
 * saving, the cached opus file is converted to a chosen WAV file.
 */
package com.norvivex.recorder.kenwood_server;

import com.norvivex.recorder.Globals;
import com.norvivex.recorder.gui.controllers.userdata.tabs.AudioPlayerRow;
import com.norvivex.recorder.kenwood_server.service.RecordService;
import com.norvivex.recorder.kenwood_server.util.RecordUtils;
import com.norvivex.recorder.models.FileAccessManager;
import com.norvivex.recorder.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedList;
import java.util.List;

import javafx.event.ActionEvent;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.FileUtils;

import norvivex.modules.multimedia.data.sample.MediaSample;
import norvivex.modules.multimedia.data.sample.MediaSampleState;

public class RecordPlayerRow
    extends AudioPlayerRow
{
    /**
     * Source of the recording file, looked up by callId and trackFileNameId.
     */
    private final RecordService service;


    public RecordPlayerRow(
        RecordService service)
    {
        this.service = service;
    }


    // <editor-fold defaultstate="collapsed" desc="Event Handling">
    @Override
    public void play(ActionEvent e)
    {
        // A negative callId makes the button do nothing.
        if (callId < 0)  return;

        // Only the first press starts a fetch. Later presses reach the else branch, which does
        // nothing until isReadCompleted is true.
        if (!playerControl.isDisabled()  &&  !isReadStarted)
        {
            isReadStarted = true;
            isReadCompleted = false;

            // The last argument is false here and true in download. The callback acts only when a
            // file arrives and ignores the exception argument.
            service.get(callId, trackFileNameId, (file, exception) -> {
                if (file != null)
                {
                    trackFile = file;
                    completeReadTrack(this::play);
                }
            }, false);
        }
        else
        if (isReadCompleted)
        {
            // Once the read has completed, later presses replay the stored track without fetching
            // it again.
            play();
        }
    }

    @Override
    public void play()
    {
        // A paused sample resumes from its current position instead of being rebuilt from the
        // file.
        if (mediaSample != null  &&  mediaSample.getState() == MediaSampleState.Paused)
        {
            mediaSample.setState(MediaSampleState.Playing);
            audioEngine.playSample(mediaSample);
            play.setDisable(true);
            pause.setDisable(false);
        }
        else
        {
            // Every other case rebuilds the sample from trackFile, so playback restarts from the
            // beginning.
            try
            {
                // Create the new audio sample and assign
                mediaSample = buildAudioSample();
                // Determine the duration of the sample (ms, 60 per buffer)
                trackLength = mediaSample.getDuration().getTime();
                // A sample with zero duration starts nothing and leaves the buttons as they were.
                if (trackLength > 0)
                {
                    // Resets the stored position so a fresh sample starts counting from 0.
                    playToContinue = 0;
                    // Set play state
                    mediaSample.setState(MediaSampleState.Playing);
                    // Set the event handlers.
                    mediaSample.setOnChange(() ->
                    {
                        // Example: at position 3000 of a trackLength of 12000, progress is 0.25
                        // and the label shows a quarter of newTrackLength.
                        playToContinue = mediaSample.getPlayTimePosition();
                        // Progress is the play position as a share of the sample duration. The
                        // start-time label scales newTrackLength by the same share.
                        progress.setProgress((double) playToContinue / trackLength);
                        ctrlStartTime.setText(durationToString(newTrackLength * playToContinue / trackLength));

                        // Check to see if we finished
                        if (mediaSample.getState() == MediaSampleState.Downloaded)
                        {
                            // The Downloaded state marks the end of playback; rewinding to 0 lets
                            // the next play start over.
                            mediaSample.setPlayPosition(0);
                            setPlayerStateIsStopped(false);
                        }
                    });
                    // Enable / disable buttons and start
                    play.setDisable(true);
                    pause.setDisable(false);
                    stop.setDisable(false);
                    // Play the sound!!
                    audioEngine.playSample(mediaSample);
                }
            }
            catch (Exception e)
            {
                // Any failure while reading or decoding is only printed; the buttons keep their
                // previous state.
                e.printStackTrace();
            }
        }
    }


    @Override
    public void download(ActionEvent event)
    {
        // Without a record, the user gets an error notification instead of a silent return.
        if (callId < 0)
        {
            Globals.NOTIFICATION_MANAGER.error(Globals.getNotificationString("download_record"));
            return;
        }

        // A playing sample is paused before the save starts.
        if (mediaSample != null  &&  mediaSample.getState() == MediaSampleState.Playing)
        {
            pauseTrack(null);
        }

        // These flags are shared with play, so a fetch started by either button blocks a second
        // fetch from the other.
        if (!isReadStarted)
        {
            isReadStarted = true;
            isReadCompleted = false;

            // Passes true, where play passes false.
            service.get(callId, trackFileNameId, (file, exception) -> {
                if (file != null)
                {
                    trackFile = file;
                    completeReadTrack(this::download);
                }
            }, true);
        }
        else if (isReadCompleted)
        {
            download();
        }
    }

    public void download()
    {
        // The source is the file registered in FileAccessManager under "wav" plus the id. Nothing
        // happens if either file is null.
        File srcFile = FileAccessManager.getFile("wav" + trackFileNameId);
        File dstFile = Utils.getSaveWavFileInstance(trackFileNameId + ".wav");

        if (dstFile != null  &&  srcFile != null)
        {
            try
            {
                // The source is deleted only after a successful conversion, because an IOException
                // skips the delete.
                RecordUtils.opusToWave(srcFile, dstFile);
                FileUtils.deleteQuietly(srcFile);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                LOGGER.severe("Unable to copy file /n" + e.getMessage());
            }
        }
    }
    // </editor-fold>


    // <editor-fold defaultstate="collapsed" desc="Built the audio sample">
    private MediaSample buildAudioSample()
            throws IOException, DecoderException
    {
        // The sample is sized by the number of decoded buffers, one per file line.
        List<byte[]> audio = parseFile(trackFile);
        MediaSample audioSample = new MediaSample(audio.size());
        audioSample.setAudio(audio);
        audioSample.setKenwoodRecord(true);

        return audioSample;
    }

    private List<byte[]> parseFile(File trackFile)
            throws IOException, DecoderException
    {
        List<byte[]> buffers = new LinkedList<>();
        // Example: the line "0A1B" becomes the bytes 0x0A, 0x1B. An odd-length or non-hex line
        // throws DecoderException and aborts the whole parse, and an empty file gives an empty
        // list.
        for (String line : Files.readAllLines(trackFile.toPath()))
            buffers.add(Hex.decodeHex(line.toCharArray()));
        return buffers;
    }
    // </editor-fold>
}
