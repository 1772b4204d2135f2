/*
 * Plays back a recording on a fixed 40 ms clock. A DecodeStreamThread is given the
 * PlayDataProvider and the DecodeStreamRectifier, whose output lands in addPacket. A single
 * scheduled task then hands each buffered frame to the video or audio consumer once the clock
 * reaches its recorder time. The clock, the frame buffer and the decode thread are shared between
 * the scheduler thread and the caller, and the position is written back into the MediaSample on
 * every tick. startPlay only begins playback when no scheduler exists, and stopPlay ends or pauses
 * it.
 */
package norvivex.modules.player_video;

import java.awt.image.BufferedImage;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import org.reactfx.util.TriConsumer;

import norvivex.modules.multimedia.DecodeStreamRectifier;
import norvivex.modules.multimedia.data.RtpPacket;
import norvivex.modules.multimedia.data.StreamTo;
import norvivex.modules.multimedia.data.StreamType;
import norvivex.modules.multimedia.data.payload_reader.PayloadReader;
import norvivex.modules.multimedia.data.payload_reader.RtpH264PayloadReader;
import norvivex.modules.multimedia.data.payload_reader.RtpOpusPayloadReader;
import norvivex.modules.multimedia.data.sample.MediaSample;
import norvivex.modules.multimedia.data.sample.MediaSampleState;
import norvivex.modules.multimedia.data.sample.PlayRecord;
import norvivex.modules.player_video.data.DecodeStreamThread;
import norvivex.modules.player_video.data.PlayDataProvider;

public class VideoPlayerManager {

    //амплитуда запаздывания потока
    public static final long PERMIT_LAGGING = 100;
    //амплитуда запаздывания для PTT потока
    public static final long PERMIT_LAGGING_PTT = 300;
    //амплитуда опережения для любого потока
    public static final long PERMIT_ADVANCING = 50;
    /**
     * Scheduler tick in milliseconds; the playback clock advances by exactly this much per tick,
     * whether or not anything was delivered.
     */
    public static final long ITERATION_PERIOD = 40;
    private final DecodeStreamRectifier decodeStreamRectifier;
    private final PayloadReader h264PayloadReader = new RtpH264PayloadReader();
    private final PayloadReader opusPayloadReader = new RtpOpusPayloadReader();
    private BiConsumer<Long, BufferedImage> consumerVideo;
    private TriConsumer<Integer, byte[], Integer> consumerAudio;
    private final TriConsumer<Long, Long, Integer> onTimePlayed;
    /**
     * Decoded frames waiting for their time; copy-on-write so the scheduler can remove entries
     * while iterating a snapshot while the decode side keeps adding.
     */
    private final List<StreamTo> streamBuffer = new CopyOnWriteArrayList<>();
    private ScheduledExecutorService executor = null;
    private MediaSample mediaSample;
    private int audioSeq;
    /**
     * SSRC of the audio stream to skip, set by onSelectionChanged and reset to -1 by startPlay.
     */
    private long audioStreamSsrcDisabled;
    private DecodeStreamThread videoPlayerThread;

    /**
     * Playback clock in milliseconds on the recorder timeline, advanced by the scheduler thread.
     */
    private volatile long actualPlayingTime;
    private volatile long totalTrackLength;


    public VideoPlayerManager(BiConsumer<Long, BufferedImage> consumerVideo, TriConsumer<Integer, byte[], Integer> consumerAudio, TriConsumer<Long , Long, Integer> consumerProgress){
        this.consumerVideo = consumerVideo;
        this.consumerAudio = consumerAudio;
        this.onTimePlayed = consumerProgress;
        // The rectifier's decoded output is delivered to addPacket, so it ends up in streamBuffer.
        decodeStreamRectifier = new DecodeStreamRectifier(this::addPacket, h264PayloadReader, opusPayloadReader);
    }

    public void addPacket(StreamTo streamTo) {
        streamBuffer.add(streamTo);
    }

    public void startPlay(PlayDataProvider dataProvider) {

        audioStreamSsrcDisabled = -1L;

        mediaSample = dataProvider.getMediaSample();
        // The old decode thread is interrupted and dropped, so the first tick starts a fresh one
        // at the new position.
        if( videoPlayerThread != null && videoPlayerThread.isAlive()){
            videoPlayerThread.interrupt();
        }
        videoPlayerThread = null;

        // The (-1, null, -1) call tells the audio consumer to reset.
        consumerAudio.accept(-1,null, -1);

        // If a scheduler already exists, this call only shuts it down and returns, so startPlay
        // must be called again to actually start.
        if ( executor != null ) {
            if (!executor.isTerminated()) {
                executor.shutdown();
            }
            executor = null;
            return;
        }
        streamBuffer.clear();
        consumerAudio.accept(-1,null, -1);

        totalTrackLength = dataProvider.getTrackLength();

        // Moves the provider's read index to the first packet at or after the saved play time, so
        // decoding resumes there.
        recorTimeToNumber(dataProvider, mediaSample.getPlayTimePosition());

        actualPlayingTime = mediaSample.getPlayTimePosition();

        if(actualPlayingTime ==0){
            mediaSample.setPlayPosition(0);
        }

        executor = Executors.newScheduledThreadPool(1);
        mediaSample.setState(MediaSampleState.Playing);

        executor.scheduleAtFixedRate(() -> {
            try {
                StreamTo streamTo = (streamBuffer.size() > 0) ? streamBuffer.get(0) : null;
                int actualUserId = -1;
                // Stops once the clock is past the track length with nothing buffered, or 20 s
                // past it in any case; e.g. starting at 0 with length 60000, an empty buffer stops
                // at clock 60040 and a full one at 80040 at the latest.
                if( (actualPlayingTime > totalTrackLength && streamBuffer.size() < 1) || actualPlayingTime > totalTrackLength + 20000){
                    stopPlay(false);
                } else {
                    if (streamTo != null) {
                        Iterator<StreamTo> iterator = streamBuffer.iterator();
                        while (iterator.hasNext()) {
                            streamTo = iterator.next();
                            long frameTime = streamTo.getRecorderTime();
                            // Entries other than video are due as soon as the clock reaches their
                            // recorder time, and video only 200 ms later: a frame stamped 1000
                            // plays at clock 1000 as audio but at 1200 or later as video. Entries
                            // that are not yet due stay in the buffer for later ticks.
                            if (actualPlayingTime >= frameTime && ((streamTo.getType() != StreamType.VIDEO) || (actualPlayingTime - 200 >= frameTime))) {
                                // The progress callback reports the user of the last entry
                                // delivered in this tick, or -1 if there was none.
                                actualUserId = streamTo.getUserId();
                                if (!streamBuffer.isEmpty())
                                    streamBuffer.remove(streamTo);

                                if (streamTo.getType() == StreamType.VIDEO) {
                                    BufferedImage image = streamTo.getBufferAsImage();
                                    if (image != null)
                                        consumerVideo.accept(streamTo.getSsrc(), image);
                                } else if (streamTo.getType() == StreamType.AUDIO) {
                                    // Audio from the selected SSRC is skipped, except in
                                    // GROUP_CALL_PTV records where every stream plays; audioSeq
                                    // numbers each delivered audio buffer.
                                    if(streamTo.getSsrc() != audioStreamSsrcDisabled || mediaSample.getCallType() == PlayRecord.RecordType.GROUP_CALL_PTV)
                                        consumerAudio.accept((int) streamTo.getSsrc(), streamTo.getBuffer().array(), audioSeq++);
                                }
                            }
                        }
                    }
                }

                // The clock advances even when nothing was due, so timing does not depend on
                // decoding speed.
                actualPlayingTime += ITERATION_PERIOD;
                mediaSample.setPlayTimePosition(actualPlayingTime);

                if (onTimePlayed != null)
                    onTimePlayed.accept(actualPlayingTime, totalTrackLength, actualUserId);

                // New decoding only starts once the previous thread has finished and fewer than
                // 120 entries are buffered.
                if ((videoPlayerThread == null || !videoPlayerThread.isAlive()) && getBufferSize() < 120) {
                    videoPlayerThread = new DecodeStreamThread(dataProvider,  mediaSample, decodeStreamRectifier);
                    videoPlayerThread.start();
                }

            } catch (Exception ex) {
                // Any failure in a tick ends playback as a full stop, not a pause.
                ex.printStackTrace();
                stopPlay(false);
            }
        }, 0, ITERATION_PERIOD, TimeUnit.MILLISECONDS);
    }

    /**
     * Linear scan for the first packet whose recorder timestamp is at or after playPositon; if
     * none qualifies, the provider's position is left unchanged.
     */
    private void recorTimeToNumber(PlayDataProvider playDataProvider, long playPositon) {
        RtpPacket rtpPacket;
        for(int i = 0; i < playDataProvider.size();i++){
            rtpPacket = playDataProvider.get(i);
            if(rtpPacket != null && rtpPacket.getRecorderTimestamp() >= playPositon) {
                playDataProvider.setPlayPosition(i);
                break;
            }
        }
    }

    public int getBufferSize() {
        return streamBuffer.size();
    }

    /**
     * With pause true the sample keeps its state and its packet position steps back by 80 (200
     * becomes 120, 50 becomes 0); with false it is marked Downloaded and rewound to 0. These
     * changes, onChange and the audio reset only happen while a scheduler is running, but the
     * executor reference is always cleared and the rectifier always cleaned.
     */
    public void stopPlay(boolean pause) {
        if (executor != null && !executor.isTerminated() ) {
            executor.shutdown();
            if (!pause) {
                mediaSample.setState(MediaSampleState.Downloaded);
                mediaSample.setPlayPosition(0);
            }else{
                mediaSample.setPlayPosition((mediaSample.getPlayPosition() > 80) ? (mediaSample.getPlayPosition() - 80) : 0);
            }
            mediaSample.getOnChange().run();
            consumerAudio.accept(-1, null, -1);
            streamBuffer.clear();
        }
        executor = null;
        if (decodeStreamRectifier != null) {
            decodeStreamRectifier.clean();
        }
    }

    /**
     * Selects the SSRC whose audio the scheduler will skip.
     */
    public void onSelectionChanged(Long ssrc) {
        audioStreamSsrcDisabled = ssrc;
    }

    public long getTotalTrackLength() {
        return totalTrackLength;
    }
}
