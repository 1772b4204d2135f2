/*
 * Walks the record window through each step against the servers StandInServers starts, and a
 * double click on the first login entry opens the record list. The test then checks the default
 * range, a type filter, and starting and stopping decoding from the row menu. It then checks
 * playing by double click, a failed and a successful fetch through RecordServiceImp with a WAV
 * written by RecordUtils, and the Back button. Last, a second entry whose load fails leads back to
 * login. The helpers build synthetic clicks and find records and rows in the table by id; every
 * window is hidden and Globals.SERVER put back at the end.
 */
package com.norvivex.recorder.kenwood_server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvivex.recorder.Fx;
import com.norvivex.recorder.Globals;
import com.norvivex.recorder.StandInServers;
import com.norvivex.recorder.data.Server;
import com.norvivex.recorder.gui.filters.Filter;
import com.norvivex.recorder.kenwood_server.controller.RecordListController;
import com.norvivex.recorder.kenwood_server.model.Record;
import com.norvivex.recorder.kenwood_server.model.RecordStatus;
import com.norvivex.recorder.kenwood_server.network.RecordConnectionManagerImpl;
import com.norvivex.recorder.kenwood_server.service.RecordServiceImp;
import com.norvivex.recorder.kenwood_server.util.RecordUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.Test;

/**
 * The Kenwood record window, opened from the login window on the stand-in's Kenwood server.
 */
class KenwoodRecordWindowTest {

    /** A Kenwood entry where nothing listens, so loading its records fails. */
    private static final String UNREACHABLE_ENTRY = "{\"host\":\"localhost\",\"port\":8444,\"key\":\"kenwood-key\",\"is_kenwood\":true}";

    @Test
    @SuppressWarnings("unchecked")
    void recordsOfTheLastHourFilteredDecodedPlayedSavedThenBackAndALoadFailure() throws Exception {
        Fx.start();
        StandInServers.start();
        // Login entry 0 is the reachable server and entry 1 the one on port 8444; connect picks
        // them by these indices.
        StandInServers.writeServersFile(StandInServers.KENWOOD_ENTRY, UNREACHABLE_ENTRY);
        // Saved so the finally block can put it back for later tests.
        Server serverBefore = Globals.SERVER;
        Stage stage = Fx.call(() -> {
            Stage login = new Stage();
            Globals.WINDOW_MANAGER.start(login);
            return login;
        });
        try {
            Parent loginView = connect(stage, 0);
            RecordListController controller = Globals.WINDOW_MANAGER.getRecordListController();
            // The table is looked up by id in the controller's view, hence the unchecked cast.
            TableView<Record> table = Fx.call(() -> (TableView<Record>) controller.getView().lookup("#tableView"));
            // the stand-in's records 3 (converted) and 4 (raw) lie in the default range, the last hour; 1 does not
            Fx.waitFor("the records of the last hour", 20_000, () -> ids(table).containsAll(List.of(3, 4)));
            assertFalse(Fx.call(() -> ids(table)).contains(1));

            Filter groupCalls = Fx.call(() -> new Filter().create(List.of(new MenuItem("Type"))));
            Fx.run(() -> {
                groupCalls.getMenuButtonParameter().setText(Globals.getStringString("filter_is"));
                groupCalls.getTextFieldValue().setText("group");
                controller.applyFilter(List.of(groupCalls));
            });
            // Type is group leaves only record 4, so 4 is the group call and 3 is not.
            assertEquals(List.of(4), Fx.call(() -> ids(table)));
            // Clearing the filters brings record 3 back for the play step below.
            Fx.run(() -> controller.applyFilter(List.of()));

            // decoding from the row menu: only the action that fits the status is offered, and the
            // status follows what the server accepted (a reload shows the server's own status)
            List<MenuItem> menu = rowMenu(table, 4);
            // Item 0 starts decoding and item 1 stops it; for the raw record only start is
            // enabled.
            assertFalse(menu.get(0).isDisable());
            assertTrue(menu.get(1).isDisable());
            Fx.run(() -> menu.get(0).fire());
            Fx.waitFor("converting", 10_000, () -> record(table, 4).getStatus() == RecordStatus.CONVERTING);
            Record beforeReload = Fx.call(() -> record(table, 4));
            Fx.run(controller::applyTimeRange);
            // Waiting for a Record object other than beforeReload makes sure the status read comes
            // from the reloaded list, that is, from the server.
            Fx.waitFor("converting on the server", 10_000, () -> record(table, 4) != beforeReload
                    && record(table, 4) != null && record(table, 4).getStatus() == RecordStatus.CONVERTING);
            List<MenuItem> converting = rowMenu(table, 4);
            assertTrue(converting.get(0).isDisable());
            // Once converting, start is disabled, and stop, fired here, returns the record to RAW.
            Fx.run(() -> converting.get(1).fire());
            Fx.waitFor("raw", 10_000, () -> record(table, 4).getStatus() == RecordStatus.RAW);

            // a double click plays the converted record; the progress follows the play time to the end
            Fx.run(() -> row(table, 3).fireEvent(click(MouseButton.PRIMARY, 2)));
            ProgressBar progress = Fx.call(() -> (ProgressBar) controller.getView().lookup("#progress"));
            // A value strictly between 0.2 and 0.8 shows the progress moved inside the record; at
            // the end the play button is enabled again and progress is back at 0.
            Fx.waitFor("progress inside the record", 10_000, () -> progress.getProgress() > 0.2 && progress.getProgress() < 0.8);
            Button play = Fx.call(() -> (Button) controller.getView().lookup("#play"));
            Fx.waitFor("the end of the record", 10_000, () -> !play.isDisable() && progress.getProgress() == 0.0);

            // a fetch from a server that does not answer fails, and the record is fetched anew next time
            Record converted = Fx.call(() -> record(table, 3));
            Server unreachable = new Server();
            unreachable.setHost("localhost");
            unreachable.setPort(8444);
            CompletableFuture<Exception> failed = new CompletableFuture<>();
            // A fresh RecordServiceImp for the unreachable host; its consumer must get a non-null
            // error within 20 s.
            Fx.run(() -> new RecordServiceImp(unreachable, new RecordConnectionManagerImpl(unreachable)).get(converted.getId(),
                    RecordUtils.getFileName(converted), (file, error) -> failed.complete(error), true));
            assertNotNull(failed.get(20, TimeUnit.SECONDS));

            // the WAV download: the record's PCM through the record service, written by RecordUtils
            CompletableFuture<File> pcm = new CompletableFuture<>();
            // The same fetch against Globals.SERVER; the future holds the file, or null when an
            // error came back.
            Fx.run(() -> new RecordServiceImp(Globals.SERVER, new RecordConnectionManagerImpl(Globals.SERVER)).get(converted.getId(),
                    RecordUtils.getFileName(converted), (file, error) -> pcm.complete(error == null ? file : null), true));
            File source = pcm.get(20, TimeUnit.SECONDS);
            Path wav = Files.createTempFile("kenwood", ".wav");
            try {
                RecordUtils.opusToWave(source, wav.toFile());
                try (AudioInputStream audio = AudioSystem.getAudioInputStream(wav.toFile())) {
                    AudioFormat format = audio.getFormat();
                    assertEquals(48000f, format.getSampleRate());
                    assertEquals(1, format.getChannels());
                    // Frames × 1000 / 48000 gives milliseconds, e.g. 96000 frames are 2000 ms,
                    // which must lie within 60 ms of the record's duration.
                    assertEquals(converted.getDuration(), audio.getFrameLength() * 1000 / 48000, 60);
                }
            } finally {
                // Both temp files are deleted whether or not the checks pass.
                Files.deleteIfExists(source.toPath());
                Files.deleteIfExists(wav);
            }

            Fx.run(() -> ((Button) controller.getView().lookup("#infoBox .button")).fire());
            // The root is compared by identity, so any new root counts as the login window
            // returning.
            Fx.waitFor("the login window after Back", 10_000, () -> stage.getScene().getRoot() != loginView);

            Parent secondLogin = connect(stage, 1);
            // Entry 1 cannot be loaded, so the window goes back to login by itself; the record
            // controller is then a new one, and the main stage is not showing.
            Fx.waitFor("the login window after the failed load", 20_000, () -> stage.getScene().getRoot() != secondLogin);
            assertNotSame(controller, Globals.WINDOW_MANAGER.getRecordListController());
            assertFalse(Fx.call(() -> Globals.WINDOW_MANAGER.getMainStage().isShowing()));
        } finally {
            Fx.run(() -> new ArrayList<>(Window.getWindows()).forEach(Window::hide));
            Globals.SERVER = serverBefore;
        }
    }

    /** Chooses the server at the index in the login window by a double click; returns that login view. */
    private static Parent connect(Stage stage, int index) throws Exception {
        // The login view is taken before the double click, so callers can wait for the root to
        // change away from it.
        return Fx.call(() -> {
            Parent login = stage.getScene().getRoot();
            ListView<?> servers = (ListView<?>) login.lookup("#serverListView");
            servers.getSelectionModel().select(index);
            servers.fireEvent(click(MouseButton.PRIMARY, 2));
            return login;
        });
    }

    /** Opens the row menu on the record (selected, then a right click) and returns its items. */
    private static List<MenuItem> rowMenu(TableView<Record> table, int id) throws Exception {
        return Fx.call(() -> {
            // The record is selected first so the right click acts on it; the first showing
            // ContextMenu window supplies the items, and if none shows, orElseThrow fails the
            // test.
            table.getSelectionModel().select(record(table, id));
            table.fireEvent(click(MouseButton.SECONDARY, 1));
            return Window.getWindows().stream().filter(w -> w instanceof ContextMenu && w.isShowing())
                    .findFirst().map(w -> ((ContextMenu) w).getItems()).orElseThrow();
        });
    }

    private static MouseEvent click(MouseButton button, int count) {
        // After the count come shift, control, alt and meta, all up. The primary button is down
        // only for a primary click and the secondary only for a secondary one. The event is not
        // synthesized and not a popup trigger, it is still since press, and it has no pick result.
        return new MouseEvent(MouseEvent.MOUSE_CLICKED, 5, 5, 5, 5, button, count,
                false, false, false, false, button == MouseButton.PRIMARY, false, button == MouseButton.SECONDARY,
                false, false, true, null);
    }

    private static List<Integer> ids(TableView<Record> table) {
        return table.getItems().stream().map(Record::getId).collect(Collectors.toList());
    }

    private static Record record(TableView<Record> table, int id) {
        // Returns null while no record with the id is in the table, which the waits above poll
        // through.
        return table.getItems().stream().filter(r -> r.getId() == id).findFirst().orElse(null);
    }

    private static Node row(TableView<Record> table, int id) {
        // Rows are matched by identity with the current Record, so after a reload only the row
        // showing the new object is found; a row not yet rendered throws.
        return table.lookupAll(".table-row-cell").stream()
                .filter(n -> ((TableRow<?>) n).getItem() == record(table, id)).findFirst().orElseThrow();
    }
}
