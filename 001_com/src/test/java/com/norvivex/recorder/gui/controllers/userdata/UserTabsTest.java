/*
 * Drives the main window's user panel with JavaFX events sent through Fx.run and Fx.call. Each
 * test opens a user by selecting and clicking them in the user list. It then selects a tab of the
 * panel and waits until that tab's table is enabled and holds the expected row count before
 * working on it. A filter is added in the tab's accordion by picking from its last two menu
 * buttons. Export swaps the owner's save dialog by reflection, so a click on the download label
 * writes to a file in the temp directory, which is read back. All tests share one connected main
 * window and one temp directory; afterwards every window is hidden and servers.json is deleted.
 */
package com.norvivex.recorder.gui.controllers.userdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvivex.recorder.Fx;
import com.norvivex.recorder.Globals;
import com.norvivex.recorder.StandInServers;
import com.norvivex.recorder.data.GroupCall;
import com.norvivex.recorder.data.Message;
import com.norvivex.recorder.data.User;
import com.norvivex.recorder.export.ExportController;
import com.norvivex.recorder.export.ExportManager;
import com.norvivex.recorder.gui.controllers.MainWindowController;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.Clipboard;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.text.Text;
import javafx.stage.Popup;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * The user tabs in the program's main window on the stand-in: a user from the user
 * list, the tab loading the date range, a filter row chosen in its accordion, CSV export through
 * the save dialog; the message popup, the PTT sessions window and the emergency call form.
 */
class UserTabsTest {

    /**
     * Main window controller returned by StandInServers.connect and shared by every test; the user
     * list and the current user panel are both read from it.
     */
    private static MainWindowController main;
    /**
     * Static, so JUnit makes one directory for the whole class; export files are named per tab
     * index, so the parameterized runs do not overwrite each other's CSV.
     */
    @TempDir
    static Path dir;

    /**
     * Runs once before any test, so every test works in the same connected window rather than
     * reconnecting.
     */
    @BeforeAll
    static void connect() throws Exception {
        main = StandInServers.connect();
    }

    @AfterAll
    static void close() throws Exception {
        // The window list is copied first because hiding a window removes it from
        // Window.getWindows(), which would otherwise change under the forEach.
        Fx.run(() -> new ArrayList<>(Window.getWindows()).forEach(Window::hide));
        // deleteIfExists does nothing when servers.json is absent, so this cleanup cannot fail on
        // a missing file.
        Files.deleteIfExists(Path.of("servers.json"));
    }

    /**
     * Each row gives the display name, the user to open, the tab index, the row count the tab must
     * reach first, the filter column, the condition key suffix looked up as filter_<condition>,
     * the value typed, and the text the exported data row must hold in quotes. For example, the
     * first row opens tab 0 at 3 rows, keeps rows whose Speed contains 8.5, and expects "30.60
     * km/h" in the CSV.
     */
    @ParameterizedTest(name = "{0} tab")
    @CsvSource({
        "GPS,             Anna,  0, 3, Speed,        contains,     8.5,        30.60 km/h",
        "Channels,        Anna,  1, 2, Channel name, is,           Dispatch,   Dispatch",
        "Tracking,        Boris, 2, 2, Id,           is_not,       201,        203",
        "Names,           Anna,  3, 2, Name,         not_contains, K.,         Anna",
        "Connections,     Boris, 4, 2, Disconnected, is,           -,          -",
        "Individual calls, Anna, 5, 2, Missed,       is,           1,          302",
        "Group calls,     Boris, 6, 3, Channel name, contains,     video,      video call #1",
        "Messages,        Boris, 7, 2, File name,    is,           report.txt, report.txt",
        "Emergency calls, Carla, 8, 2, Channel name, is,           Patrol,     Patrol",
    })
    void tabLoadsFiltersAndExports(String tabName, String user, int tab, int rows, String column, String condition,
                                   String value, String exported) throws Exception {
        // Filtering only starts once the tab shows its full row count, so the filter acts on
        // loaded data rather than on a table still filling.
        Parent content = tab(openUser(user), tab, rows);
        // The condition is passed as its localized menu text because choose matches menu items by
        // their shown text.
        filter(content, column, Globals.getStringString("filter_" + condition), value);
        // Every parameter row is chosen so that its filter narrows the table to exactly one item.
        assertEquals(1, table(content).getItems().size());

        List<String> lines = export(content, dir.resolve("tab" + tab + ".csv"));
        // Two lines means a first line plus the single filtered row, so the export writes the
        // filtered items and not every loaded row; the list is printed on failure.
        assertEquals(2, lines.size(), lines.toString());
        assertTrue(lines.get(1).contains("\"" + exported + "\""), lines.toString());
    }

    @Test
    void filtersCombineAndDeleteAllShowsEveryRow() throws Exception {
        // Speed not containing 8.5 leaves 2 of the 3 rows; adding Course is 90.0 narrows them to
        // 1, so the two filter rows combine.
        Parent content = tab(openUser("Anna"), 0, 3);
        filter(content, "Speed", Globals.getStringString("filter_not_contains"), "8.5");
        assertEquals(2, table(content).getItems().size());
        filter(content, "Course", Globals.getStringString("filter_is"), "90.0");
        assertEquals(1, table(content).getItems().size());
        Fx.run(() -> {
            // the rows' own delete buttons carry the same id; "delete all" comes after them
            List<Node> deletes = new ArrayList<>(content.lookupAll("#deleteAllFilterButton"));
            ((Button) deletes.get(deletes.size() - 1)).fire();
            ((Button) content.lookup("#acceptButton")).fire();
        });
        // After deleting every filter row and accepting, the table is back to all 3 rows.
        assertEquals(3, table(content).getItems().size());
    }

    @Test
    void messagePopupCopiesAndSavesTheAttachment() throws Exception {
        // Tab 7 of the second user must show 2 messages; message 402 is then found among the
        // rendered rows by its id.
        TableView<?> table = table(tab(openUser("Boris"), 7, 2));
        doubleClick(table, 402);
        // The wait only proves that some showing Popup exists; the next call fetches the first
        // such popup.
        Fx.waitFor("the popup", 10_000, () -> Window.getWindows().stream().anyMatch(w -> w instanceof Popup && w.isShowing()));
        Window shown = Fx.call(() -> Window.getWindows().stream().filter(w -> w instanceof Popup && w.isShowing()).findFirst().orElseThrow());
        // the text wraps to the popup's width, which its style sheet fixes (it grew without end)
        assertEquals(400, shown.getWidth(), 20);
        Parent popup = shown.getScene().getRoot();
        // The popup's first Text node holds the localized filename label, then a colon and the
        // attachment name.
        assertEquals(Globals.getStringString("filename") + ": report.txt", Fx.call(() -> ((Text) popup.lookup("Text")).getText()));

        // Buttons share the id #messageActionButton and are taken in lookup order; the clipboard
        // check below shows that the first one copies the text.
        List<Node> buttons = new ArrayList<>(Fx.call(() -> popup.lookupAll("#messageActionButton")));
        Fx.run(() -> buttons.get(0).fireEvent(click(1)));
        assertEquals(Globals.getStringString("filename") + ": report.txt", Fx.call(() -> Clipboard.getSystemClipboard().getString()));

        // the download button's native save dialog takes no keys from a test: its answer goes to the
        // download manager as the popup hands it on
        Path file = dir.resolve("report.txt");
        // The row's own item is used, so the download is given the same Message that the table
        // shows for id 402.
        Message message = Fx.call(() -> (Message) row(table, 402).getItem());
        Fx.run(() -> Globals.DOWNLOAD_ATTACHMENT_MANAGER.download(file.toFile(), message));
        // Both conditions are needed: a file that already exists but is still empty does not pass.
        Fx.waitFor("the attachment", 10_000, () -> Files.exists(file) && file.toFile().length() > 0);
        assertEquals("Stand-in attachment of message 402.\n", Files.readString(file));
    }

    @Test
    void pttSessionsWindowListsAndExports() throws Exception {
        // Tab 6 must show 3 group calls before call 102's row is used.
        TableView<?> table = table(tab(openUser("Boris"), 6, 3));
        Fx.run(() -> {
            // The first entry of the row's context menu must read PTT Sessions; firing it opens a
            // window that is later found by its title prefix.
            MenuItem sessions = row(table, 102).getContextMenu().getItems().get(0);
            assertEquals("PTT Sessions", sessions.getText());
            sessions.fire();
        });
        Fx.waitFor("the PTT sessions window", 10_000, () -> stage("PTT Sessions") != null);
        Stage window = Fx.call(() -> stage("PTT Sessions"));
        assertEquals(2, table(window.getScene().getRoot()).getItems().size());

        // Here export is given the Stage itself, so exportManager is read from the sessions
        // window's own class and the download label is searched from its scene root.
        List<String> lines = export(window, dir.resolve("ptt.csv"));
        // Three lines: a first line plus one per session, matching the 2 rows counted above.
        assertEquals(3, lines.size(), lines.toString());
        assertTrue(lines.get(1).endsWith("\"3\",\"Boris\",\"Unit 3\""), lines.toString());
        Fx.run(window::hide);
    }

    @Test
    void emergencyCallFormShowsItsCallsAndMessages() throws Exception {
        // Tab 8 of the third user must show 2 emergency calls; call 501 is then opened with a
        // double-click.
        TableView<?> table = table(tab(openUser("Carla"), 8, 2));
        doubleClick(table, 501);
        // The expected title comes from the localized format filled with 1; stage matches by
        // prefix, so text after the id still matches.
        String title = String.format(Globals.getStringString("emergency_call_with_id"), 1);
        Fx.waitFor("the emergency call form", 10_000, () -> stage(title) != null);
        TabPane form = Fx.call(() -> (TabPane) stage(title).getScene().getRoot().lookup(".tab-pane"));
        // The wait is on the ids rather than on the window alone: the calls tab must hold exactly
        // group call 103.
        Fx.waitFor("its calls", 10_000, () -> ids(table((Parent) form.getTabs().get(0).getContent())).equals(List.of(103)));
        Fx.run(() -> form.getSelectionModel().select(1));
        // After the second tab is selected, its table must hold exactly message 403.
        Fx.waitFor("its messages", 10_000, () -> ids(table((Parent) form.getTabs().get(1).getContent())).equals(List.of(403)));
        Fx.run(() -> stage(title).hide());
    }

    /** Clicks the user in the user list, as the program's user does; returns the new user panel. */
    private static UserPanelController openUser(String name) throws Exception {
        Fx.run(() -> {
            @SuppressWarnings("unchecked")
            ListView<User> users = (ListView<User>) main.getUserListController().lookup("#userListView");
            // Picks the first user whose name matches exactly; if no listed user has that name,
            // orElseThrow fails the test.
            users.getSelectionModel().select(users.getItems().stream().filter(u -> u.getName().equals(name)).findFirst().orElseThrow());
            // The click comes after the selection, so the list's click handling sees the chosen
            // user already selected.
            users.fireEvent(click(1));
        });
        // Checks the user's name, not just a non-null panel, so the panel left open by an earlier
        // test is not taken by mistake.
        Fx.waitFor("the panel of " + name, 10_000, () -> main.getUserPanelController() != null
            && main.getUserPanelController().getUser() != null && main.getUserPanelController().getUser().getName().equals(name));
        return main.getUserPanelController();
    }

    /** Selects the panel's tab by its place and waits until its table shows the rows. */
    private static Parent tab(UserPanelController panel, int index, int rows) throws Exception {
        TabPane tabs = Fx.call(() -> (TabPane) panel.lookup("#tabPane"));
        Fx.run(() -> tabs.getSelectionModel().select(index));
        Parent content = Fx.call(() -> (Parent) tabs.getTabs().get(index).getContent());
        // Keeps polling for up to 15 s while the table is disabled or its item count differs from
        // rows.
        Fx.waitFor("the rows of tab " + index, 15_000, () -> !table(content).isDisabled() && table(content).getItems().size() == rows);
        return content;
    }

    /** Adds a filter row in the tab's accordion, chooses column, condition and value, and accepts. */
    private static void filter(Parent content, String column, String condition, String value) throws Exception {
        // The add button is awaited first because the accordion's filter view may not exist yet
        // when the tab content does.
        Fx.waitFor("the filter view", 10_000, () -> content.lookup("#addFilterButton") != null);
        Fx.run(() -> {
            ((Button) content.lookup("#addFilterButton")).fire();
            // The newly added filter row owns the last menus and the last text field in lookup
            // order, so earlier filter rows are left untouched.
            List<Node> menus = new ArrayList<>(content.lookupAll(".menu-button"));
            List<Node> values = new ArrayList<>(content.lookupAll(".accordion .text-field"));
            // Of the menu buttons, the second to last is the column and the last is the condition.
            choose((MenuButton) menus.get(menus.size() - 2), column);
            choose((MenuButton) menus.get(menus.size() - 1), condition);
            ((TextField) values.get(values.size() - 1)).setText(value);
            ((Button) content.lookup("#acceptButton")).fire();
        });
    }

    private static void choose(MenuButton menu, String text) {
        // Fires the first item whose text equals the given text exactly; with no match,
        // orElseThrow throws and the test fails.
        menu.getItems().stream().filter(item -> item.getText().equals(text)).findFirst().orElseThrow().fire();
    }

    /**
     * Clicks the export of the tab or window, its save dialog answered with the file: the native
     * dialog takes no keys from a test, so the owner's ExportManager gets a dialog that answers.
     */
    private static List<String> export(Object owner, Path file) throws Exception {
        // getDeclaredField looks only at the owner's own class, not its superclasses, so the owner
        // must declare exportManager itself.
        Field managerField = owner.getClass().getDeclaredField("exportManager");
        managerField.setAccessible(true);
        Field dialogField = ExportManager.class.getDeclaredField("exportController");
        dialogField.setAccessible(true);
        // Replaces the manager's exportController with one that returns the target file without
        // showing any dialog.
        dialogField.set(managerField.get(owner), new ExportController() {
            @Override
            public File showSaveDialog(Window window) {
                return file.toFile();
            }
        });
        // A Stage is searched from its scene root; any other owner must itself be the node tree
        // that holds the download label.
        Parent root = owner instanceof Stage stage ? stage.getScene().getRoot() : (Parent) owner;
        Fx.run(() -> root.lookup(".downloadLabel").fireEvent(click(1)));
        // The file is read as soon as the click's Fx.run returns, so the export must have written
        // it by then.
        return Files.readAllLines(file);
    }

    private static void doubleClick(TableView<?> table, int id) throws Exception {
        // Sends a click count of 2 to the row found by id.
        Fx.run(() -> row(table, id).fireEvent(click(2)));
    }

    private static TableRow<?> row(TableView<?> table, int id) {
        // Skips rows whose item is null, as empty filler rows carry none. Only rendered rows are
        // searched, and an id with no rendered row throws.
        return (TableRow<?>) table.lookupAll(".table-row-cell").stream()
            .filter(row -> ((TableRow<?>) row).getItem() != null && id(((TableRow<?>) row).getItem()) == id)
            .findFirst().orElseThrow();
    }

    private static List<Integer> ids(TableView<?> table) {
        return table.getItems().stream().map(UserTabsTest::id).toList();
    }

    private static int id(Object item) {
        // Maps a GroupCall, a Message or an EmergencyCall to its id; an item of any other type
        // fails with ClassCastException.
        return item instanceof GroupCall call ? call.getId() : item instanceof Message message ? message.getId()
            : ((com.norvivex.recorder.data.EmergencyCall) item).getId();
    }

    private static TableView<?> table(Parent parent) {
        return (TableView<?>) parent.lookup("#tableView");
    }

    private static Stage stage(String titleStart) {
        // Returns the first showing Stage whose title starts with the prefix, or null; the wait
        // loops treat null as "not shown yet".
        return (Stage) Window.getWindows().stream()
            .filter(w -> w instanceof Stage s && s.isShowing() && s.getTitle() != null && s.getTitle().startsWith(titleStart))
            .findFirst().orElse(null);
    }

    private static MouseEvent click(int count) {
        // A primary-button click at 0,0 with the given click count, the primary button marked down
        // and the event marked synthesized.
        return new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, count,
            false, false, false, false, true, false, false, true, false, false, null);
    }
}
