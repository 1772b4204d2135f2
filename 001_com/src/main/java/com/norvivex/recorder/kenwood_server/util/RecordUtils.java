package com.norvivex.recorder.kenwood_server.util;

import com.norvivex.recorder.kenwood_server.model.Record;
import com.norvivex.recorder.utils.TimeUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Texts and files of Kenwood call records.
 */
public final class RecordUtils {

    /**
     * The record audio as the server sends it for a download (the "pcm" request): 16-bit
     * little-endian mono PCM at 48 kHz, the rate of the Opus frames it is decoded from.
     */
    private static final AudioFormat PCM_FORMAT = new AudioFormat(48000f, 16, 1, true, false);

    private RecordUtils() {}

    /**
     * Call type 0 is an individual call and 1 a group call; any other type shows as its number.
     */
    public static String getCallTypeString(int callType) {
        switch (callType) {
            case 0: return "Individual";
            case 1: return "Group";
            default: return String.valueOf(callType);
        }
    }

    /**
     * The update time as the table shows it.
     */
    public static String getFormattedTime(String updateTime) {
        return TimeUtils.getFormattedDateTimeWithoutZone(updateTime);
    }

    /**
     * The name a record is cached and saved under, e.g. "KR_12_100_200".
     */
    public static String getFileName(Record record) {
        return String.format("KR_%d_%d_%d", record.getId(), record.getSourceId(), record.getDestinationId());
    }

    /**
     * Writes the downloaded PCM audio of a record as a WAV file.
     */
    public static void opusToWave(File srcFile, File dstFile) throws IOException {
        long frames = srcFile.length() / PCM_FORMAT.getFrameSize();
        try (InputStream in = new BufferedInputStream(Files.newInputStream(srcFile.toPath()));
             AudioInputStream audio = new AudioInputStream(in, PCM_FORMAT, frames)) {
            AudioSystem.write(audio, AudioFileFormat.Type.WAVE, dstFile);
        }
    }
}
