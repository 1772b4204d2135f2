/*
 * Drives the login window on the JavaFX thread through Fx. It checks the saved server list, the
 * add and edit form, removal and the settings form against what ends up in servers.json and
 * Settings.json. Class setup starts the toolkit and keeps the settings file text, the language and
 * the TLS exception flag, and class teardown puts all three back. Before each test a fixed
 * three-entry servers.json is written and a new Stage is handed to the window manager, whose scene
 * root must be a LoginView. After each test the login, server form and settings windows are hidden
 * and servers.json is deleted.
 */
package com.norvivex.recorder.gui;

import com.gluonhq.impl.maps.ImageRetriever;
import com.norvivex.recorder.Fx;
import com.norvivex.recorder.Globals;
import com.norvivex.recorder.data.Server;
import com.norvivex.recorder.gui.ServerForm.ServerFormView;
import com.norvivex.recorder.gui.settings.SettingsFormView;
import com.norvivex.recorder.models.ServerListModel;
import com.norvivex.recorder.security.tls.TlsPolicy;
import com.norvivex.recorder.settings.LanguageSettings;
import com.norvivex.recorder.settings.SettingsManager;
import com.norvivex.recorder.settings.TlsExceptionsSettings;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The login window with the saved servers; add, edit and remove a server through the
 * form; settings with the language. Driven in the real windows with the pointer.
 */
class LoginWindowTest {

    /**
     * Relative path, resolved against the working directory; each test writes it before the window
     * opens, so the rows shown come from this content.
     */
    private static final Path SERVERS = Path.of("servers.json");
    /**
     * Its text before the run is kept in settingsBefore, so class teardown can either restore it
     * or delete it.
     */
    private static final Path SETTINGS = Path.of("Settings.json");
    /**
     * Null means no settings file existed when the class started, so teardown deletes whatever was
     * written.
     */
    private static String settingsBefore;
    private static String languageBefore;
    /**
     * The settings test flips the TLS exceptions box and compares the new state and the saved
     * value against this starting value.
     */
    private static boolean tlsBefore;

    /**
     * Both are recreated for every test by openLoginWindow; login is the scene root that the
     * window manager put on the stage.
     */
    private Stage stage;
    private LoginView login;

    @BeforeAll
    static void keepSettings() throws Exception {
        // Fx.start comes first so that the later Fx.run and Fx.call calls have a running toolkit.
        Fx.start();
        settingsBefore = Files.exists(SETTINGS) ? Files.readString(SETTINGS) : null;
        languageBefore = Globals.SETTINGS_MANAGER.getSettings(LanguageSettings.class).getValue();
        tlsBefore = TlsPolicy.allowUserExceptions();
    }

    @AfterAll
    static void restoreSettings() throws Exception {
        // The language and the TLS policy are restored on the FX thread, and initLanguage
        // reapplies the locale that the settings test switched to German.
        Fx.run(() -> {
            Globals.SETTINGS_MANAGER.getSettings(LanguageSettings.class).setValue(languageBefore);
            Globals.initLanguage();
            TlsPolicy.setAllowUserExceptions(tlsBefore);
        });
        // The file is written after the in-memory values, so its text ends up as it was before the
        // class, whatever the calls above saved.
        if (settingsBefore == null) {
            Files.deleteIfExists(SETTINGS);
        } else {
            Files.writeString(SETTINGS, settingsBefore);
        }
    }

    @BeforeEach
    void openLoginWindow() throws Exception {
        // The three entries cover the parsing cases: a full entry with TLS version and tile
        // source, one with is_kenwood set and no TLS version, and one with only the is_tls_54 flag
        // and no tile source.
        Files.writeString(SERVERS, "{\"servers\":["
            + "{\"host\":\"recorder.example\",\"port\":64738,\"key\":\"k1\",\"tls_version\":\"5.6+\",\"tile_source\":\"local\"},"
            + "{\"host\":\"kenwood.example\",\"port\":8443,\"key\":\"k2\",\"is_kenwood\":true},"
            + "{\"host\":\"old.example\",\"port\":4443,\"key\":\"k3\",\"is_tls_54\":true}]}");
        // The Stage must be built and started on the FX thread; the cast fails if the window
        // manager's first root is not a LoginView.
        login = Fx.call(() -> {
            stage = new Stage();
            Globals.WINDOW_MANAGER.start(stage);
            return (LoginView) stage.getScene().getRoot();
        });
    }

    @AfterEach
    void closeWindows() throws Exception {
        // The window list is copied first because a hidden window leaves Window.getWindows()
        // during iteration; only the three view types this class opens are hidden.
        Fx.run(() -> new ArrayList<>(Window.getWindows()).forEach(window -> {
            Parent root = window.getScene().getRoot();
            if (root instanceof LoginView || root instanceof ServerFormView || root instanceof SettingsFormView) {
                window.hide();
            }
        }));
        // Deleting the file keeps one test's add or remove from leaking into the next.
        Files.deleteIfExists(SERVERS);
    }

    @Test
    void startShowsTheSavedServers() throws Exception {
        // With nothing selected yet, Connect, Edit and Remove must all start disabled.
        assertEquals("T.Recorder", Fx.call(stage::getTitle));
        assertFalse(Fx.call(() -> stage.getIcons().isEmpty()));
        assertRows("recorder.example:64738", "kenwood.example:8443", "old.example:4443");
        assertTrue(Fx.call(() -> button(login, "Connect").isDisabled() && button(login, "Edit").isDisabled()
            && button(login, "Remove").isDisabled()));
        assertTrue(Fx.call(() -> login.lookupAll(".label").stream().anyMatch(l -> "0.8.44".equals(((Label) l).getText()))));

        // The list items are the Server objects parsed from the file. The first JSON entry has no
        // recorder or gate port, so these assertions fix the values the parser fills in.
        List<Server> servers = Fx.call(() -> list().getItems());
        assertEquals("k1", servers.get(0).getKey());
        assertEquals(8082, servers.get(0).getRecorderPort());
        assertEquals("4000", servers.get(0).getGatePort());
        // A Kenwood server is reached on its own port; an old entry's TLS flag and missing tile
        // source fall back.
        assertEquals(8443, servers.get(1).getRecorderPort());
        // For the second entry both the recorder port and the gate port take its own port 8443,
        // and with no tls_version it gets 5.5.
        assertEquals("8443", servers.get(1).getGatePort());
        assertEquals("5.5", servers.get(1).getTlsVersion());
        assertEquals("5.4", servers.get(2).getTlsVersion());
        // The third entry has no tile_source, so it gets admissibleTileSources[1].
        assertEquals(ImageRetriever.admissibleTileSources[1], servers.get(2).getTileSource());
    }

    @Test
    void addWritesTheServersFile() throws Exception {
        // The tile-source combo box must offer exactly ImageRetriever.admissibleTileSources, in
        // the same order.
        ServerFormView form = openForm("Add");
        assertEquals(List.of(ImageRetriever.admissibleTileSources), Fx.call(() -> form.getTileSourcesComboBox().getItems()));
        // Fields are filled through the form's setters on the FX thread, not typed.
        Fx.run(() -> {
            form.setTextFieldRecorderServer("new.example");
            form.setTextFieldRecorderPort("64739");
            form.setKeyTextFieldServer("k4");
            form.setComboBoxTLSVersion("5.4");
            form.setSelectedTileSource("osm");
        });
        Fx.click(form.getSaveButton());
        // The window may already be detached, a null window, or just hidden; both count as closed.
        Fx.waitFor("the form to close", 5000, () -> form.getScene().getWindow() == null || !form.getScene().getWindow().isShowing());

        // The new server is appended as the fourth row, shown as host:port like the others.
        assertRows("recorder.example:64738", "kenwood.example:8443", "old.example:4443", "new.example:64739");
        // A new ServerListModel rereads servers.json, so these checks test the file on disk rather
        // than the live list.
        Server added = new ServerListModel().getServerList().get(3);
        assertEquals("new.example", added.getHost());
        assertEquals(64739, added.getPort());
        assertEquals("k4", added.getKey());
        assertEquals("5.4", added.getTlsVersion());
        assertEquals("osm", added.getTileSource());
        assertFalse(added.isKenwood());
    }

    @Test
    void theFormRefusesEachBadFieldAndADuplicate() throws Exception {
        ServerFormView form = openForm("Add");
        // Each call varies one field while the others stay valid, so each message points to one
        // rule: host localhost, ports 123 and 70000, an empty key.
        assertEquals("T.Recorder server error", save(form, "localhost", "64739", "k"));
        assertEquals("port error", save(form, "new.example", "123", "k"));
        assertEquals("port error", save(form, "new.example", "70000", "k"));
        assertEquals("key error", save(form, "new.example", "64739", ""));
        // The file text is captured before the duplicate attempt so the next assertion proves that
        // a refused duplicate writes nothing.
        String file = Files.readString(SERVERS);
        // recorder.example with port 64738 is the same as the first saved entry.
        assertEquals("server exist", save(form, "recorder.example", "64738", "k"));
        assertEquals(file, Files.readString(SERVERS));

        // A Kenwood server has no tile source.
        Fx.click(form.getIsKenwoodCheckBox());
        // The wait checks the combo box's parent container, which is what hides.
        Fx.waitFor("the tile source to hide", 5000, () -> !form.getTileSourcesComboBox().getParent().isVisible());
    }

    @Test
    void editRewritesTheServersFile() throws Exception {
        // Selecting the row first enables Edit and opens the form filled from that server.
        Fx.click(cell("recorder.example:64738"));
        ServerFormView form = openForm("Edit");
        // The prefilled values match the first JSON entry field by field, including TLS version
        // and tile source.
        assertEquals(List.of("recorder.example", "64738", "k1", "5.6+", "local"), Fx.call(() -> List.of(
            form.getTextFieldRecorderServer().getText(), form.getTextFieldRecorderPort().getText(),
            form.getKeyTextFieldServer().getText(), form.getTLSVersion(),
            (String) form.getTileSourcesComboBox().getValue())));
        Fx.run(() -> form.setTextFieldRecorderPort("64740"));
        Fx.click(form.getSaveButton());
        Fx.waitFor("the form to close", 5000, () -> !form.getScene().getWindow().isShowing());

        // Only the port changed, so the row keeps its first position and shows the new port.
        assertRows("recorder.example:64740", "kenwood.example:8443", "old.example:4443");
        assertEquals(64740, new ServerListModel().getServerList().get(0).getPort());
    }

    @Test
    void removeRewritesTheServersFile() throws Exception {
        Fx.click(cell("kenwood.example:8443"));
        // Remove acts on the selection at once; no confirmation window is awaited.
        Fx.click(Fx.call(() -> button(login, "Remove")));
        assertRows("recorder.example:64738", "old.example:4443");

        // The reread file keeps the two remaining entries in their original order.
        List<Server> saved = new ServerListModel().getServerList();
        assertEquals(List.of("recorder.example", "old.example"), List.of(saved.get(0).getHost(), saved.get(1).getHost()));
    }

    @Test
    void settingsSaveTheLanguageAndReloadTheView() throws Exception {
        // The settings window opens from the login view; its language combo box is found as a
        // descendant of #comboBoxLanguage.
        Fx.click(Fx.call(() -> button(login, "Settings")));
        SettingsFormView form = window(SettingsFormView.class);
        ComboBox<String> languages = Fx.call(() -> (ComboBox<String>) form.lookup("#comboBoxLanguage .combo-box"));
        CheckBox tls = Fx.call(() -> (CheckBox) form.lookup("#checkBoxTlsExceptions"));
        // The choices are the keys of LanguageSettings.LOCALE_MAP in that map's iteration order.
        assertEquals(List.copyOf(LanguageSettings.LOCALE_MAP.keySet()), Fx.call(languages::getItems));
        Fx.run(() -> languages.setValue("German"));
        // The box is clicked rather than set, so its handler runs; the wait confirms it ended
        // opposite to tlsBefore.
        Fx.click(tls);
        Fx.waitFor("the box to change", 5000, () -> tls.isSelected() != tlsBefore);
        Fx.click(form.getSaveButton());
        // Saving rebuilds the login view, so the stage's root changes identity and the login field
        // no longer points at what is shown.
        Fx.waitFor("a new login view", 5000, () -> stage.getScene().getRoot() != login);

        assertEquals(Locale.GERMAN, Globals.getLocale());
        // A new SettingsManager on the same file proves both values reached disk, the TLS flag
        // stored as the text of the boolean.
        SettingsManager reread = new SettingsManager(SETTINGS);
        assertEquals("German", reread.getSettings(LanguageSettings.class).getValue());
        assertEquals(String.valueOf(!tlsBefore), reread.getSettings(TlsExceptionsSettings.class).getValue());
    }

    /**
     * Presses the named login button and waits for the server form window it opens.
     */
    private ServerFormView openForm(String buttonText) throws Exception {
        Fx.click(Fx.call(() -> button(login, buttonText)));
        return window(ServerFormView.class);
    }

    /** Fills host, port and key, presses Save and returns the form's message. */
    private static String save(ServerFormView form, String host, String port, String key) throws Exception {
        Fx.run(() -> {
            form.setTextFieldRecorderServer(host);
            form.setTextFieldRecorderPort(port);
            form.setKeyTextFieldServer(key);
            // Clearing the label first lets the wait below tell a new message from the previous
            // one; the result is null if the label has text but is hidden.
            form.getAttentionLabel().setText("");
        });
        Fx.click(form.getSaveButton());
        Fx.waitFor("a message", 5000, () -> !form.getAttentionLabel().getText().isEmpty());
        return Fx.call(() -> form.getAttentionLabel().isVisible() ? form.getAttentionLabel().getText() : null);
    }

    /**
     * Waits up to five seconds for a showing window whose scene root has the given type, then
     * returns the first such root from the FX thread.
     */
    private static <T extends Parent> T window(Class<T> rootType) throws Exception {
        Fx.waitFor("a window with " + rootType.getSimpleName(), 5000, () -> Window.getWindows().stream()
            .anyMatch(w -> w.isShowing() && rootType.isInstance(w.getScene().getRoot())));
        return Fx.call(() -> Window.getWindows().stream().filter(w -> w.isShowing())
            .map(w -> w.getScene().getRoot()).filter(rootType::isInstance).map(rootType::cast).findFirst().get());
    }

    /**
     * Matches buttons by exact visible text, so it follows the current language; get() throws
     * NoSuchElementException when none matches.
     */
    private static Button button(Parent root, String text) {
        return (Button) root.lookupAll(".button").stream().filter(b -> text.equals(((Button) b).getText())).findFirst().get();
    }

    @SuppressWarnings("unchecked")
    private ListView<Server> list() {
        // #serverListView is looked up again on each call, so it follows the current login view.
        return (ListView<Server>) login.lookup("#serverListView");
    }

    /** Waits until the list shows these rows. */
    private void assertRows(String... rows) throws Exception {
        // Only cells with text count, because a ListView keeps empty cells for spare space;
        // sorting by cell index restores display order, since lookupAll returns a set.
        Fx.waitFor("the rows " + List.of(rows), 5000, () -> login.lookupAll(".list-cell").stream()
            .map(c -> (ListCell<?>) c).filter(c -> c.getText() != null)
            .sorted(Comparator.comparingInt(ListCell::getIndex)).map(ListCell::getText).toList().equals(List.of(rows)));
    }

    /**
     * Returns the first rendered cell showing exactly this text, for clicking; it throws if no
     * such cell is rendered.
     */
    private Node cell(String text) throws Exception {
        return Fx.call(() -> login.lookupAll(".list-cell").stream()
            .filter(c -> text.equals(((ListCell<?>) c).getText())).findFirst().get());
    }
}
