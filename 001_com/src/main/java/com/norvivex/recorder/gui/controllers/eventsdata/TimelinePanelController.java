/*
 * JavaFX controller that loads its layout with itself as both root and controller, places a
 * TimelinePanel in the center, and wires scroll bars, zoom controls, a draggable name-column grip
 * and a user/channel row-grouping toggle around it. Horizontal position is a 0..1 fraction held in
 * hScrollBar and mirrored both ways with the panel's offsetX. Vertical position flows from the
 * left scroll pane's vvalue into vScrollBar and the panel's offsetY, and back. Name-column width
 * and row grouping persist through two small store interfaces, backed by the settings manager or
 * by a no-op.
 */
package com.norvivex.recorder.gui.controllers.eventsdata;

import com.norvivex.recorder.Globals;
import com.norvivex.recorder.data.Server;
import com.norvivex.recorder.gui.controllers.userdata.tabs.AudioPlayerRow;
import com.norvivex.recorder.settings.SettingsManager;
import com.norvivex.recorder.settings.TimelineNameColumnSettings;
import com.norvivex.recorder.settings.TimelineRowsBySettings;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public class TimelinePanelController extends StackPane implements Initializable {

    private static final Logger LOGGER = Logger.getLogger(TimelinePanelController.class.getName());

    private static final String LAYOUT_USER_DATA_FXML_PATH = "/layout/TimelineData.fxml";

    /**
     * Each zoom-button press or Ctrl shortcut doubles or halves the scale. Each wheel notch scales
     * by 1.2.
     */
    static final double BUTTON_ZOOM_STEP = 2.0;
    static final double WHEEL_ZOOM_STEP = 1.2;
    /**
     * Shares of the visible width. onScaleChanged divides them by (scale - 1), the scrollable span
     * in view widths, so a unit step moves a tenth of the view and a block step 90%.
     */
    private final static double UNIT_SCROLL_SHARE = 0.1;
    private final static double BLOCK_SCROLL_SHARE = 0.9;

    /**
     * When set, initialize frosts the control instead of adding the audio player row. It must be
     * assigned before fxmlLoader.load(), because initialize runs inside that call.
     */
    private final boolean dummyFlag;

    private final AudioPlayerRow audioPlayerRow = new AudioPlayerRow();

    private final TimelinePanel timelinePanel;
    private final double strongHPosition = -1.0;

    @FXML
    private Pane timeLiveViewTop;
    @FXML
    private ScrollPane timeLiveViewLeft;
    @FXML
    private BorderPane centerBorderPane;
    @FXML
    private ScrollBar hScrollBar;
    @FXML
    private ScrollBar vScrollBar;
    @FXML
    private VBox audioPlayer;
    @FXML
    private BorderPane timeLiveBorderPane;
    @FXML
    private StackPane nameColumn;
    @FXML
    private Region nameColumnGrip;
    @FXML
    private HBox zoomStrip;
    @FXML
    private Button zoomInButton;
    @FXML
    private Button zoomOutButton;
    @FXML
    private Button zoomFitButton;
    @FXML
    private Label rowsByLabel;
    @FXML
    private ToggleButton rowsByUserButton;
    @FXML
    private ToggleButton rowsByChannelButton;

    /**
     * Set by mouse enter and exit. The key filter sits on the whole scene, so this limits keyboard
     * zoom to the timeline under the pointer.
     */
    private boolean pointerOver;
    private final EventHandler<KeyEvent> keyFilter = event -> onKeyPressed(event);

    /**
     * Drag state for the name-column grip. The start width and screen x are captured on press so
     * each drag event can recompute the width from the starting point.
     */
    private boolean dragging;
    private double dragStartScreenX;
    private double dragStartWidth;

    /**
     * Persists the name-column width and the row grouping through the global settings manager.
     */
    public TimelinePanelController(Server server) {
        this(server, settingsStore(Globals.SETTINGS_MANAGER), rowsByStore(Globals.SETTINGS_MANAGER));
    }

    /**
     * Keeps the given width store but does not persist row grouping, which starts as USER.
     */
    public TimelinePanelController(Server server, TimelinePanel.NameColumnWidthStore nameColumnWidthStore) {
        this(server, nameColumnWidthStore, RowsByStore.NONE);
    }

    public TimelinePanelController(Server server,
                                   TimelinePanel.NameColumnWidthStore nameColumnWidthStore,
                                   RowsByStore rowsByStore) {
        this.dummyFlag = false;

        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(LAYOUT_USER_DATA_FXML_PATH));
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            LOGGER.info(Globals.getStringString("logger_message_cannot_find_fxml"));
            throw new RuntimeException(exception);
        }

        // The panel needs the injected top pane and left content, so it can only be built after
        // the FXML has loaded.
        this.timelinePanel = new TimelinePanel(timeLiveViewTop, timeLiveViewLeft.getContent());
        // A model update can change the virtual height, so the vertical bar's range and visibility
        // are rechecked.
        timelinePanel.setOnModelUpdated(this::onVResize);
        centerBorderPane.setCenter(timelinePanel);

        // The width listener is registered before the store is installed, so any width the panel
        // applies while the store is being installed is already mirrored onto the name column.
        setupNameColumn();
        timelinePanel.setNameColumnWidthStore(nameColumnWidthStore);
        setupRowsBy(rowsByStore);

        timelinePanel.setOnScroll(event -> timelinePanelOnScroll(event));

        // A 13 px bottom inset stands in until the zoom strip has been laid out. After that, the
        // strip's real height replaces it so the last rows stay clear of the strip.
        timeLiveViewLeft.setPadding(new Insets(0, 0, 13, 0));
        zoomStrip.heightProperty().addListener((o, old, h) -> {
            if (h.doubleValue() > 0) {
                timeLiveViewLeft.setPadding(new Insets(0, 0, h.doubleValue(), 0));
            }
        });

        hScrollBar.setPadding(new Insets(0, 13, 0, 0));
        // There is no feedback loop with the offsetX listener in setupZoom, because JavaFX fires
        // change listeners only when the value actually differs.
        hScrollBar.valueProperty().addListener((observable, oldValue, newValue) -> {
            timelinePanel.setOffsetX(newValue.doubleValue());
        });

        setupZoom();

        timeLiveViewTop.setOnScroll(event -> horzOnScroll(event));
        // The left pane's vvalue is the master for vertical position. Writing it from vScrollBar
        // comes back here and updates offsetY.
        timeLiveViewLeft.vvalueProperty().addListener((observable, oldValue, newValue) -> {
            vScrollBar.setValue(newValue.doubleValue());
            timelinePanel.setOffsetY(newValue.doubleValue());
        });
        vScrollBar.valueProperty().addListener((observable, oldValue, newValue) -> {
            timeLiveViewLeft.setVvalue(newValue.doubleValue());
        });
    }

    /**
     * Adapts the settings entry to the width store. Each save writes the settings out immediately.
     */
    public static TimelinePanel.NameColumnWidthStore settingsStore(SettingsManager settings) {
        return new TimelinePanel.NameColumnWidthStore() {
            @Override
            public double load() {
                return TimelineNameColumnSettings.widthOf(
                        settings.getSettings(TimelineNameColumnSettings.class).getValue());
            }

            @Override
            public void save(double width) {
                settings.getSettings(TimelineNameColumnSettings.class)
                        .setValue(TimelineNameColumnSettings.valueOf(width));
                settings.save();
            }
        };
    }

    /**
     * Stores the grouping as a boolean "is channel" flag, so any stored value that is not channel
     * loads as USER.
     */
    public static RowsByStore rowsByStore(SettingsManager settings) {
        return new RowsByStore() {
            @Override
            public TimelinePanel.RowsBy load() {
                return TimelineRowsBySettings.isChannel(settings.getSettings(TimelineRowsBySettings.class).getValue())
                        ? TimelinePanel.RowsBy.CHANNEL
                        : TimelinePanel.RowsBy.USER;
            }

            @Override
            public void save(TimelinePanel.RowsBy rowsBy) {
                settings.getSettings(TimelineRowsBySettings.class)
                        .setValue(TimelineRowsBySettings.valueOf(rowsBy == TimelinePanel.RowsBy.CHANNEL));
                settings.save();
            }
        };
    }

    /**
     * Localises the labels and makes the two buttons exclusive. It applies the stored grouping
     * before registering the listener, so the initial selection neither saves nor resets the
     * scroll.
     */
    private void setupRowsBy(RowsByStore store) {
        rowsByLabel.setText(Globals.getStringString("timeline_rows_by"));
        rowsByUserButton.setText(Globals.getStringString("timeline_rows_by_user"));
        rowsByChannelButton.setText(Globals.getStringString("timeline_rows_by_channel"));
        ToggleGroup group = new ToggleGroup();
        rowsByUserButton.setToggleGroup(group);
        rowsByChannelButton.setToggleGroup(group);
        TimelinePanel.RowsBy start = store.load() == TimelinePanel.RowsBy.CHANNEL
                ? TimelinePanel.RowsBy.CHANNEL
                : TimelinePanel.RowsBy.USER;
        timelinePanel.useRowsBy(start);
        group.selectToggle(start == TimelinePanel.RowsBy.CHANNEL ? rowsByChannelButton : rowsByUserButton);
        group.selectedToggleProperty().addListener((obs, old, now) -> {
            // A ToggleGroup lets the user deselect the selected button by clicking it. Reselecting
            // the old toggle keeps exactly one selected. That reselection fires this listener
            // again, which then stops at the unchanged-grouping check.
            if (now == null) {
                group.selectToggle(old);
                return;
            }
            TimelinePanel.RowsBy rowsBy = (now == rowsByChannelButton)
                    ? TimelinePanel.RowsBy.CHANNEL
                    : TimelinePanel.RowsBy.USER;
            if (rowsBy == timelinePanel.getRowsBy()) return;
            // Regrouping changes the rows, so the view returns to the top before the switch.
            timeLiveViewLeft.setVvalue(0);
            timelinePanel.setRowsBy(rowsBy);
            store.save(rowsBy);
        });
    }

    private void setupNameColumn() {
        // The 11 px grip is shifted 5 px right so it straddles the column border. A view order of
        // -1 draws the name column above its siblings, so the shifted part stays clickable.
        nameColumnGrip.setCursor(Cursor.H_RESIZE);
        double gripWidth = 11.0;
        nameColumnGrip.setMinWidth(gripWidth);
        nameColumnGrip.setPrefWidth(gripWidth);
        nameColumnGrip.setMaxWidth(gripWidth);
        nameColumnGrip.setTranslateX(5.0);
        nameColumn.setViewOrder(-1.0);

        // Pinning min, pref and max together forces the exact width. layout() applies it at once
        // instead of on the next pulse.
        timelinePanel.nameColumnWidthProperty().addListener((obs, old, now) -> {
            double w = now.doubleValue();
            nameColumn.setMinWidth(w);
            nameColumn.setPrefWidth(w);
            nameColumn.setMaxWidth(w);
            timeLiveBorderPane.layout();
        });

        nameColumnGrip.setOnMousePressed(event -> {
            // Only a primary-button press starts a drag. Consuming the event keeps it from
            // reaching the nodes underneath.
            dragging = event.isPrimaryButtonDown();
            if (dragging) {
                dragStartScreenX = event.getScreenX();
                dragStartWidth = timelinePanel.getNameColumnWidth();
            }
            event.consume();
        });

        nameColumnGrip.setOnMouseDragged(event -> {
            if (dragging && event.isPrimaryButtonDown()) {
                // Screen coordinates are used because the grip moves with the column. For example,
                // width 180, pressed at screen x 400 and dragged to 430, gives 210.
                timelinePanel.setManualNameColumnWidth(
                        dragStartWidth + event.getScreenX() - dragStartScreenX);
            }
            event.consume();
        });

        nameColumnGrip.setOnMouseReleased(event -> {
            // Commits the width only when a drag actually started, then clears the flag for the
            // next press.
            if (dragging) timelinePanel.keepNameColumnWidth();
            dragging = false;
            event.consume();
        });

        nameColumnGrip.setOnMouseClicked(event -> {
            if (event.getButton() == MouseButton.PRIMARY && event.getClickCount() == 2) {
                timelinePanel.resetNameColumnWidth();
            }
            event.consume();
        });

        nameColumnGrip.setOnScroll(event -> {
            // Wheel events over the grip are forwarded to the left viewport, so scrolling over the
            // grip still scrolls the name list.
            Node viewport = timeLiveViewLeft.getContent();
            Event.fireEvent(viewport, event.copyFor(nameColumnGrip, viewport));
            event.consume();
        });
    }

    /**
     * The buttons zoom around the panel's horizontal centre. The scale listener keeps the scroll
     * bar and button states in step, and the closing onScaleChanged call sets them for the initial
     * scale.
     */
    private void setupZoom() {
        zoomInButton.setText("+");
        zoomOutButton.setText("\u2212");
        zoomFitButton.setText("1:1");
        zoomInButton.setTooltip(new Tooltip(Globals.getStringString("timeline_zoom_in")));
        zoomOutButton.setTooltip(new Tooltip(Globals.getStringString("timeline_zoom_out")));
        zoomFitButton.setTooltip(new Tooltip(Globals.getStringString("timeline_zoom_fit")));

        zoomInButton.setOnAction(event -> zoomBy(BUTTON_ZOOM_STEP, timelinePanel.getWidth() / 2));
        zoomOutButton.setOnAction(event -> zoomBy(1 / BUTTON_ZOOM_STEP, timelinePanel.getWidth() / 2));
        zoomFitButton.setOnAction(event -> zoomFit());

        timelinePanel.realScaleProperty().addListener((obs, old, now) -> onScaleChanged());
        timelinePanel.offsetXProperty().addListener((obs, old, now) -> {
            hScrollBar.setValue(now.doubleValue());
        });

        addEventHandler(MouseEvent.MOUSE_ENTERED, event -> pointerOver = true);
        addEventHandler(MouseEvent.MOUSE_EXITED, event -> pointerOver = false);

        // The key filter moves with the scene, so shortcuts work whatever has focus, and a scene
        // the control has left stops reaching it.
        sceneProperty().addListener((obs, old, now) -> {
            if (old != null) old.removeEventFilter(KeyEvent.KEY_PRESSED, keyFilter);
            if (now != null) now.addEventFilter(KeyEvent.KEY_PRESSED, keyFilter);
        });

        onScaleChanged();
    }

    /**
     * Ctrl plus, equals or numpad add zooms in, Ctrl minus zooms out, and Ctrl 0 resets. Any other
     * key returns unconsumed so other handlers still receive it.
     */
    private void onKeyPressed(KeyEvent event) {
        if (!pointerOver || !event.isControlDown()
                || event.isAltDown() || event.isMetaDown()) return;
        switch (event.getCode()) {
            case PLUS:
            case EQUALS:
            case ADD:
                zoomBy(BUTTON_ZOOM_STEP, timelinePanel.getWidth() / 2);
                break;
            case MINUS:
            case SUBTRACT:
                zoomBy(1 / BUTTON_ZOOM_STEP, timelinePanel.getWidth() / 2);
                break;
            case DIGIT0:
            case NUMPAD0:
                zoomFit();
                break;
            default:
                return;
        }
        event.consume();
    }

    /**
     * Sizes the thumb and steps to the current scale. At scale 4 the visible amount is 0.25, the
     * unit step is 0.1/3 ≈ 0.033, and the block step is 0.9/3 = 0.3. At scale 1.5 the block step
     * would be 1.8 and is capped at 1.
     */
    private void onScaleChanged() {
        double scale = timelinePanel.getRealScale();
        boolean zoomed = scale > 1.0;
        hScrollBar.setVisible(zoomed);
        hScrollBar.setVisibleAmount(zoomed ? 1.0 / scale : 1.0);
        hScrollBar.setUnitIncrement(zoomed ? UNIT_SCROLL_SHARE / (scale - 1.0) : 0);
        hScrollBar.setBlockIncrement(zoomed ? Math.min(1.0, BLOCK_SCROLL_SHARE / (scale - 1.0)) : 0);
        if (!zoomed) {
            hScrollBar.setValue(0);
        }
        // 500 matches the upper clamp in zoomBy, so the button disables exactly when zooming in
        // can do nothing.
        zoomInButton.setDisable(scale >= 500.0);
        zoomOutButton.setDisable(!zoomed);
        zoomFitButton.setDisable(!zoomed);
    }

    void zoomFit() {
        timelinePanel.setRealScale(1.0);
        hScrollBar.setValue(0);
    }

    /**
     * Keeps the content under anchorX in place. With w = 1000, scale 1 to 2, offset 0 and anchor
     * 500: old space is 0, new space is 1000, oldX is 500, newX is 1000, so hvalue = (1000 - 500)
     * / 1000 = 0.5.
     */
    void zoomBy(double factor, double anchorX) {
        double oldScale = timelinePanel.getRealScale();
        double newScale = Math.max(1.0, Math.min(500.0, oldScale * factor));
        // The clamp can leave the scale unchanged, for example when zooming out at 1.0. Returning
        // early then leaves the scroll position untouched.
        if (newScale == oldScale) {
            return;
        }

        double w = timelinePanel.getWidth();
        double oldSpacePixels = w * oldScale - w;
        double newSpacePixels = w * newScale - w;
        double oldX = anchorX + timelinePanel.getOffsetX() * oldSpacePixels;
        double newX = (oldX / oldScale) * newScale;
        double newHvalue = newSpacePixels < 1
                ? 0
                : Math.max(0, Math.min(1, (newX - anchorX) / newSpacePixels));

        // The scale is set first, so onScaleChanged resizes the thumb before the new value is
        // applied.
        timelinePanel.setRealScale(newScale);
        hScrollBar.setValue(newHvalue);
    }

    /**
     * A max of 0 pins the bar's value at 0 while the content fits. Otherwise the bar spans the
     * same 0..1 range as vvalue.
     */
    public void onVResize() {
        if (timelinePanel.getVirtualHeight() >= timelinePanel.getHeight()) {
            vScrollBar.setMax(1.0f);
            vScrollBar.setVisible(true);
        } else {
            vScrollBar.setMax(0.0f);
            vScrollBar.setVisible(false);
        }
    }

    /**
     * Converts a pixel delta into a fraction of the scrollable width. With a virtual width of 3000
     * and a view of 1000, a deltaX of -100 adds 100/2000 = 0.05. Below 1 px of scrollable width
     * there is nothing to move.
     */
    private void horzOnScroll(ScrollEvent scrollEvent) {
        double scrollable = timelinePanel.getVirtualWidth() - timelinePanel.getWidth();
        if (scrollable < 1) return;
        double newValue = Math.max(0, Math.min(1, hScrollBar.getValue() - (scrollEvent.getDeltaX() / scrollable)));
        hScrollBar.setValue(newValue);
    }

    /**
     * Shift scrolls horizontally, and Alt or Ctrl zooms around the pointer x. Only the sign of
     * deltaY picks the zoom direction.
     */
    private void timelinePanelOnScroll(ScrollEvent scrollEvent) {
        if (scrollEvent.isShiftDown()) {
            //shift for horizontal scroll
            horzOnScroll(scrollEvent);
        } else if (scrollEvent.isAltDown() || scrollEvent.isControlDown()) {
            //alt / ctrl for zoom
            zoomBy(scrollEvent.getDeltaY() > 0 ? WHEEL_ZOOM_STEP : 1 / WHEEL_ZOOM_STEP, scrollEvent.getX());
        } else {
            //another for vertical scroll
            double newValue = Math.max(0, Math.min(1, vScrollBar.getValue() - ((1.0 / timelinePanel.getVirtualHeight()) * scrollEvent.getDeltaY())));
            // The delta is taken as a fraction of the virtual height. With a height of 2000, a
            // deltaY of -40 adds 0.02. While the bar is hidden, the position stays at the top.
            if (vScrollBar.isVisible()) {
                vScrollBar.setValue(newValue);
            } else {
                vScrollBar.setValue(0.0);
            }
        }
    }

    public AudioPlayerRow getAudioPlayerRow() {
        return audioPlayerRow;
    }

    public TimelinePanel getTimelinePanel() {
        return timelinePanel;
    }

    /**
     * FXMLLoader calls this during load(), before the constructor builds the timeline panel.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        if (!dummyFlag) {
            Pane audioPlayerPanel = audioPlayerRow.createAudioPlayerRow();
            audioPlayerPanel.setPadding(new Insets(0, 8, 12, 8));
            audioPlayer.getChildren().add(audioPlayerPanel);
        } else {
            this.setEffect(Globals.FROST_EFFECT);
        }
    }

    /**
     * Loads and saves the row grouping. NONE always starts with USER and discards saves.
     */
    public interface RowsByStore {
        RowsByStore NONE = new RowsByStore() {
            @Override
            public TimelinePanel.RowsBy load() { return TimelinePanel.RowsBy.USER; }

            @Override
            public void save(TimelinePanel.RowsBy rowsBy) { /* Do nothing */ }
        };

        TimelinePanel.RowsBy load();

        void save(TimelinePanel.RowsBy rowsBy);
    }

}
