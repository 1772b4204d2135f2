package com.norvivex.recorder.gui;

import com.norvivex.recorder.Fx;
import com.norvivex.recorder.Globals;
import com.norvivex.recorder.StandInServers;
import com.norvivex.recorder.data.User;
import com.norvivex.recorder.gui.controllers.lists.cells.UserListCell;
import com.norvivex.recorder.gui.controllers.userdata.tabs.EncryptionProviderImpl;
import com.norvivex.recorder.gui.date.DatePicker;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.input.Clipboard;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.PickResult;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The login window connects to the stand-in, the main window shows its users
 * and states, a user's panel, the File menu; and each connect error path.
 */
class ConnectTest {

    private static WindowManager WINDOWS;
    private static Stage loginStage;

    @BeforeAll
    static void servers() throws Exception {
        Fx.start();
        StandInServers.start();
        WINDOWS = Globals.WINDOW_MANAGER;
    }

    @AfterEach
    void backToLogin() throws Exception {
        Fx.run(() -> {
            Stage main = WINDOWS.getMainStage();
            if (main != null && main.isShowing()) {
                WINDOWS.backToLoginView();
            }
        });
        Fx.waitFor("the login window", 10_000, () -> loginStage.isShowing());
        Fx.run(() -> loginStage.close());
    }

    /** Shows the login window on a servers file of these entries and connects to the first. */
    private static void connect(String... entries) throws Exception {
        StandInServers.writeServersFile(entries);
        Fx.run(() -> {
            // The stage is created on the first connect only; later connects call WINDOWS.start on
            // the same stage again.
            if (loginStage == null) {
                loginStage = new Stage();
            }
            WINDOWS.start(loginStage);
            ((ListView<?>) loginStage.getScene().lookup("#serverListView")).getSelectionModel().select(0);
            button(loginStage.getScene().getRoot(), Globals.getStringString("button_connect_server")).fire();
        });
    }

    private static Scene mainWindow() throws Exception {
        Fx.waitFor("the main window", 20_000, () -> WINDOWS.getMainStage() != null && WINDOWS.getMainStage().isShowing());
        return WINDOWS.getMainStage().getScene();
    }

    /** The user list, once the stand-in's four users (without "recorder") are in. */
    private static ListView<?> users(Scene main) throws Exception {
        ListView<?> users = (ListView<?>) main.lookup("#userListView");
        Fx.waitFor("the users", 10_000, () -> users.getItems().size() == 4);
        return users;
    }

    /**
     * Throws NoSuchElementException through orElseThrow when no button has this text.
     */
    private static Button button(Node parent, String text) {
        return (Button) parent.lookupAll(".button").stream()
            .filter(b -> text.equals(((Button) b).getText())).findFirst().orElseThrow();
    }

    private static String text(Scene scene, String id) {
        return ((Label) scene.lookup("#" + id)).getText();
    }

    /**
     * Fires a synthetic primary MOUSE_CLICKED with a click count of 1 at node, with picked as the
     * pick target, so handlers see the click land on that child. Unlike Fx.click, it moves no real
     * pointer and needs no screen position.
     */
    private static void click(Node node, Node picked) {
        Event.fireEvent(node, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
            false, false, false, false, true, false, false, true, false, true, new PickResult(picked, 0, 0)));
    }

    @Test
    void connectOpensTheMainWindow() throws Exception {
        connect(StandInServers.SERVER_ENTRY);
        Scene main = mainWindow();
        assertFalse(loginStage.isShowing());
        // 64738 is the port written in SERVER_ENTRY.
        assertEquals(Globals.SERVER.getPort(), 64738);
        // A successful connect leaves a gate token in the Bearer form.
        assertTrue(Globals.SERVER.getGateAuthToken().startsWith("Bearer "));
        assertNotNull(main.lookup("#userList"));
    }

    @Test
    void eachConnectErrorGivesItsDialogAndEnablesTheLoginViewAgain() throws Exception {
        String older = StandInServers.startVersion("5.3", 10000);
        String[][] cases = {
            {StandInServers.SERVER_ENTRY.replace("standin-key", "wrong-key"), "error_no_auth"},
            {StandInServers.SERVER_ENTRY.replace("64738", "12345"), "not_access_to_server"},
            {older, "server_version_invalid"},
            {StandInServers.SERVER_ENTRY.replace("}", ",\"recorder_port\":1}"), "unable_operation"},
        };
        for (String[] c : cases) {
            connect(c[0]);
            // The test waits for any dialog to show, then checks the first one.
            Fx.waitFor("the dialog of " + c[1], 20_000, () -> !Fx.dialogs().isEmpty());
            Fx.run(() -> {
                javafx.scene.control.DialogPane dialog = Fx.dialogs().get(0);
                assertTrue(dialog.getHeaderText().startsWith(Globals.getNotificationString(c[1])), dialog.getHeaderText());
                ((Button) dialog.lookupButton(dialog.getButtonTypes().get(0))).fire();
                assertFalse(loginStage.getScene().getRoot().isDisabled(), c[1]);
            });
            // No case may leave the main window showing.
            assertFalse(WINDOWS.getMainStage() != null && WINDOWS.getMainStage().isShowing(), c[1]);
        }
    }

    @Test
    void aServerVersionWithALargerNumberPartConnects() throws Exception {
        // Offset 20000 gives gate port 4000 + 20000 = 24000. Version "10.0" must be accepted,
        // which requires comparing by number: as text, "10" would sort before "5".
        connect(StandInServers.startVersion("10.0", 20000));
        mainWindow();
        // The gate port is held as a string.
        assertEquals("24000", Globals.SERVER.getGatePort());
    }

    @Test
    void userListShowsTheSortedUsersTheSearchAndTheServerStates() throws Exception {
        connect(StandInServers.SERVER_ENTRY);
        Scene main = mainWindow();
        ListView<?> users = users(main);
        // The test waits until the map-tool state reads on, so the other state labels have been
        // filled in before they are asserted.
        Fx.waitFor("the states", 10_000, () -> text(main, "maptoolValue").endsWith(Globals.getStringString("state_on")));
        Fx.run(() -> {
            assertEquals("[Anna, Boris, Carla, dispatcher]",
                users.getItems().stream().map(u -> ((User) u).getName()).collect(Collectors.toList()).toString());
            assertTrue(text(main, "serverNameLabel").endsWith("localhost"));
            assertTrue(text(main, "portLabel").endsWith("64738"));
            assertTrue(text(main, "callLabel").endsWith(Globals.getStringString("state_with_audio")));
            TextField search = (TextField) main.lookup("#searchField");
            // The search field filters the user list: "Bor" leaves one user.
            search.setText("Bor");
            assertEquals(1, users.getItems().size());
            // "4" appears in no user's name, so Carla must be matched through a field other than
            // her name.
            search.setText("4");
            assertEquals("Carla", ((User) users.getItems().get(0)).getName());
            // Clearing the field restores the full list.
            search.setText("");
        });
    }

    @Test
    void userPanelShowsTheUserCopiesThePositionAndAppliesTheRange() throws Exception {
        connect(StandInServers.SERVER_ENTRY);
        Scene main = mainWindow();
        ListView<?> users = users(main);
        Fx.run(() -> {
            users.getSelectionModel().select(0);
            Node anna = users.lookupAll(".list-cell").stream()
                .filter(c -> "Anna (2)".equals(((UserListCell) c).getText())).findFirst().orElseThrow();
            // The click is fired at the list with Anna's cell as the pick target.
            click(users, anna);
        });
        // The panel counts as loaded once the user label ends with Anna and the last-connection
        // label holds a time in hh:mm:ss form.
        Fx.waitFor("the panel of Anna", 10_000, () -> main.lookup("#userLabel") != null
            && text(main, "userLabel").endsWith("Anna") && text(main, "lastConnectionLabel").matches(".*\\d\\d:\\d\\d:\\d\\d.*"));
        Fx.run(() -> ((TabPane) main.lookup("#tabPane")).getSelectionModel().select(0));
        Fx.waitFor("the last position", 10_000, () -> text(main, "lastPosLabel").contains("°"));
        // The log is captured only from this point on, so only requests made after Apply are
        // searched.
        List<String> served = StandInServers.log();
        // One-element arrays hold values that the lambdas set, since a lambda cannot assign local
        // variables.
        Date[] start = new Date[2];
        DatePicker[] picker = new DatePicker[1];
        Fx.run(() -> {
            click(main.lookup("#copyLastPositionIcon"), main.lookup("#copyLastPositionIcon"));
            assertEquals(text(main, "lastPosLabel"), Clipboard.getSystemClipboard().getString());
            picker[0] = (DatePicker) main.lookup("#datePickerContainer").lookupAll("*").stream()
                .filter(n -> n instanceof DatePicker).findFirst().orElseThrow();
            start[0] = picker[0].getDateTime();
            // Moves the range start one hour back: now minus 3600000 ms.
            picker[0].setDateTime(new Date(System.currentTimeMillis() - 3_600_000));
            start[1] = picker[0].getDateTime();
            button(main.lookup("#datePickerContainer"), Globals.getStringString("apply")).fire();
        });
        // The start is formatted as ISO time with an offset, which is compared with the
        // URL-decoded request line of the positions query.
        String from = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").format(start[1]);
        try {
            Fx.waitFor("the positions from " + from, 10_000, () -> served.stream()
                .anyMatch(s -> s.startsWith("GET /api/positions") && URLDecoder.decode(s, StandardCharsets.UTF_8).contains(from)));
        } finally {
            // The pickers are shared by all panels: the next test finds the default range again.
            Fx.run(() -> picker[0].setDateTime(start[0]));
        }
    }

    @Test
    void fileMenuOpensTheTempFolderAndLogsOut() throws Exception {
        connect(StandInServers.SERVER_ENTRY);
        Scene main = mainWindow();
        List<String> served = StandInServers.log();
        EncryptionProviderImpl keys = (EncryptionProviderImpl) EncryptionProviderImpl.getInstance();
        Fx.run(() -> {
            // A session key is stored before logout so the test can check that logout clears it.
            keys.rememberSessionDecryptionKey("secret");
            List<MenuItem> file = ((MenuBar) main.getRoot().lookup(".menu-bar")).getMenus().get(0).getItems();
            file.stream().filter(i -> Globals.getStringString("menu_open_temp_folder").equals(i.getText())).findFirst().orElseThrow().fire();
        });
        // The JavaFX thread is still free while the desktop opens the folder.
        Fx.run(() -> ((MenuBar) main.getRoot().lookup(".menu-bar")).getMenus().get(0).getItems().stream()
            .filter(i -> Globals.getStringString("menu_file_logout").equals(i.getText())).findFirst().orElseThrow().fire());
        // Logout must show the login window again and hide the main one.
        Fx.waitFor("the login window", 10_000, () -> loginStage.isShowing() && !WINDOWS.getMainStage().isShowing());
        Fx.waitFor("the session ended", 10_000, () -> served.contains("DELETE /api/sessions -> 200 (0 B)"));
        assertTrue(keys.getSessionDecryptionKeys().isEmpty());
    }
}
