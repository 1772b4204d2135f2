/*
 * Converts recorded RTP streams and PTT video records into an MP4 or WAV file on one background
 * thread while the main window shows a cancellable progress layer. Each save first checks that the
 * destination can be created. A converter delegate then writes to a temporary sibling file, and a
 * finally step finishes the delegate, replaces any existing target with the temporary file,
 * unblocks the window and calls the caller's callback. The delegate reports progress through
 * setProgress and its end through onMp4Finished or onWavFinished. Errors become a localized
 * message that getState hands out once, and per-run state sits in instance fields that clear()
 * resets at the end of each run.
 */
package com.norvivex.recorder.utils;

import com.norvivex.converter.mp4.Mp4ConvertDelegate;
import com.norvivex.converter.wav.WavConvertDelegate;
import com.norvivex.recorder.Globals;
import com.norvivex.recorder.gui.commons.BlockLayer;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.logging.Logger;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.util.Pair;

import org.apache.commons.io.FileUtils;
import org.jetbrains.annotations.NotNull;

import norvivex.dc.common.ExceptionUtils;
import norvivex.modules.multimedia.data.PTTVideoRecord;
import norvivex.modules.multimedia.data.RtpPacket;
import norvivex.modules.multimedia.data.sample.PlayRecord;

public class TaMessageConverter {

    private static final Logger LOGGER = Logger.getLogger(TaMessageConverter.class.getName());

    /**
     * One worker thread, so conversions submitted by several save calls run one after another.
     */
    private final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
    private BlockLayer blockLayer;
    private String fileName;
    private Callback callbackOnFinish;

    private Mp4ConvertDelegate mp4ConvertDelegate;
    private WavConvertDelegate wavConvertDelegate;

    /**
     * Localized text describing the last failure or stop; getState returns it and resets it to
     * null.
     */
    private String resultMessage;


    public void saveToMp4File(
            Stream<RtpPacket> rtpStreams,
            Stream<PTTVideoRecord> pttVideoRecordStream,
            long numFrames,
            PlayRecord.RecordType recordType,
            String fileName,
            Pair<Integer, Integer> resolution,
            String trackFileNameId,
            int audioSourceCount,
            Callback callbackOnFinish) {

        this.fileName = fileName;
        this.callbackOnFinish = callbackOnFinish;

        // Computed on the calling thread and passed to the MP4 delegate: true when the track id
        // contains "emergency" in any letter case, e.g. "Emergency_12", or the record is a stream
        // video. A null trackFileNameId throws here, before anything is blocked.
        boolean isEmergencyOrStream = trackFileNameId.toLowerCase().contains("emergency") ||
                recordType == PlayRecord.RecordType.STREAM_VIDEO;

        // When the probe fails, resultMessage is already set and the callback still runs, so a
        // caller waiting on it is released without a conversion.
        if (!checkDestinationAvailability(fileName)) {
            callbackOnceIfExists();
            return;
        }

        // stopConversion becomes the layer's stop action, and setProgress feeds its progress bar.
        this.blockLayer = Globals.WINDOW_MANAGER.getMainWindowController()
                .block(Globals.getStringString("converting"), this::stopConversion, true);

        executor.execute(() -> {

            // Holds this object's monitor for the whole conversion and cleanup on the worker
            // thread.
            synchronized (this) {

                // The converter only ever gets an ASCII-only file name: each non-ASCII character in
                // it becomes '_', so "Über.mp4" is written as "_temp__ber.mp4" next to the target.
                // The final file keeps the original name.
                Path tempFilePath = Paths.get(this.fileName);

                try {
                    tempFilePath = tempPathFor(tempFilePath);

                    mp4ConvertDelegate = new Mp4ConvertDelegate(rtpStreams,
                            numFrames,
                            tempFilePath.toString(),
                            pttVideoRecordStream,
                            resolution.getKey(),
                            resolution.getValue(),
                            this::setProgress,
                            this::onMp4Finished,
                            isEmergencyOrStream,
                            audioSourceCount);

                    LOGGER.info("Starting mixing to mp4 file...");
                    // The delegate writes the file here and reports its end to onMp4Finished.
                    mp4ConvertDelegate.saveToFile();
                } catch (Exception e) {
                    // A message of exactly "No data" is not stored as a result. Without a callback
                    // the user gets a notification; otherwise it is only logged. Inside this task
                    // callbackOnFinish and fileName are the method's parameters, not the fields,
                    // so the check sees the caller's argument even after the field was cleared.
                    if ("No data".equals(e.getMessage())) {
                        if (callbackOnFinish == null) {
                            Globals.NOTIFICATION_MANAGER.error(Globals.getNotificationString("no_data"));
                        } else {
                            LOGGER.warning(fileName + " has no data to download");
                        }
                    } else {
                        // Any other failure is logged and classified by setResultMessage for a
                        // later getState.
                        LOGGER.warning(ExceptionUtils.buildStackTrace(e));
                        setResultMessage(e.getMessage());
                    }
                } finally {
                    try {
                        if (mp4ConvertDelegate != null) {
                            // finish() runs after both success and failure, so the delegate is
                            // finished before its temporary file is moved.
                            mp4ConvertDelegate.finish();
                        }
                        Path targetPath = tempFilePath.resolveSibling(this.fileName);

                        // Files.move is called without REPLACE_EXISTING, so an existing target
                        // must be removed first or the move throws FileAlreadyExistsException.
                        if (Files.exists(targetPath)) {
                            Files.delete(targetPath);
                        }

                        // The temporary file can be missing, for example after stopConversion
                        // deleted it; any earlier target file has then already been deleted above.
                        if (Files.exists(tempFilePath)) {
                            Files.move(tempFilePath, targetPath);
                        }
                    } catch (Exception exception) {
                        // A failed delete or move becomes the result message instead of escaping
                        // the worker thread.
                        LOGGER.severe(ExceptionUtils.buildStackTrace(exception));
                        setResultMessage(exception.getMessage());
                    }
                    // This runs on the worker thread, so unblocking is posted to the FX thread;
                    // onMp4Finished posts an unblock as well.
                    Platform.runLater(() -> Globals.WINDOW_MANAGER.getMainWindowController().unblock());
                    callbackOnceIfExists();
                    // clear() runs after the callback, so the callback can still read the result
                    // through getState.
                    clear();
                }
            }
        });
    }

    /**
     * A null message is treated as empty, and the first matching marker picks the template. "error
     * -28" or "not enough space" selects no_more_space, other text containing "write" selects
     * write_error, and the rest gets convert_error. The raw message is inserted with
     * String.format, so "disk write failed" yields the write_error text.
     */
    public void setResultMessage(String mess) {
        if (mess == null) {
            mess = "";
        }
        if (mess.contains("error -28") || mess.contains("not enough space")) {
            this.resultMessage = String.format(Globals.getNotificationString("no_more_space"), mess);
        } else if (mess.contains("write")) {
            this.resultMessage = String.format(Globals.getNotificationString("write_error"), mess);
        } else {
            this.resultMessage = String.format(Globals.getNotificationString("convert_error"), mess);
        }
    }

    /**
     * Resets every per-run field, the result message included.
     */
    private void clear() {
        this.blockLayer = null;
        this.fileName = null;
        this.callbackOnFinish = null;
        this.mp4ConvertDelegate = null;
        this.wavConvertDelegate = null;
        this.resultMessage = null;
    }

    /**
     * The converter's file next to the target: "_temp_" and the target's name with each non-ASCII
     * character as '_'.
     */
    private static Path tempPathFor(Path target) {
        return target.resolveSibling("_temp_" + target.getFileName().toString().replaceAll("[^\\x00-\\x7F]", "_"));
    }

    @NotNull
    public void stopConversion() {

        try {
            this.resultMessage = Globals.getNotificationString("process_was_stopped");

            if (wavConvertDelegate != null) {
                wavConvertDelegate.finish();
            }

            if (mp4ConvertDelegate != null) {
                mp4ConvertDelegate.finish();
            }

            // Uses the same name mapping as the save methods, so it targets their temporary file.
            FileUtils.deleteQuietly(tempPathFor(Paths.get(this.fileName)).toFile());

        } catch (Exception e) {
            LOGGER.warning("stopConversion() err: " + e.getMessage());
        }
    }

    private void setProgress(Double aDouble) {
        // The delegate may call this off the FX thread, so the update is posted to the FX thread.
        // By the time it runs, clear() may have nulled blockLayer, hence the check.
        Platform.runLater(() -> {
            if(this.blockLayer != null) this.blockLayer.setProgress(aDouble);
        });
    }

    /**
     * Same flow as saveToMp4File for audio, but without the synchronized block, and the task reads
     * the fileName parameter instead of the field.
     */
    public void saveToWavFile(Stream<RtpPacket> rtpStreams,
                              Stream<PTTVideoRecord> pttVideoRecordStream,
                              long numFrames,
                              String fileName,
                              int audioSourceCount,
                              Callback callbackOnFinish) {

        this.fileName = fileName;
        this.callbackOnFinish = callbackOnFinish;

        if (!checkDestinationAvailability(fileName)) {
            callbackOnceIfExists();
            return;
        }

        blockLayer = Globals.WINDOW_MANAGER.getMainWindowController()
                .block(Globals.getStringString("converting"), this::stopConversion, true);

        executor.execute(() -> {
            Path tempFilePath = Paths.get(fileName);
            try {

                tempFilePath = tempPathFor(tempFilePath);

                // The WAV delegate reports its end to onWavFinished instead of onMp4Finished.
                wavConvertDelegate = new WavConvertDelegate(rtpStreams,
                        numFrames,
                        tempFilePath.toString(),
                        pttVideoRecordStream,
                        this::setProgress,
                        this::onWavFinished,
                        audioSourceCount);

                LOGGER.info("Starting saving audio to wav file...");
                wavConvertDelegate.saveToFile();
            } catch (Exception e) {
                if ("No data".equals(e.getMessage())){
                    if(callbackOnFinish == null) {
                        Globals.NOTIFICATION_MANAGER.error(Globals.getNotificationString("no_data"));
                    } else {
                        LOGGER.warning(fileName + " has no data to download");
                    }
                } else {
                    LOGGER.warning(ExceptionUtils.buildStackTrace(e));
                    setResultMessage(e.getMessage());
                }
            } finally {

                try {
                    if (wavConvertDelegate != null) {
                        wavConvertDelegate.finish();
                    }

                    Path targetPath = tempFilePath.resolveSibling(fileName);

                    if (Files.exists(targetPath)) {
                        Files.delete(targetPath);
                    }

                    if (Files.exists(tempFilePath)) {
                        Files.move(tempFilePath, targetPath);
                    }
                } catch (FileAlreadyExistsException fiae) {
                    LOGGER.severe(ExceptionUtils.buildStackTrace(fiae));
                    // Reported with a prefix; setResultMessage still picks the template from the
                    // prefixed text.
                    setResultMessage("File Already Exists: " + fiae.getMessage());
                } catch (Exception exception) {
                    LOGGER.severe(ExceptionUtils.buildStackTrace(exception));
                    setResultMessage(exception.getMessage());
                }
                Platform.runLater(() -> Globals.WINDOW_MANAGER.getMainWindowController().unblock());
                callbackOnceIfExists();

                clear();
            }
        });
    }

    /**
     * Only a missing file is probed: it is created and at once deleted to prove the location is
     * writable, while an existing file passes unprobed. If createNewFile returns false or throws,
     * resultMessage is set and the result is false.
     */
    private boolean checkDestinationAvailability(String fileName) {
        File file = new File(fileName);

        if (!file.exists()) {
            try {
                boolean success = file.createNewFile();
                if (success) {
                    file.delete();
                } else {
                    LOGGER.severe(Globals.getStringString("not_enough_ac_failure"));
                    setResultMessage(Globals.getStringString("not_enough_ac_failure"));
                    return false;
                }
            } catch (IOException e) {
                LOGGER.severe(e.getMessage());
                setResultMessage(e.getMessage());
                return false;
            }
        }

        LOGGER.info("Access check is OK.");
        return true;
    }

    /**
     * Called by the MP4 delegate when it ends, with e null on success. A message containing "while
     * writing" stores the no_more_space text directly; any other message goes through
     * setResultMessage.
     */
    private void onMp4Finished(Exception e) {

        LOGGER.info("Mixing was finished successfully.");

        Platform.runLater(() -> Globals.WINDOW_MANAGER.getMainWindowController().unblock());

        if (e != null) {

            LOGGER.warning(ExceptionUtils.buildStackTrace(e));

            // Prefixing "" turns a null message into "null", so indexOf cannot throw.
            if (("" + e.getMessage()).indexOf("while writing") >= 0) {
                resultMessage = Globals.getNotificationString("no_more_space");
            } else {
                setResultMessage(e.getMessage());
            }
        }
    }

    /**
     * Unlike the MP4 hook, a WAV failure is shown at once as a notification on the FX thread and
     * leaves resultMessage unchanged.
     */
    private void onWavFinished(Exception e) {

        LOGGER.info("Mixing was finished successfully.");

        Platform.runLater(() -> Globals.WINDOW_MANAGER.getMainWindowController().unblock());

        if (e != null) {

            LOGGER.warning(ExceptionUtils.buildStackTrace(e));

            Platform.runLater(() -> Globals.NOTIFICATION_MANAGER.error(Globals.getStringString("failed_audio_save"), e.getMessage()));

        }
    }

    /**
     * Both the early return in the save methods and their finally step call this. Because the
     * field is nulled after the call, a second call in the same run does nothing.
     */
    private void callbackOnceIfExists() {
        if (callbackOnFinish != null) {
            synchronized (callbackOnFinish) {
                if (callbackOnFinish != null) {
                    callbackOnFinish.call();
                }
                callbackOnFinish = null;
            }
        }
    }

    /**
     * Read-once: a second call returns null until a new failure or stop sets a message.
     */
    public String getState() {
        String res = this.resultMessage;
        resultMessage = null;
        return res;
    }
}
