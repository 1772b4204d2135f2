/*
 * A single shared JavaFX window plays a recording's video streams above a copy of an audio player
 * row, with an optional side list of PTT session users whose labels light up while they speak.
 * getVideoPlayerScreenInstance hands out the shared instance, initTrack copies the caller's row
 * and builds the user labels, and startPlaying creates a VideoPlayerManager. That manager feeds
 * frames back through pushVideoStream, audio through the audio engine and positions through
 * onTimePlayed. A 200 ms timeline clears stale highlights. initTrack must run before startPlaying,
 * because onTimePlayed reads the label map it builds, and startPlaying must run before stopPlay,
 * which stops the timeline it creates.
 */
package com.norvivex.recorder.video;

import com.google.common.eventbus.Subscribe;
import com.norvivex.recorder.Globals;
import com.norvivex.recorder.data.PTTSession;
import com.norvivex.recorder.gui.controllers.userdata.tabs.AudioPlayerRow;
import com.norvivex.recorder.gui.events.EventType;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.SplitPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.Duration;

import norvivex.modules.audio.AudioEngine;
import norvivex.modules.multimedia.data.sample.MediaSampleState;
import norvivex.modules.multimedia.data.sample.PlayRecord;
import norvivex.modules.player_video.VideoPlayerManager;
import norvivex.modules.player_video.data.PlayDataProvider;

public class VideoPlayerScreen extends BorderPane {

    /**
     * Static split pane holding one VideoComponent per ssrc; reorganizeViewFor rewrites its
     * divider positions to widen the active stream.
     */
    private static SplitPane contentPane;
    private final VBox pttPane = new VBox();
    /**
     * Row shown at the bottom of this window; initTrack copies the caller's row into it, and all
     * playback state is read from it.
     */
    private final AudioPlayerRow localAudioPlayerRow = new AudioPlayerRow();
    /**
     * Row the window was opened from; the media sample change callback in startPlaying forwards
     * positions to it, so it must be set before playback starts.
     */
    private static AudioPlayerRow masterPlayer;
    //<editor-fold desc="Graphic components">
    private final Scene scene;
    //</editor-fold>

    private Map<Long, VideoComponent> videoComponents;
    /**
     * User id to label in the side pane; onTimePlayed highlights entries and the timeline clears
     * them.
     */
    private Map<Integer, Label> pttInfoMap;
    private VideoPlayerManager manager;
    private Stage window;
    /**
     * True for GROUP_CALL_PTV tracks; enables the extra stylesheet and the layout that widens
     * whichever stream is currently sending frames.
     */
    private boolean isPtvPlayback;
    /**
     * Ssrc that last received the wide pane; initTrack sets it to -1, so the first frame of any
     * other ssrc counts as a switch.
     */
    private long currentStreaming;
    /**
     * Wall-clock time before which a highlight pass is skipped unless a speaker was found,
     * limiting idle passes to one per 300 ms.
     */
    private long nextPTVLabelUpdated = 0;
    private static VideoPlayerScreen videoPlayerScreenHolder;
    /**
     * Ssrcs already laid out once since the last startPlaying; used to relayout "conference ptv#"
     * calls only on first appearance.
     */
    private final Set<Long> organizedComponents = new HashSet<>();
    private Timeline timeline = null;

    /**
     * Every call clears the shown videos and replaces the static master row, so the latest caller
     * takes over the single window.
     */
    public static VideoPlayerScreen getVideoPlayerScreenInstance(AudioPlayerRow masterPlayer) {
        if (videoPlayerScreenHolder == null) {
            videoPlayerScreenHolder = new VideoPlayerScreen();
        }
        videoPlayerScreenHolder.reset();
        VideoPlayerScreen.masterPlayer = masterPlayer;
        return videoPlayerScreenHolder;
    }

    private VideoPlayerScreen() {
        Parent audioPlayerPanel = localAudioPlayerRow.createAudioPlayerRow();
        setPadding(new Insets(10, 10, 5, 10));

        contentPane = new SplitPane();
        contentPane.setDisable(false);
        contentPane.toFront();
        contentPane.setPadding(new Insets(0, 0, 5, 0));
        VBox.setVgrow(contentPane, Priority.ALWAYS);
        setCenter(contentPane);
        setBottom(audioPlayerPanel);
        contentPane.setStyle("-fx-background-color: -color_5;");

        scene = new Scene(this);
        scene.getStylesheets().add("style/color.css");

        // Registration lets onReceiveEvent receive LOGOUT from the window manager's event bus.
        Globals.WINDOW_MANAGER.getEventBus().register(this);
    }

    public void initTrack(AudioPlayerRow audioPlayerRow) {
        reset();
        // Copies the given row into the local one unless it is the local row itself, so initPtt
        // below sees the new track's data.
        if (masterPlayer != null && audioPlayerRow != localAudioPlayerRow) {
            localAudioPlayerRow.clone(audioPlayerRow);
        }
        initPtt();
        if (window != null) {
            window.setTitle(audioPlayerRow.getTrackFileNameId());
        }

        final String VideoPlayerCss = "style/VideoPlayer.css";
        // The stylesheet is added at most once and removed for non-PTV tracks, so switching track
        // types repeatedly leaves no duplicates.
        isPtvPlayback = audioPlayerRow.getCallType() == PlayRecord.RecordType.GROUP_CALL_PTV;
        if (isPtvPlayback) {
            if (!scene.getStylesheets().contains(VideoPlayerCss)) {
                scene.getStylesheets().add(VideoPlayerCss);
            }
        } else {
            scene.getStylesheets().remove(VideoPlayerCss);
        }
        currentStreaming = -1;
    }

    /**
     * Rebuilds the map on every call. When a user id appears in several sessions, only its first
     * name gets a label. Labels are added on the FX thread later, so until that runs onTimePlayed
     * sees an empty map.
     */
    private void initPtt() {
        List<PTTSession> pttInfo = localAudioPlayerRow.getPttInfo();
        pttInfoMap = new HashMap<>();
        pttPane.getChildren().clear();
        setLeft(pttPane);

        // Non-PTV calls or calls with no sessions collapse the pane to zero width instead of
        // removing it.
        if (pttInfo == null || pttInfo.isEmpty() || localAudioPlayerRow.getCallType() != PlayRecord.RecordType.GROUP_CALL_PTV) {
            Platform.runLater(() -> {
                pttPane.setVisible(false);
                pttPane.setPrefWidth(0);
            });
        } else {
            pttPane.setVisible(true);
            pttPane.getChildren().add(new Label("PTT sessions"));
            pttPane.getChildren().add(new Label());
            pttPane.setPrefWidth(200);
            Platform.runLater(() -> pttInfo.forEach(pttInfoItem -> {
                if (pttInfoMap.get(pttInfoItem.getUserId()) == null) {
                    final Label item = new Label(pttInfoItem.getUserName());
                    item.setPrefWidth(190);
                    pttPane.getChildren().add(item);
                    int userId = pttInfoItem.getUserId();
                    pttInfoMap.put(userId, item);
                }
            }));
        }
    }

    /**
     * Called by the manager for each played chunk. Progress is timePlayed/totalFactLength, e.g.
     * 5000 of 20000 ms gives 0.25 on the local row.
     */
    public void onTimePlayed(Long timePlayed, Long totalFactLength, Integer packetUserId) {
        Platform.runLater(() -> localAudioPlayerRow.onTrackPositionChangeOnVideo(localAudioPlayerRow.getMediaSample(),
                (double) timePlayed / totalFactLength, totalFactLength));

        // Absolute time, in the same milliseconds as the session dates below.
        long playtime = timePlayed + localAudioPlayerRow.getTimeStartTrack();
        List<PTTSession> pttInfo = localAudioPlayerRow.getPttInfo();
        // Atomic holder because the lambda below cannot assign a local variable.
        AtomicInteger speakerId = new AtomicInteger(-1);
        // find speaker by direct packet info, or by PTT session times when the packet has none
        Set<Integer> users = new HashSet<>(pttInfoMap.keySet());
        // A null packet user means no speaker is set. A negative value falls back to matching
        // session times, and any other value is taken as the speaker directly.
        if (packetUserId != null) {
            if(packetUserId < 0) {
                pttInfo.forEach(pttInfoItem -> {
                    Integer userId = pttInfoItem.getUserId();
                    if (users.contains(userId)) {
                        // The window opens 50 ms early and closes 100 ms late, so a session
                        // 1000–2000 matches playtime 950 to 2100. A missing date leaves that side
                        // open. A later matching session overwrites an earlier one.
                        long tmBegin = pttInfoItem.getBeginDate() != null ? pttInfoItem.getBeginDate().getTime() : Long.MIN_VALUE;
                        tmBegin -= 50;
                        long tmEnd = pttInfoItem.getEndDate() != null ? pttInfoItem.getEndDate().getTime() : Long.MAX_VALUE;
                        tmEnd += 100;
                        if (playtime >= tmBegin && playtime <= tmEnd) {
                            speakerId.set(userId);
                        }
                    }
                });
            } else{
                speakerId.set(packetUserId);
            }
        }

        // A found speaker bypasses the 300 ms throttle; id 0 does not count as found. The pass
        // only lights the speaker and stamps the time; clearing is left to the timeline.
        if (nextPTVLabelUpdated <= System.currentTimeMillis() || speakerId.get() > 0) {
            nextPTVLabelUpdated = System.currentTimeMillis() + 300;
            Platform.runLater(() -> users.forEach(userId -> {
                    Label speaker = pttInfoMap.get(userId);
                    if (userId.equals(speakerId.get())) {
                        speaker.setStyle("-fx-background-color: -color_4;");
                        Long time = System.currentTimeMillis();
                        speaker.setUserData(time);
                    }
            }));
        }
    }

    /**
     * Helper function to update PTT info - called every 200 ms (cycle)
     */
    public void playTimerStart() {
        // A new timeline is built on each start; every 200 ms it clears labels whose stamp is
        // older than 400 ms, so a label stays lit 400 to 600 ms after its last stamp.
        timeline = new Timeline(
                new KeyFrame(Duration.millis(200),
                        event -> pttInfoMap.forEach((uid, label) -> {
                            Object ud = label.getUserData();
                            if (ud != null) {
                                long lastActivate = (Long) ud;
                                if (lastActivate < (System.currentTimeMillis() - 400)) {
                                    // activation timed out, reset background
                                    label.setUserData(null);
                                    label.setStyle("-fx-background-color: transparent;");
                                }
                            }
                        })
                )
        );
        timeline.setCycleCount(Timeline.INDEFINITE);
    }

    /**
     * When the sample is Paused, the existing manager and video panes are kept, so playback
     * resumes where it stopped. Otherwise panes are cleared and a fresh manager is wired to this
     * screen.
     */
    public void startPlaying(PlayDataProvider playDataProvider) {
        organizedComponents.clear();
        playTimerStart();
        if (playDataProvider.getMediaSample().getState() != MediaSampleState.Paused) {
            contentPane.getItems().clear();
            videoComponents = new HashMap<>();
            AudioEngine audioEngine = localAudioPlayerRow.getAudioEngine();
            // The three callbacks are frame delivery per ssrc, audio frames into the local
            // engine's buffer, and played-time updates.
            manager = new VideoPlayerManager(
                    this::pushVideoStream,
                    audioEngine::addFrameToBuffer,
                    this::onTimePlayed);
        }
        /*
         * Init window - create only once
         */
        if (window == null) {
            // The stage is created once and reused for every later track.
            window = new Stage();
            window.getIcons().add(Globals.MAIN_ICON);
            window.setWidth(1200);
            window.setHeight(500);
            window.setScene(scene);
            window.setTitle(localAudioPlayerRow.getTrackFileNameId());
        }

        /*
         * Start playing
         */
        window.show();
        window.requestFocus();
        // Hiding the window, including through close on logout, stops the local row.
        window.setOnHidden(evt -> localAudioPlayerRow.stop());
        localAudioPlayerRow.createProgressShowInfo();
        localAudioPlayerRow.setPlayerStateIsPlaying();


        // Each change copies the provider's position into the sample and reports it, with the
        // manager's total length, to the master row.
        playDataProvider.getMediaSample().setOnChange(() -> {
            playDataProvider.getMediaSample().setPlayPosition((int) playDataProvider.getPlayPosition());
            masterPlayer.onTrackPositionChange(playDataProvider.getMediaSample(), manager.getTotalTrackLength());
        });

        manager.startPlay(playDataProvider);
        // The highlight-clearing timeline runs only while playback is active.
        timeline.play();
    }

    /**
     * The pause flag goes to both the row and the manager. The timeline must already exist, so
     * this requires an earlier startPlaying.
     */
    public void stopPlay(boolean pause) {
        timeline.stop();
        localAudioPlayerRow.setPlayerStateIsStopped(pause);
        if (manager != null) {
            manager.stopPlay(pause);
        }
    }


    public void putOutVideo() {
        contentPane.getItems().clear();
        videoComponents.clear();
    }

    /**
     * Draws gray text on a 300x300 transparent image, centred horizontally: a 100 px wide string
     * starts at x = 150 - 50 = 100. Vertically it uses half the line height and half the ascent
     * from the metrics read after the hints are set.
     */
    private BufferedImage createImageWithText(String text) {
        BufferedImage img = new BufferedImage(
                300, 300, BufferedImage.TYPE_INT_ARGB);
        // create a graphic object bound to the image
        Graphics2D g2d = img.createGraphics();
        g2d.setFont(new Font("Default", Font.PLAIN, 20));
        FontMetrics fm = g2d.getFontMetrics();
        int width = fm.stringWidth(text);
        int height = fm.getHeight();
        // set anti aliasing by default
        g2d.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,
                RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING,
                RenderingHints.VALUE_COLOR_RENDER_QUALITY);
        g2d.setRenderingHint(RenderingHints.KEY_DITHERING,
                RenderingHints.VALUE_DITHER_ENABLE);
        g2d.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
                RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g2d.setRenderingHint(RenderingHints.KEY_RENDERING,
                RenderingHints.VALUE_RENDER_QUALITY);
        g2d.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL,
                RenderingHints.VALUE_STROKE_PURE);
        fm = g2d.getFontMetrics();
        g2d.setColor(Color.GRAY);
        g2d.drawString(text, img.getWidth() / 2 - width / 2,
                img.getHeight() / 2 - height / 2 + fm.getAscent() / 2);
        g2d.dispose();

        return img;
    }

    /**
     * Before the first startPlaying videoComponents is null, so nothing is cleared then.
     */
    public void reset() {
        if (contentPane != null && videoComponents != null) {
            contentPane.getItems().clear();
            videoComponents.clear();
        }
    }

    /**
     * Append image to ssrc video player
     *
     * @param ssrc  ssrc identifier
     * @param image image to show
     */
    public void pushVideoStream(long ssrc, BufferedImage image) {
        Platform.runLater(() -> {
            VideoComponent videoComponent = videoComponents.get(ssrc);
            if (videoComponent == null) {
                videoComponent = buildNewVideoComponents(ssrc);
            }
            videoComponent.pushVideoStream(image);
            if (isPtvPlayback && currentStreaming != ssrc) {
                // Appending "" turns a null name into the text "null" rather than failing.
                if (!(localAudioPlayerRow.getTrackAnaliser().getCallLine().get(0).getCallName() + "")
                        .startsWith("conference ptv#") || !organizedComponents.contains(ssrc)) {
                    organizedComponents.add(ssrc);
                    reorganizeViewFor(ssrc);
                    currentStreaming = ssrc;
                }
            }
        });
    }

    /**
     * Widens the given ssrc to min(height × aspect, 70% of width) and splits the rest equally
     * among the others. Example: pane 1000×400, image 640×480, three panes with the active one
     * first. That gives 533, then 233.5 each, and dividers at 0.533 and 0.767. Dividers are set
     * cumulatively in pane order.
     */
    private void reorganizeViewFor(long ssrc) {
        VideoComponent actualComponent = null;
        int othersCount = 0;
        for (Node item : contentPane.getItems()) {
            if (item instanceof VideoComponent) {
                VideoComponent vc = (VideoComponent) item;
                if (vc.getSsrc() == ssrc) {
                    actualComponent = vc;
                } else {
                    othersCount++;
                }
            }
        }
        // Returns without changes when the ssrc has no pane yet.
        if (actualComponent == null) {
            return;
        }

        double rate = (double) actualComponent.getImageSize().x / (double) actualComponent.getImageSize().y;
        double actualWidth = Math.min(contentPane.getHeight() * rate, contentPane.getWidth() * 0.7);
        double othersWidth = contentPane.getWidth() - actualWidth;
        double actialX = 0;
        int dividerIndex = 0;
        for (Node item : contentPane.getItems()) {
            if (item instanceof VideoComponent) {
                VideoComponent vc = (VideoComponent) item;
                if (vc.getSsrc() == ssrc) {
                    actialX += actualWidth;
                } else {
                    actialX += othersWidth / othersCount;
                }
                contentPane.setDividerPosition(dividerIndex, actialX / contentPane.getWidth());
                dividerIndex++;
            }
        }
    }

    /**
     * Registers the new pane, then places it by comparing with whichever key the HashMap yields
     * first. A larger ssrc is appended and a smaller one inserted at the front. Clicking any pane
     * runs select.
     */
    private VideoComponent buildNewVideoComponents(long ssrc) {
        VideoComponent videoComponent = new VideoComponent(ssrc);
        videoComponent.setPadding(new Insets(10));
        videoComponent.setOnMouseClicked(event -> {
            select();
        });

        // Zero when no pane exists, so the first positive ssrc is appended.
        long existSsrc = 0;
        if (videoComponents.size() > 0) {
            existSsrc = videoComponents.keySet().iterator().next();
        }
        videoComponents.put(ssrc, videoComponent);
        if (ssrc > existSsrc) {
            contentPane.getItems().add(videoComponent);
        } else {
            contentPane.getItems().add(0, videoComponent);
        }

        // The very first pane is selected immediately, without a click.
        if (videoComponents.size() == 1) {
            select();
        }

        return videoComponent;
    }

    /**
     * Calls select(true) on every pane, not only the clicked one.
     */
    private void select() {
        videoComponents.values().forEach(component -> component.select(true));
    }

    @Subscribe
    public void onReceiveEvent(EventType event) {
        // On logout with a window open, playback is paused and the window closed, which also fires
        // the onHidden stop.
        if (event.equals(EventType.LOGOUT) && window != null) {
            stopPlay(true);
            window.close();
        }
    }
}
