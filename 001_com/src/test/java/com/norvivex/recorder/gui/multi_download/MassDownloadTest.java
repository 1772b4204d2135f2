/*
 * Drives the mass download window through its controls on the FX thread. It opens the window from
 * the first menu, sets a range of one day either side of now, moves two named users to the chosen
 * list, sets the folder and the first video quality, and presses OK. It then waits for the failure
 * dialog and checks the folder's file names, one WAV length, and one MP4's width, channels and
 * length. closeWindows hides the windows after the test.
 */
package com.norvivex.recorder.gui.multi_download;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvivex.recorder.Fx;
import com.norvivex.recorder.Globals;
import com.norvivex.recorder.StandInServers;
import com.norvivex.recorder.data.User;
import com.norvivex.recorder.gui.controllers.MainWindowController;
import com.norvivex.recorder.gui.date.DatePicker;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.sound.sampled.AudioSystem;

import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The mass download window saves the calls of the chosen users into a folder, each call
 * once though it is in both users' lists, and lists the one that failed (a missed call has no
 * record on the stand-in).
 */
class MassDownloadTest {

    @AfterAll
    static void closeWindows() throws Exception {
        // The first pass hides the download window and the second hides the main window that comes
        // back; one pass would leave that window open.
        for (int i = 0; i < 2; i++) {
            // hiding the download window brings a new main window back
            Fx.run(() -> new ArrayList<>(Window.getWindows()).forEach(Window::hide));
        }
    }

    @Test
    void theChosenUsersCallsAreSavedIntoTheFolderAndTheFailureListed(@TempDir Path folder) throws Exception {
        MainWindowController main = StandInServers.connect();
        // The menu item is matched by the text Globals gives for the key, not by its position in
        // the menu.
        Fx.run(() -> main.getMenuController().geMenuBar().getMenus().get(0).getItems().stream()
            .filter(i -> Globals.getStringString("menu_tools_mass_download").equals(i.getText()))
            .findFirst().ifPresent(MenuItem::fire));
        // A one-element array lets the polling lambda hand the found root out, since captured
        // locals must be effectively final.
        Parent[] window = new Parent[1];
        Fx.waitFor("the mass download window", 10_000, () -> (window[0] = Window.getWindows().stream()
            .filter(w -> Globals.getStringString("multi_download_header").equals(((Stage) w).getTitle()))
            .map(w -> w.getScene().getRoot()).findFirst().orElse(null)) != null);
        Parent root = window[0];
        Fx.run(() -> {
            List<DatePicker> range = root.lookupAll("*").stream()
                .filter(DatePicker.class::isInstance).map(DatePicker.class::cast).toList();
            // The first two DatePickers found are taken as start and end; one day either side of
            // now puts the calls of today inside the range.
            range.get(0).setDateTime(new Date(System.currentTimeMillis() - 86_400_000L));
            range.get(1).setDateTime(new Date(System.currentTimeMillis() + 86_400_000L));
            ListView<?> users = (ListView<?>) root.lookup("#listExisted");
            // Indices are selected one by one, so both users are selected before toRightSelected
            // moves them.
            for (int i = 0; i < users.getItems().size(); i++) {
                if (Arrays.asList("Anna", "Boris").contains(((User) users.getItems().get(i)).getName())) {
                    users.getSelectionModel().select(i);
                }
            }
            ((Button) root.lookup("#toRightSelected")).fire();
            ((TextField) root.lookup("#folderTextField")).setText(folder.toString());
            ((ComboBox<?>) root.lookup("#videoQualityCombo")).getSelectionModel().select(0);
            ((Button) root.lookup("#buttonOk")).fire();
        });

        DialogPane[] failures = new DialogPane[1];
        // For up to 180 s, the first window whose root is a DialogPane is taken as the failure
        // list.
        Fx.waitFor("the failure list", 180_000, () -> (failures[0] = Window.getWindows().stream()
            .map(w -> w.getScene().getRoot()).filter(DialogPane.class::isInstance).map(DialogPane.class::cast)
            .findFirst().orElse(null)) != null);
        // The content text doubles as the assertion message, so a failed check prints the whole
        // list.
        assertTrue(failures[0].getContentText().startsWith("IC_302_Carla_Anna_"), failures[0].getContentText());

        List<String> calls = new ArrayList<>();
        for (String name : folder.toFile().list()) {
            // Each name is cut to its first six characters plus extension, so a name beginning
            // GC_104_ and ending .mp4 becomes GC_104.mp4. Seven entries with no repeats show each
            // call was saved once, though it appears in both users' lists.
            calls.add(name.substring(0, 6) + name.substring(name.lastIndexOf('.')));
        }
        calls.sort(null);
        assertEquals(List.of("AS_201.wav", "AS_203.wav", "GC_101.wav", "GC_102.wav", "GC_104.mp4", "IC_301.wav", "VS_202.mp4"), calls);
        File[] files = folder.toFile().listFiles();
        // File sorts by path, and the prefixes differ within six characters, so files[2] is the
        // GC_101 WAV and files[6] the VS_202 MP4.
        Arrays.sort(files);
        // 19 s is expected: the frame count over 48000 must fall within 0.1 s of it.
        assertEquals(19, AudioSystem.getAudioInputStream(files[2]).getFrameLength() / 48000.0, 0.1);
        try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(files[6])) {
            grabber.start();
            assertEquals(480, grabber.getImageWidth());
            assertEquals(1, grabber.getAudioChannels());
            // getLengthInTime is in microseconds, hence the division by 1e6; 12 s within 0.5.
            assertEquals(12, grabber.getLengthInTime() / 1e6, 0.5);
        }
    }
}
