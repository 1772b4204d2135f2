/*
 * Exercises AudioPlayerRow against call records fetched through Globals.CONNECTION_MANAGER. Each
 * row gets its own Stage and a HeardEngine that records every non-null frame it is handed, then
 * plays it. Playback is checked by decoding the recorded Opus frames of one session and counting
 * zero crossings to get the tone's frequency. Video is checked by the hue of a pixel in the
 * VideoPlayerScreen's image. Callback replies become futures through reply; after each test every
 * window except the main stage is hidden, and after all tests every window is.
 */
package com.norvivex.recorder.gui.controllers.userdata.tabs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import club.minnced.opus.util.OpusLibrary;

import com.norvivex.recorder.Fx;
import com.norvivex.recorder.Globals;
import com.norvivex.recorder.StandInServers;
import com.norvivex.recorder.data.EventRow;
import com.norvivex.recorder.data.GroupCall;
import com.norvivex.recorder.gui.controllers.userdata.JsonOperations;
import com.norvivex.recorder.network.operations.calls.data.CallDataType;
import com.norvivex.recorder.video.VideoPlayerScreen;
import com.sun.jna.ptr.PointerByReference;

import java.io.File;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressBar;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import norvivex.modules.audio.JavaAudioEngine;
import norvivex.modules.multimedia.data.sample.MediaSampleState;
import tomp2p.opuswrapper.Opus;

/**
 * On the stand-in's call records: a player row plays, pauses, stops and seeks
 * a call; an encrypted call asks for its key until the right one; a video call and an exported
 * track show their pictures in the video window; a converted call downloads as the server's MP4.
 * The stand-in's speakers are tones: Anna (session 2) 440 Hz, Boris (3) 550 Hz, Carla (4) 660 Hz.
 */
class PlayerRowTest {

    /**
     * The port passed both to every getGroupCall request and to newTrackGroupSingle when a row is
     * loaded.
     */
    private static final int PORT = 64738;

    /** A frame the audio engine was given to play. */
    private record Heard(int session, int seq, byte[] frame) { }

    /** The program's audio engine, noting each frame it is given. */
    private static final class HeardEngine extends JavaAudioEngine {
        /**
         * A synchronized list because frames may be added while a test reads it; of() still locks
         * the list while streaming, as iteration over a synchronized list is not atomic on its
         * own.
         */
        final List<Heard> heard = Collections.synchronizedList(new ArrayList<>());

        HeardEngine() {
            // Uses the shared EncryptionProviderImpl singleton, the same instance whose keys the
            // encrypted-call test clears.
            setEncryptionProvider(EncryptionProviderImpl.getInstance());
        }

        @Override
        public void addFrameToBuffer(int sessionId, byte[] frame, int seq) {
            // Null frames still go to the engine but are not recorded, so heard holds only real
            // frames.
            if (frame != null) {
                heard.add(new Heard(sessionId, seq, frame));
            }
            super.addFrameToBuffer(sessionId, frame, seq);
        }

        List<byte[]> of(int session) {
            synchronized (heard) {
                return heard.stream().filter(h -> h.session == session).map(Heard::frame).toList();
            }
        }
    }

    @BeforeAll
    static void connect() throws Exception {
        // The Opus native library is loaded first; both the player and hz depend on it.
        OpusLibrary.loadFromJar();
        StandInServers.connect();
    }

    @AfterEach
    void closeWindows() throws Exception {
        // The main stage is kept so the connected main window survives between tests; all other
        // windows, such as row stages, dialogs and video windows, are hidden.
        Fx.run(() -> new ArrayList<>(Window.getWindows()).stream()
            .filter(w -> w != Globals.WINDOW_MANAGER.getMainStage()).forEach(Window::hide));
    }

    @AfterAll
    static void closeMainWindow() throws Exception {
        Fx.run(() -> new ArrayList<>(Window.getWindows()).forEach(Window::hide));
    }

    @Test
    void aRecordedCallPlaysPausesStopsAndSeeks() throws Exception {
        HeardEngine engine = new HeardEngine();
        AudioPlayerRow row = row(engine, 101);
        // play takes an event argument; null is passed because no event is involved.
        Fx.run(() -> row.play(null));
        waitHeard(engine, 10);
        // The first ten frames must decode to about 440 Hz, within 15 Hz, for session 2.
        assertEquals(440, hz(engine.of(2)), 15, "Anna speaks first");

        Fx.run(() -> row.pauseTrack(null));
        // Frame count at the moment of pausing; one frame may still arrive after it, hence the +1
        // allowance below.
        int atPause = engine.heard.size();
        Thread.sleep(500);
        assertEquals(MediaSampleState.Paused, row.getMediaSample().getState());
        assertTrue(engine.heard.size() <= atPause + 1, "nothing is played while paused");
        int lastSeq = engine.heard.get(engine.heard.size() - 1).seq;
        Fx.run(() -> row.play(null));
        waitHeard(engine, engine.heard.size() + 3);
        // The frame after the paused ones must carry a sequence number within 2 of the one
        // following the last frame heard before resuming.
        assertEquals(lastSeq + 1, engine.heard.get(atPause + 1).seq, 2, "play resumes where it paused");

        Fx.run(row::stop);
        // Stopping returns the sample to Downloaded and resets the progress bar to 0.
        assertEquals(MediaSampleState.Downloaded, row.getMediaSample().getState());
        assertEquals(0, row.progress.getProgress());

        // a click at 70 % of the 19 s call (13.3 s): the end of Boris's turn, then Anna's last 3 s
        engine.heard.clear();
        Fx.run(() -> row.progressMouseClick(click(row.progress, 0.7)));
        // Waits until frames have arrived and the sample is back in Downloaded, which it reaches
        // again after playing to the end.
        Fx.waitFor("the end of the call", 15_000,
            () -> !engine.heard.isEmpty() && row.getMediaSample().getState() == MediaSampleState.Downloaded);
        assertEquals(3, engine.heard.get(0).session);
        assertTrue(engine.of(3).size() < 15, "Boris's turn is skipped up to the click");
        assertEquals(50, engine.of(2).size());
        assertEquals(550, hz(engine.of(3)), 15);
        assertEquals(440, hz(engine.of(2)), 15);
    }

    @Test
    void anEncryptedCallAsksAgainUntilItsKeyIsRight() throws Exception {
        // Stored keys are cleared so the prompt appears even if an earlier test left a key in the
        // shared provider.
        EncryptionProviderImpl.getInstance().clearDecryptionKeys();
        HeardEngine engine = new HeardEngine();
        AudioPlayerRow row = row(engine, 102);
        Fx.run(() -> row.play(null));

        // The first dialog has no problem line above its prompt.
        DialogPane first = keyDialog(null);
        assertNull(problem(first));
        answer(first, "");
        // Each retry is found as a DialogPane different from the previous one, so the test never
        // re-reads the dialog it just answered.
        DialogPane second = keyDialog(first);
        assertEquals(Globals.getStringString("empty_decryption_key"), problem(second));
        answer(second, "wrong-key");
        DialogPane third = keyDialog(second);
        assertEquals(Globals.getStringString("incorrect_decryption_key"), problem(third));
        assertTrue(engine.heard.isEmpty(), "nothing is played with a wrong key");
        answer(third, "patrol-secret");

        // Once the right key is entered, at least 20 frames must play before the row is stopped.
        waitHeard(engine, 20);
        Fx.run(row::stop);
        assertEquals(550, hz(engine.of(3)), 15, "Boris's voice, decrypted");
    }

    @Test
    void aVideoCallShowsItsPicturesInTheVideoWindow() throws Exception {
        AudioPlayerRow row = row(new HeardEngine(), 104);
        Fx.run(() -> row.play(null));
        assertAnnasPicture();
    }

    @Test
    void aConvertedCallDownloadsAsTheServersMp4(@TempDir Path dir) throws Exception {
        // The explicit <String> is needed because assertNotNull takes an Object, which leaves
        // nothing to fix T. The server must report call 104 as converted before its bytes are
        // fetched.
        assertNotNull(PlayerRowTest.<String>reply(r -> Globals.CONNECTION_MANAGER.executeIsCallConverted(r, 104)));
        byte[] mp4 = reply(r -> Globals.CONNECTION_MANAGER.executeCallConverter(r, 104));
        File file = dir.resolve("104.mp4").toFile();
        Files.write(file.toPath(), mp4);
        try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(file)) {
            grabber.start();
            assertEquals(320, grabber.getImageWidth());
            assertEquals(1, grabber.getAudioChannels());
            // getLengthInTime is in microseconds, hence the division by 1e6; 16 s is accepted
            // within half a second.
            assertEquals(16, grabber.getLengthInTime() / 1e6, 0.5);
        }
    }

    @Test
    void anExportedTrackPlaysWithoutItsDownloadedRecord(@TempDir Path dir) throws Exception {
        AudioPlayerRow row = row(new HeardEngine(), 104);
        File tef = dir.resolve("104.tef").toFile();
        // The two null parameters are passed as they stand; the call writes the track to the .tef
        // file, and the wait allows up to 60 s for it to become non-empty.
        Fx.run(() -> row.downloadCustomRecord(new AudioPlayerRow.DownloadParams(tef, null, null)));
        Fx.waitFor("the .tef file", 60_000, () -> tef.length() > 0);
        // Removes the first row's temporary files, so the second player can only use the exported
        // file.
        row.removeTempFiles();

        // An id of -1 builds a row with no call loaded; it is used only to play the exported file.
        AudioPlayerRow player = row(new HeardEngine(), -1);
        Fx.run(() -> player.playExportedFile(tef));
        assertAnnasPicture();
    }

    /** A player row as a calls tab builds it, with the call loaded as a click on its row does. */
    private static AudioPlayerRow row(HeardEngine engine, int callId) throws Exception {
        // A negative id skips the server request and leaves call null; otherwise the group_call
        // object of the JSON reply is turned into a GroupCall.
        GroupCall call = callId < 0 ? null : JsonOperations.buildGroupCallFromJSON(new JSONObject(
            PlayerRowTest.<String>reply(r -> Globals.CONNECTION_MANAGER.getGroupCall(PORT, callId,
                List.of(CallDataType.Ptt), r))).getJSONObject("group_call"));
        AudioPlayerRow row = new AudioPlayerRow(engine);
        Fx.run(() -> {
            Stage stage = new Stage();
            stage.setScene(new Scene(row.createAudioPlayerRow(), 800, 40));
            stage.show();
            // The track is loaded only after the stage is shown, so the row has been laid out by
            // then.
            if (call != null) {
                row.newTrackGroupSingle(PORT, call.getId(), EventRow.getGroupCallFileName(call), call.getCallerId(),
                    call.getBeginDate().getTime(), call.getDuration(), call.getType(), call.getPttSessions(), call);
            }
        });
        return row;
    }

    /**
     * Any call that takes a reply callback, so reply can wrap any of the CONNECTION_MANAGER
     * methods used here.
     */
    private interface Request<T> {
        void send(com.norvivex.recorder.network.data.ResultConsumer<T> reply);
    }

    private static <T> T reply(Request<T> request) throws Exception {
        CompletableFuture<T> reply = new CompletableFuture<>();
        // An error in the callback completes the future exceptionally, and get then rethrows it
        // wrapped in an ExecutionException.
        request.send((value, e) -> {
            if (e != null) {
                reply.completeExceptionally(e);
            } else {
                reply.complete(value);
            }
        });
        // Blocks for up to 60 s; a timeout throws TimeoutException and fails the test.
        return reply.get(60, TimeUnit.SECONDS);
    }

    private static void waitHeard(HeardEngine engine, int frames) throws Exception {
        // Counts frames from every session together, not from one speaker.
        Fx.waitFor(frames + " frames played", 30_000, () -> engine.heard.size() >= frames);
    }

    private static MouseEvent click(ProgressBar bar, double fraction) {
        // x depends on the bar's current width, so the bar must already be laid out; y is 5 px
        // into the bar.
        double x = bar.getWidth() * fraction;
        return new MouseEvent(MouseEvent.MOUSE_CLICKED, x, 5, x, 5, MouseButton.PRIMARY, 1,
            false, false, false, false, false, false, false, false, false, true, null);
    }

    /** The frequency of the tone these Opus frames decode to, from its zero crossings. */
    private static double hz(List<byte[]> frames) {
        // Creates a mono decoder at 48000 Hz; the IntBuffer receives the create call's error code.
        PointerByReference decoder = Opus.INSTANCE.opus_decoder_create(48000, 1, IntBuffer.allocate(1));
        int crossings = 0;
        int samples = 0;
        short last = 0;
        for (byte[] frame : frames) {
            // 5760 samples is the largest Opus frame at 48 kHz (120 ms), so any single frame fits.
            ShortBuffer pcm = ShortBuffer.allocate(5760);
            int n = Opus.INSTANCE.opus_decode(decoder, frame, frame.length, pcm, 5760, 0);
            for (int i = 0; i < n; i++, samples++) {
                // A crossing is counted whenever a sample's sign differs from the previous one;
                // last carries that sample across frame boundaries.
                crossings += (pcm.get(i) < 0) != (last < 0) ? 1 : 0;
                last = pcm.get(i);
            }
        }
        Opus.INSTANCE.opus_decoder_destroy(decoder);
        // A cycle has two crossings: for example, 880 crossings over 48000 samples (1 s) give 880
        // / 2 / 1 = 440 Hz.
        return crossings / 2.0 / (samples / 48000.0);
    }

    /** The key dialog showing, once it is another than the one before. */
    private static DialogPane keyDialog(DialogPane before) throws Exception {
        // A one-element array, because the lambda cannot assign a local variable; it carries the
        // found pane out of the wait.
        DialogPane[] pane = new DialogPane[1];
        Fx.waitFor("the key dialog", 30_000, () -> {
            pane[0] = Window.getWindows().stream()
                .map(w -> w.getScene().getRoot())
                .filter(root -> root instanceof DialogPane && root != before && root.lookup(".password-field") != null)
                .map(DialogPane.class::cast).findFirst().orElse(null);
            return pane[0] != null;
        });
        return pane[0];
    }

    /** The line above the prompt telling why it asks again, or null. */
    private static String problem(DialogPane pane) throws Exception {
        return Fx.call(() -> {
            List<Node> lines = ((Region) pane.getHeader()).getChildrenUnmodifiable();
            // With more than one child in the header, the first child is the problem label; a
            // single child means there is no problem line.
            return lines.size() > 1 ? ((Label) lines.get(0)).getText() : null;
        });
    }

    private static void answer(DialogPane pane, String key) throws Exception {
        Fx.run(() -> {
            ((PasswordField) pane.lookup(".password-field")).setText(key);
            ((javafx.scene.control.Button) pane.lookupButton(javafx.scene.control.ButtonType.OK)).fire();
        });
    }

    /** The video window shows Anna's green picture, the first speaker of video call 104. */
    private static void assertAnnasPicture() throws Exception {
        // Holds the found image outside the lambda for the colour check after the wait.
        Image[] picture = new Image[1];
        Fx.waitFor("a picture in the video window", 60_000, () -> {
            Optional<Node> view = Window.getWindows().stream()
                .filter(w -> w.getScene().getRoot() instanceof VideoPlayerScreen)
                .flatMap(w -> w.getScene().getRoot().lookupAll(".image-view").stream())
                .filter(v -> ((ImageView) v).getImage() != null).findFirst();
            picture[0] = view.map(v -> ((ImageView) v).getImage()).orElse(null);
            return picture[0] != null;
        });
        // Samples the pixel 5 px in from the left edge and 5 px up from the bottom.
        Color colour = picture[0].getPixelReader().getColor(5, (int) picture[0].getHeight() - 5);
        // Expects a hue of 0.34 × 360 = 122.4 degrees, accepted within 12 degrees.
        assertEquals(0.34 * 360, colour.getHue(), 12, "Anna's picture is green");
    }
}
