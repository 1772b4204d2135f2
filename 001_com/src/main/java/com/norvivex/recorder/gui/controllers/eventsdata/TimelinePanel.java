package com.norvivex.recorder.gui.controllers.eventsdata;

import com.norvivex.recorder.Globals;
import com.norvivex.recorder.data.Call;
import com.norvivex.recorder.data.EventRow;
import com.norvivex.recorder.data.PTTSession;
import com.norvivex.recorder.gui.controllers.MainWindowController;
import com.norvivex.recorder.gui.controllers.onmap.OnmapPanel;
import com.norvivex.recorder.gui.controllers.userdata.tabs.AudioPlayerRow;
import com.norvivex.recorder.models.EventsManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.util.Duration;

import org.jetbrains.annotations.Nullable;

public class TimelinePanel extends Region {
    /** Smallest the name column shrinks to when it follows its content. */
    static final double NAME_COLUMN_MIN_WIDTH = 100;
    /** The widest the name column gets on its own, not counting the channel figures. */
    static final double NAME_COLUMN_AUTO_MAX_WIDTH = 250;
    /** Smallest the column may be dragged to. */
    static final double NAME_COLUMN_MANUAL_MIN_WIDTH = 60;
    /** Most of the ruler pane width the column can claim. */
    static final double NAME_COLUMN_MAX_SHARE = 0.6;
    /** Gap kept between the column's left edge and the left of the name text. */
    static final double NAME_INSET = 25.0;
    /** Width kept free at the trailing edge of the name column. */
    static final double NAME_GRIP_WIDTH = 6.0;
    /** How far the grip extends to each side of the seam it sits on. */
    static final double NAME_GRIP_OVERHANG = 5.0;
    /** Rounding margin left around the measured text. */
    static final double NAME_TEXT_SLACK = 2.0;
    /** Gap kept between a row name and the count figures after it in the channel view. */
    static final double CHANNEL_FIGURES_GAP = 6.0;

    /**
     * The tooltip is made on the first hover and kept for the label's life. Labels are rebuilt on
     * every update.
     */
    private static final EventHandler<MouseEvent> NAME_TOOLTIP_WHEN_HOVERED = event -> {
        Label name = (Label) event.getSource();

        if (name.getTooltip() == null) {
            // The full text, figures included, as the column may cut it off.
            name.setTooltip(new Tooltip(fullTextOf(name)));
        }
    };

    public static final int rulerLeftInset = 20;
    public static final int rulerTop = 50;
    public static final int rulerTopLabelWidth = 80;        // width of the 'time' labels above the Canvas
    public static final int rulerBottom = 20;
    public static final int panelInsets = 14;
    public static final int rulerRight = 40;
    public static final int rowHeight = 20;
    public static final double corderRadius = 13;

    public static final double maxHScale = 500;

    private static final Logger LOGGER = Logger.getLogger(TimelinePanel.class.getName());

    private static final double UPDATE_DELAY = 1000.0;      // ms

    /**
     * DateFormat instances are not thread-safe, so each thread gets its own.
     */
    private static final ThreadLocal<DateFormat> formatDate =
        ThreadLocal.withInitial(DateFormat::getDateInstance);
    private static final ThreadLocal<SimpleDateFormat> formatTimeFull =
        ThreadLocal.withInitial(() -> new SimpleDateFormat("HH:mm:ss"));
    private static final ThreadLocal<SimpleDateFormat> formatTimeShort =
        ThreadLocal.withInitial(() -> new SimpleDateFormat("HH:mm"));

    private final Map<Integer, RowIndex> rowIndexMap = new HashMap<>();         // map id to row index
    /** What the rows of this panel stand for - users or channels. */
    private RowsBy rowsBy = RowsBy.USER;
    /** The channel-keyed rows of the current model. {@code null} while {@link #rowsBy} is {@code USER}. */
    private ChannelRows channelRows = null;

    private final Color colorEmergencyCall = new Color(228.0 / 255.0, 29.0 / 255.0, 26.0 / 255.0, 1.0);
    private final Color colorIndividualCall = new Color(58.0 / 255.0, 151.0 / 255.0, 211.0 / 255.0, 1.0);
    private final Color colorGroupCall = new Color(116.0 / 255.0, 131.0 / 255.0, 61.0 / 255.0, 1.0);
    private final Color colorStreaming = new Color(128.0 / 255.0, 128.0 / 255.0, 128.0 / 255.0, 1.0);

    private final Image imageEmergency = new Image("/draw/icon_emergency.png");
    private final Image imageLWP = new Image("/draw/icon_lwp.png");

    private final DoubleProperty offsetX = new SimpleDoubleProperty();      // Scroll bar positions, as a fraction.
    private final DoubleProperty offsetY = new SimpleDoubleProperty();
    private final DoubleProperty realScale = new SimpleDoubleProperty();

    private final Pane timeLiveViewTop;
    private final AnchorPane timeLiveViewLeft;

    private volatile long minTime = Long.MAX_VALUE;
    private volatile long maxTime = 0;

    private Timeline timeline;
    private boolean keepViewOnUpdate = true;

    private volatile Tooltip rowTooltip = null;
    private volatile EventRow eventRowActive = null;                        // active event - selected event
    /** Called at the end of an update model event - see {@link #updateModel}. */
    private Runnable onModelUpdated = () -> { };

    /** Width applied to the name column. */
    private final DoubleProperty nameColumnWidth = new SimpleDoubleProperty(NAME_COLUMN_MIN_WIDTH);
    /** The column width the names ask for, as found by the last measure. */
    private double autoNameColumnWidth = NAME_COLUMN_MIN_WIDTH;
    /** Width a grip drag asked for, or {@code -1} while it is following the content. */
    private double manualNameColumnWidth = -1;
    /** Whether {@link #measureNameColumn} has met a scene since the last rebuild. */
    private boolean nameColumnMeasured = true;
    /** Set while {@link #nameColumnWidth} is written, so the width listener does not schedule an update. */
    private boolean resizingNameColumn = false;

    /** Where the wanted width outlives the session - see {@link #keepNameColumnWidth}. */
    private NameColumnWidthStore nameColumnWidthStore = NameColumnWidthStore.NONE;
    /** What {@link #nameColumnWidthStore} holds - so an unchanged width is not written again. */
    private double keptNameColumnWidth = -1;

    public TimelinePanel(Node timeLiveViewTop, Node timeLiveViewLeft) {
        getStyleClass().add("TimelinePanel");
        this.timeLiveViewLeft = (AnchorPane) timeLiveViewLeft;
        this.timeLiveViewTop = (Pane) timeLiveViewTop;

        // Size changes rebuild the model after the delay and keep the scroll and zoom.
        widthProperty().addListener((InvalidationListener) observable -> {
            // A change caused by resizing the name column needs no model update.
            if (!resizingNameColumn) {
                updateModelAfterDelay(true);
            }
        });
        heightProperty().addListener((InvalidationListener) observable -> updateModelAfterDelay(true));

        // The most the column may take depends on the ruler pane width.
        this.timeLiveViewTop.widthProperty().addListener((observable, oldWidth, newWidth) -> fitNameColumnLater());

        // A measure made without a scene is repeated once the scene is there.
        this.timeLiveViewLeft.sceneProperty().addListener((observable, oldScene, newScene) -> {
            if (newScene != null && !nameColumnMeasured) {
                updateModelAfterDelay(true);
            }
        });

        setOnMouseMoved(mouseEvent -> onMouseMoved(mouseEvent));
        setOnMouseExited(mouseEvent -> onMouseExited(mouseEvent));
        setOnMouseClicked(mouseEvent -> onMouseClicked(mouseEvent));
    }

    public void updateModel() {
        updateModel(false);
    }

    private void updateModel(boolean keepView) {
        rowIndexMap.clear();

        // A full update resets the zoom to 1 and the horizontal scroll to the start; the vertical
        // offset is kept.
        if (!keepView) {
            realScale.set(1.0);
            offsetX.set(0.0);
        }

        ObservableList<EventRow> eventsObservableList = EventsManager.getEventsObservableList();

        double realWidth = getWidth();

        // The span is rebuilt from the events. A journal record adds a single instant.
        minTime = Long.MAX_VALUE;
        maxTime = 0;

        for (EventRow eventRow : eventsObservableList) {
            switch (eventRow.getPureType()) {
            case IndividualCall:
                getRowIndex(eventRow.getIndividualCall().getSenderId(),
                    eventRow.getIndividualCall().getSenderName());

                getRowIndex(eventRow.getIndividualCall().getUserId(),
                    eventRow.getIndividualCall().getUserName());

                minTime = Math.min(minTime, eventRow.getIndividualCall().getTime().getTime());
                maxTime = Math.max(maxTime, eventRow.getIndividualCall().getTime().getTime() + eventRow.getIndividualCall().getLength());
                break;
            case GroupCall:
                minTime = Math.min(minTime, eventRow.getGroupCall().getBeginDate().getTime());
                maxTime = Math.max(maxTime, eventRow.getGroupCall().getEndDate().getTime());

                for (PTTSession listener : eventRow.getGroupCall().getListeners()) {
                    getRowIndex(listener.getUserId(), listener.getUserName());
                }
                break;
            case EmergencyCall:
                getRowIndex(eventRow.getEmergencyCall().getSenderId(), eventRow.getEmergencyCall().getSenderName());
                minTime = Math.min(minTime, eventRow.getEmergencyCall().getBeginDate().getTime());
                maxTime = Math.max(maxTime, eventRow.getEmergencyCall().getEndDate().getTime());
                break;
            case JournalRecord:
                getRowIndex(eventRow.getJournalRecord().getUserId(), null);
                minTime = Math.min(minTime, eventRow.getJournalRecord().getCreatedAt().getTime());
                maxTime = Math.max(maxTime, eventRow.getJournalRecord().getCreatedAt().getTime());
                break;
            }
        }

        realWidth = getWidth();
        setPrefWidth(realWidth);

        // The name column is sized from its labels, so they are built before the canvases are drawn.
        List<Label> labels;
        if (rowsBy == RowsBy.CHANNEL) {
            channelRows = ChannelRows.of(eventsObservableList);
            labels = channelRowLabels();
        } else {
            channelRows = null;
            labels = userRowLabels();
        }
        timeLiveViewLeft.getChildren().setAll(labels);
        // Example: 10 rows give a 202 px panel and a 200 px name pane.
        setPrefHeight(rowHeight * labels.size() + 2);
        timeLiveViewLeft.setPrefHeight(rowHeight * labels.size());

        // Measuring needs the new labels in the pane, and applying sets their widths, so both come
        // after setAll.
        measureNameColumn(labels);
        applyNameColumnWidth();

        updateTopRulerCanvas(offsetX.get());

        updateMainPanelCanvas();

        // Fire model update listener
        onModelUpdated.run();
    }

    /** Name labels of the user-keyed view - row order sorted by the name text. */
    private List<Label> userRowLabels() {
        List<RowIndex> values = new ArrayList<>(rowIndexMap.values());

        values.sort((o1, o2) -> {
            // Unnamed rows get a "zzzzzzzz" + id key, so they sort after names starting with ASCII
            // letters or digits. Among themselves they sort by the id as text, so "zzzzzzzz12"
            // comes before "zzzzzzzz9".
            String s1 = (o1.subject == null || o1.subject.length() <= 0) ? "zzzzzzzz" + o1.userId : o1.subject;
            String s2 = (o2.subject == null || o2.subject.length() <= 0) ? "zzzzzzzz" + o2.userId : o2.subject;

            return s1.compareTo(s2);
        });

        for (int i = 0; i < values.size(); i++) {
            // Row indexes are reassigned in sorted order, replacing the insertion order that
            // getRowIndex gave them.
            values.get(i).index = i;
        }

        List<Label> labels = new ArrayList<>();

        for (RowIndex rowIndex : values) {
            // The subject is never null here, as getRowIndex stores blank names as "".
            labels.add(rowLabel(rowIndex.index, rowIndex.subject.length() > 0 ? rowIndex.subject : "userId:" + rowIndex.userId));
        }

        return labels;
    }

    /** Name labels of the channel-keyed view. */
    private List<Label> channelRowLabels() {
        List<Label> labels = new ArrayList<>();

        for (ChannelRows.Row row : channelRows.getRows()) {
            Label label;

            switch (row.getKind()) {
            case INDIVIDUAL_CALLS:
                label = rowLabel(row.getIndex(),
                    String.format(Globals.getStringString("timeline_row_individual_calls"), row.getCalls()));
                break;
            case STREAMS:
                label = rowLabel(row.getIndex(),
                    String.format(Globals.getStringString("timeline_row_streams"), row.getCalls()));
                break;
            case JOURNAL:
                label = rowLabel(row.getIndex(),
                    String.format(Globals.getStringString("timeline_row_journal"), row.getCalls()));
                break;
            default:
                label = rowLabel(row.getIndex(), channelTitle(row.getName(), row.getChannelId()));
                // The figures sit to the right of the title.
                Label figures = new Label(String.format(Globals.getStringString("timeline_channel_figures"),
                    row.getCalls(), row.getSpeakers()));
                figures.getStyleClass().add("name");
                label.setGraphic(figures);
                label.setContentDisplay(ContentDisplay.RIGHT);
                label.setGraphicTextGap(CHANNEL_FIGURES_GAP);

                break;
            }

            labels.add(label);
        }

        return labels;
    }

    /** Text a name label renders - graphic included - for the tooltip. */
    private static String fullTextOf(Label label) {
        return label.getGraphic() instanceof Label
            ? label.getText() + " " + ((Label) label.getGraphic()).getText()
            : label.getText();
    }

    /** Rendered width of a name label - its text and the small figures after it, side by side. */
    private static double textWidthOf(Label label) {
        // Each part is rounded up separately before they are added.
        return Math.ceil(textWidth(label.getText(), label)) + figuresWidthOf(label);
    }

    /** Rendered width of just the small channel figures - {@code 0} for a label without them. */
    private static double figuresWidthOf(Label label) {
        return label.getGraphic() instanceof Label
            ? label.getGraphicTextGap() + Math.ceil(textWidth(((Label) label.getGraphic()).getText(), label))
            : 0.0;
    }

    /** Rendered width of {@code string} in the label's font. */
    private static double textWidth(String string, Label font) {
        Text text = new Text(string);
        text.setFont(font.getFont());

        return text.getLayoutBounds().getWidth();
    }

    /** Title of a channel row - its name, or a placeholder carrying the id for the unnamed channels. */
    public static String channelTitle(String name, int channelId) {
        return name == null || name.trim().isEmpty()
            ? String.format(Globals.getStringString("timeline_channel_unnamed"), channelId)
            : name;
    }

    private static Label rowLabel(int index, String text) {
        Label node = new Label();
        node.setLayoutX(NAME_INSET);
        // Example: row 3 starts at y 61 and is 19 px high, one pixel below the row top.
        node.setLayoutY(rowHeight * index + 1);
        node.setPrefHeight(rowHeight - 1);
        node.setText(text);

        node.setOnMouseEntered(NAME_TOOLTIP_WHEN_HOVERED);
        node.getStyleClass().add("name");

        return node;
    }

    /** @return what the rows of this panel stand for */
    public RowsBy getRowsBy() {
        return rowsBy;
    }

    /**
     * Rebuild the panel around a different row kind.
     *
     * @param rowsBy row kind to build the rows from
     */
    public void setRowsBy(RowsBy rowsBy) {
        // The same kind does nothing, so no rebuild happens.
        if (this.rowsBy == rowsBy) {
            return;
        }

        this.rowsBy = rowsBy;
        updateModel(true);
    }

    /** {@link #setRowsBy} without the rebuild. */
    void useRowsBy(RowsBy rowsBy) {
        // The rows keep their old layout until the next model update.
        this.rowsBy = rowsBy;
    }

    /** Rows the main panel and everything drawing on it is laid out over. */
    private int rowCount() {
        // In the channel view before the first channel rows exist, the user map is counted.
        return rowsBy == RowsBy.CHANNEL && channelRows != null
            ? channelRows.getRows().size()
            : rowIndexMap.size();
    }

    /** Size the name column for the labels - the widest of them plus the inset - and stop it overgrowing. */
    private void measureNameColumn(List<Label> labels) {
        // The scene listener in the constructor repeats the update once a scene arrives, because
        // of the flag set here.
        if (timeLiveViewLeft.getScene() == null) {
            // Without a scene the styles are not applied, so the measure is left for later.
            nameColumnMeasured = false;
            return;
        }

        // Styles are applied first, so the stylesheet font is the one measured.
        timeLiveViewLeft.applyCss();

        double widest = 0;
        double widestFigures = 0;

        for (Label label : labels) {
            widest = Math.max(widest, textWidthOf(label));
            widestFigures = Math.max(widestFigures, figuresWidthOf(label));
        }

        // The cap leaves room for the widest figures on top of the names.
        autoNameColumnWidth = Math.min(
            NAME_COLUMN_AUTO_MAX_WIDTH + widestFigures,
            Math.max(NAME_COLUMN_MIN_WIDTH, NAME_INSET + widest + NAME_TEXT_SLACK + CHANNEL_FIGURES_GAP));
        nameColumnMeasured = true;
    }

    /** The widest the column may be - a share of the ruler pane width, never below the drag floor. */
    private double nameColumnMostWidth() {
        double available = timeLiveViewTop.getWidth();
        // Before layout the ruler pane has no width, so the automatic maximum is used. Example:
        // 1000 px gives 600.
        return available > 0
            ? Math.max(NAME_COLUMN_MANUAL_MIN_WIDTH, available * NAME_COLUMN_MAX_SHARE)
            : NAME_COLUMN_AUTO_MAX_WIDTH;
    }

    /**
     * Apply the width - the drag's own when there is one, else the measure's - clamped to the smallest the
     * column may go and the most the panel leaves it now.
     *
     * @return {@code true} when that changed the column width
     */
    private boolean applyNameColumnWidth() {
        boolean byHand = manualNameColumnWidth >= 0;
        double least = byHand ? NAME_COLUMN_MANUAL_MIN_WIDTH : NAME_COLUMN_MIN_WIDTH;
        // The floor is applied last, so it wins when the pane leaves less than the floor. Rounding
        // to whole pixels lets fractional drags compare equal to the current width below.
        double width = Math.round(Math.max(least,
            Math.min(byHand ? manualNameColumnWidth : autoNameColumnWidth, nameColumnMostWidth())));

        // Label widths are set even when the column width is unchanged, since a rebuild makes new
        // labels.
        for (Node node : timeLiveViewLeft.getChildren()) {
            if (node instanceof Label) {
                ((Label) node).setPrefWidth(width - NAME_INSET - NAME_GRIP_WIDTH);
            }
        }

        if (width == nameColumnWidth.get()) {
            return false;
        }

        // A listener on the width may resize this panel at once. The flag makes the width listener
        // skip its delayed update, and finally clears it even if a listener throws.
        resizingNameColumn = true;
        try {
            nameColumnWidth.set(width);
        } finally {
            resizingNameColumn = false;
        }
        return true;
    }

    /** Re-fit the column to the current ruler pane, on a later pulse. */
    private void fitNameColumnLater() {
        // Deferred to a later pulse rather than run inside the layout pass that changed the width.
        // The chart is redrawn only when the column width actually changed.
        Platform.runLater(() -> {
            if (timeLiveViewTop.getScene() != null && applyNameColumnWidth()) {
                redrawChart();
            }
        });
    }

    /** Paint both canvases at the current scale and scroll position. */
    private void redrawChart() {
        updateTopRulerCanvas(offsetX.get());
        updateMainPanelCanvas();
    }

    /** Drop a manual width and fall back to the measure's. */
    public void resetNameColumnWidth() {
        manualNameColumnWidth = -1;

        if (applyNameColumnWidth()) {
            redrawChart();
        }

        keepNameColumnWidth();
    }

    /** Remember what the column is now, for the next session. Written only when it changed. */
    public void keepNameColumnWidth() {
        // Compared with the last value loaded or saved, so after a reset -1 is written once.
        if (manualNameColumnWidth != keptNameColumnWidth) {
            keptNameColumnWidth = manualNameColumnWidth;
            nameColumnWidthStore.save(manualNameColumnWidth);
        }
    }

    /**
     * Where to remember the dragged width across sessions - and take a previous session's back now.
     *
     * @param store storage - {@code null} for {@link NameColumnWidthStore#NONE}
     */
    public void setNameColumnWidthStore(NameColumnWidthStore store) {
        nameColumnWidthStore = store != null ? store : NameColumnWidthStore.NONE;

        // A stored width below the drag floor is not used.
        keptNameColumnWidth = nameColumnWidthStore.load();
        // Example: a stored 30 is below the floor of 60, so the content decides. Because 30 stays
        // as the kept value, the next keep writes -1.
        manualNameColumnWidth = keptNameColumnWidth >= NAME_COLUMN_MANUAL_MIN_WIDTH ? keptNameColumnWidth : -1;
    }

    /** @see #nameColumnWidth */
    public ReadOnlyDoubleProperty nameColumnWidthProperty() {
        return nameColumnWidth;
    }

    public double getNameColumnWidth() {
        return nameColumnWidth.get();
    }

    /**
     * Drag the column edge somewhere.
     *
     * @param width wanted column width
     */
    public void setManualNameColumnWidth(double width) {
        // Without this check a NaN would pass through the clamp and reach the column.
        if (Double.isNaN(width)) {
            return;
        }

        // The wish is clamped to the current maximum. Growing the pane later does not bring back a
        // wider drag.
        manualNameColumnWidth = Math.max(NAME_COLUMN_MANUAL_MIN_WIDTH, Math.min(width, nameColumnMostWidth()));

        if (applyNameColumnWidth()) {
            redrawChart();
        }
    }

    /** Listener fired at the end of an {@link #updateModel()}. Passing null clears it. */
    public void setOnModelUpdated(Runnable onModelUpdated) {
        this.onModelUpdated = onModelUpdated != null ? onModelUpdated : () -> { };
    }

    public void updateModelAfterDelay() {
        updateModelAfterDelay(false);
    }

    private void updateModelAfterDelay(boolean keepView) {
        if (timeline != null) {
            timeline.stop();
        }

        // A pending request that resets the view wins over later keep-view requests; the flag only
        // goes back to true when the delayed update runs.
        keepViewOnUpdate = keepViewOnUpdate && keepView;

        // Every call stops the pending timeline and starts a new one, so a burst of calls ends in
        // a single update one second after the last call.
        timeline = new Timeline(new KeyFrame(Duration.millis(UPDATE_DELAY), event -> Platform.runLater(() -> {
            // The flag is read and reset before the update runs, so requests made during it start
            // from keep-view again.
            boolean keep = keepViewOnUpdate;
            keepViewOnUpdate = true;

            updateModel(keep);
        })));

        timeline.play();
    }

    private RowIndex getRowIndex(int userId, String name) {
        if (name == null || name.trim().length() == 0) {
            // Blank or null names are stored as "", so a row's subject is never null.
            name = "";
        }

        RowIndex rowIndex = rowIndexMap.get(userId);

        if (rowIndex == null) {
            // The index is provisional: the map size at insertion time.
            rowIndex = new RowIndex(name, rowIndexMap.size(), userId);
            rowIndexMap.put(userId, rowIndex);
        }

        // A row created without a name takes the first non-blank name seen later. A named row
        // keeps its first name.
        if ((rowIndex.subject == null || rowIndex.subject.trim().length() == 0) && name != null && name.trim().length() > 0) {
            rowIndex.subject = name;
        }

        return rowIndex;
    }

    /**
     * Return true to stop visiting events.
     */
    interface DoingOnEventRow {
        /* Return true to immediately exit cycle */
        boolean run(EventRow eventRow, long x, long y, long xSize);
    }

    /**
     * How much of the drawing is scrolled off to the left, in pixels.
     *
     * @param chartWidth chart width at the scale of one
     * @param scale current horizontal scale
     * @param offsetX scroll position, clamped to 0..1
     * @return pixels scrolled off
     */
    static double scrolledPixels(double chartWidth, double scale, double offsetX) {
        // Example: a chart 800 wide at scale 3 overflows by 1600 px; at offset 0.5 that is 800 px
        // scrolled off. At scale 1 or below nothing is scrolled.
        return Math.max(0, chartWidth * scale - chartWidth) * Math.max(0, Math.min(1, offsetX));
    }

    /**
     * Time between two ruler labels, so that they are about a label width apart.
     *
     * @param timeDiff {@code maxTime - minTime}
     * @param width the chart width
     * @param realScale scale
     * @return time step between labels, at least one second
     */
    static long rulerStep(long timeDiff, double width, double realScale) {
        // About one label width of time per step. Example: one hour (3,600,000 ms) over 800 px at
        // scale 1 gives 3,600,000 / 800 * 80 = 360,000 ms, six minutes. Capping at timeDiff + 2
        // keeps the second step past the end, and the floor keeps it to whole seconds or more.
        return Math.max(1000, (long) Math.min(timeDiff / width * 80 / realScale, timeDiff + 2));
    }

    public void updateTopRulerCanvas(double strongHPosition) {
        // The ruler extends over the name column.
        double rulerLeft = nameColumnWidth.get();

        // Wide enough for the name column and the right margin; 48 px holds the two-line labels.
        Canvas canvas = new Canvas(getWidth() + rulerLeft + rulerRight, 48);
        GraphicsContext gc = canvas.getGraphicsContext2D();

        double realLeft = scrolledPixels(getWidth(), realScale.doubleValue(), strongHPosition);

        double scale = (getWidth() * realScale.doubleValue()) / (maxTime - minTime);
        long step = rulerStep(maxTime - minTime, getWidth(), realScale.doubleValue());

        String oldDate = "";

        // The bound is maxTime + 1, so a tick that lands exactly on maxTime is still drawn.
        for (long time = minTime; time <= maxTime + 1; time += step) {
            int x = (int) ((time - minTime) * scale);   // real X on the timeline

            // Drawing only what is seen in the block
            if (x >= realLeft - rulerRight && x < realLeft + timeLiveViewTop.getWidth() - rulerTopLabelWidth) {
                String stLabel = null;

                Date date = new Date(time);
                String newDate = formatDate.get().format(date);

                // The date is shown only when it changes; the time goes on the line below.
                if (!newDate.equals(oldDate)) {
                    stLabel = newDate + "\n";
                    oldDate = newDate;
                } else {
                    stLabel = "\n";
                }

                // With steps over an hour the seconds are dropped.
                if (step > 3600 * 1000) {
                    stLabel += "     " + formatTimeShort.get().format(date);
                } else {
                    stLabel += "     " + formatTimeFull.get().format(date);
                }

                // Shifted right by the name column and left by the scroll and by rulerRight.
                gc.fillText(stLabel, rulerLeft + x - rulerRight - realLeft, 20);
            }
        }

        timeLiveViewTop.getChildren().clear();
        timeLiveViewTop.getChildren().add(canvas);
        // Consuming the event stops scrolling over the ruler from reaching the enclosing nodes.
        canvas.setOnScroll(event -> event.consume());
    }

    public void updateMainPanelCanvas() {
        Canvas canvas = new Canvas(getWidth(), getHeight());
        GraphicsContext gc = canvas.getGraphicsContext2D();

        gc.setFill(Color.BLACK);
        gc.strokeRect(0, 0, canvas.getWidth(), canvas.getHeight());

        forEachTargetRow((eventRow, x, y, xSize) -> {
            drawEventFigure(gc, eventRow, x, y, xSize, eventRow == eventRowActive);
            return false;
        });

        getChildren().clear();
        getChildren().add(canvas);
    }

    private void drawEventFigure(GraphicsContext gc, EventRow eventRow, long x, long y, long xSize, boolean active) {
        // The highlight is drawn before the visibility checks below.
        if (active) {
            gc.setFill(Color.YELLOW);
            gc.fillRoundRect(x - 2, y - 2, xSize + 4, 19 + 4, corderRadius * 1, corderRadius * 1);
        }

        // Draw only the visible rectangle on canvas.
        if (x + xSize < 0 || x > getWidth()) {
            return;
        }

        if (y + rowHeight < 0 || y > getHeight()) {
            return;
        }

        if (eventRow.getEmergencyCall() != null || (eventRow.getGroupCall() != null && eventRow.getGroupCall().isEmergency())) {
            gc.setFill(colorEmergencyCall);
            gc.fillRoundRect(x, y, xSize, rowHeight - 1, corderRadius * 1, corderRadius * 1);
        } else if (eventRow.getIndividualCall() != null) {
            gc.setFill(colorIndividualCall);
            gc.fillRoundRect(x, y, xSize, rowHeight - 1, corderRadius * 1, corderRadius * 1);
        } else if (eventRow.getGroupCall() != null) {
            // A call type of 0 takes the group colour, any other the streaming one.
            gc.setFill(eventRow.getGroupCall().getCallType() == 0 ? colorGroupCall : colorStreaming);
            gc.fillRoundRect(x, y, xSize, rowHeight - 1, corderRadius * 1, corderRadius * 1);
        } else if (eventRow.getJournalRecord() != null) {
            if (active) {
                // The fill is still yellow from the highlight above, so a journal record gets a
                // larger highlight than the call bars.
                gc.fillRoundRect(x - 5, y - 4, xSize + 10, rowHeight + 7, corderRadius * 1, corderRadius * 1);
            }

            if ("emergency".equals(eventRow.getJournalRecord().getType())) {
                gc.drawImage(imageEmergency, x, y);
            } else {
                gc.drawImage(imageLWP, x, y);
            }
        } else {
            LOGGER.severe("ERROR! unable event Type to show!");
        }
    }

    private boolean forEachTargetRow(DoingOnEventRow doingOnEventRow) {
        long offsetPixelsX = Math.round(scrolledPixels(getWidth(), realScale.doubleValue(), offsetX.doubleValue()));
        // Example: 30 rows are 600 px. In a 400 px panel at offset 0.5 the rows move up by 100 px.
        long offsetPixelsY = Math.round((rowCount() * rowHeight - getHeight()) * offsetY.doubleValue());

        double scale = (getWidth() * realScale.doubleValue()) / (maxTime - minTime);

        for (EventRow eventRow : EventsManager.getEventsObservableList()) {
            Boolean stop = processEventRow(doingOnEventRow, offsetPixelsX, offsetPixelsY, scale, eventRow);
            // processEventRow returns true to stop the scan and null to go on; it never returns
            // false.
            if (stop != null) return stop;
        }

        // The active event is visited again last, so it is drawn on top.
        if (eventRowActive != null) {
            // The callback's result is ignored here, as this is the last visit anyway.
            processEventRow(doingOnEventRow, offsetPixelsX, offsetPixelsY, scale, eventRowActive);
        }

        return false;
    }

    @Nullable
    private Boolean processEventRow(DoingOnEventRow doingOnEventRow, long offsetPixelsX, long offsetPixelsY, double scale, EventRow eventRow) {
        long start = eventRow.getBeginDate().getTime();
        long end = Math.max(2, Math.round(start + eventRow.getLength())); // The event may be of zero length
        long x1 = (long) ((start - minTime) * scale) - offsetPixelsX;
        // At least one pixel wide, so zero-length events can still be seen and hit.
        long xSize = (long) Math.max(1, (end - start) * scale);

        if (rowsBy == RowsBy.CHANNEL) {
            // Each event has a single row in the channel view.
            ChannelRows.Row row = channelRows == null ? null : channelRows.rowOf(eventRow);
            if (row != null && doingOnEventRow.run(eventRow, x1, Math.round(row.getIndex() * rowHeight - offsetPixelsY), xSize)) {
                return true;
            }
            return null;
        }

        // In the user view an event other than a group call is drawn only when its caller has a
        // row. An individual call whose caller has no row is skipped even if its receiver has one.
        RowIndex rowIndex = rowIndexMap.get(eventRow.getCallerId());

        if (rowIndex != null || eventRow.getGroupCall() != null) {
            long y1 = rowIndex == null ? 0 : Math.round(rowIndex.index * rowHeight - offsetPixelsY);

            switch (eventRow.getPureType()) {
            case IndividualCall:
                if (doingOnEventRow.run(eventRow, x1, y1, xSize)) {
                    return true;
                }

                // An individual call is drawn a second time, on the receiver's row.
                if ((rowIndex = rowIndexMap.get(eventRow.getIndividualCall().getUserId())) != null) {
                    y1 = Math.round(rowIndex.index * rowHeight - offsetPixelsY);

                    if (doingOnEventRow.run(eventRow, x1, y1, xSize)) {
                        return true;
                    }
                }
                break;
            case GroupCall:
                if (eventRow.getGroupCall().getListeners().isEmpty()) {
                    // A group call with no listeners gets one session for its caller, added to its
                    // own listener list, so the caller's row shows it. The list is then non-empty,
                    // so this happens only once per event.
                    eventRow.getGroupCall().getListeners().add(
                        new PTTSession(
                            eventRow.getBeginDate(),
                            eventRow.getGroupCall().getEndDate(),
                            eventRow.getCallerId(),
                            eventRow.getCallerName(),
                            eventRow.getCallerName()));
                }

                for (PTTSession listener : eventRow.getGroupCall().getListeners()) {
                    // A listener with no row yet gets one here, at the next free index in the map.
                    rowIndex = getRowIndex(listener.getUserId(), listener.getUserName());

                    if (rowIndex != null) {
                        y1 = Math.round(rowIndex.index * rowHeight - offsetPixelsY);

                        if (doingOnEventRow.run(eventRow, x1, y1, xSize)) {
                            return true;
                        }
                    }
                }
                break;
            case EmergencyCall:
            case JournalRecord:
                if (doingOnEventRow.run(eventRow, x1, y1, xSize)) {
                    return true;
                }
                break;
            }
        }

        return null;
    }

    private void onMouseMoved(MouseEvent mouseEvent) {
        EventRow[] targetEventRow = new EventRow[] { null };

        forEachTargetRow((eventRow, x, y, xSize) -> {
            if (mouseEvent.getX() >= x && mouseEvent.getX() <= x + xSize
                && mouseEvent.getY() >= y && mouseEvent.getY() <= y + rowHeight) {
                Point2D point2D = localToScreen(mouseEvent.getX() + 5, mouseEvent.getY() + 5);

                targetEventRow[0] = eventRow;

                // The tooltip is only replaced when the pointer moves onto a different event.
                // Hovering also makes that event the active one, which the next repaint
                // highlights.
                if (eventRow != eventRowActive) {
                    if (rowTooltip != null) {
                        rowTooltip.hide();
                    }

                    rowTooltip = createTooltip(eventRow);

                    rowTooltip.show(this, point2D.getX(), point2D.getY());
                    eventRowActive = eventRow;

                    return true;
                }
            }

            return false;
        });

        // Nothing under the pointer hides the tooltip and clears the active event.
        if (targetEventRow[0] == null) {
            if (rowTooltip != null) {
                rowTooltip.hide();
                rowTooltip = null;
                eventRowActive = null;
            }
        }
    }

    private void onMouseExited(MouseEvent mouseEvent) {
        if (rowTooltip != null) {
            rowTooltip.hide();
            rowTooltip = null;
            eventRowActive = null;
        }
    }

    /** The event drawn over a point - null when nothing is. */
    EventRow eventRowAt(double pointX, double pointY) {
        EventRow[] found = new EventRow[] { null };

        forEachTargetRow((eventRow, x, y, xSize) -> {
            if (pointX >= x && pointX <= x + xSize && pointY >= y && pointY <= y + rowHeight) {
                // The first match in list order wins.
                found[0] = eventRow;
                return true;
            }

            return false;
        });

        return found[0];
    }

    private void onMouseClicked(MouseEvent mouseEvent) {
        MainWindowController mainWindowController = Globals.WINDOW_MANAGER.getMainWindowController();
        TimelineMapPanelController timelineMapPanelController = mainWindowController.getTimelineMapPanelController();
        OnmapPanel onmapPanel = timelineMapPanelController.getOnMapPanel();
        eventRowActive = null;

        eventRowActive = eventRowAt(mouseEvent.getX(), mouseEvent.getY());

        if (eventRowActive != null) {
            TableView<EventRow> eventsTableView = mainWindowController.getUserListController().getEventsTableView();
            eventsTableView.scrollTo(eventRowActive);
            eventsTableView.getSelectionModel().select(eventRowActive);

            AudioPlayerRow audioPlayerRow = timelineMapPanelController.getTimelinePanelController().getAudioPlayerRow();
            EventsTableRow.onEvenrRowClick(
                audioPlayerRow,
                Globals.WINDOW_MANAGER.getMainWindowController().getUserListController().getServerPort(),
                eventRowActive,
                mouseEvent.getClickCount() == 2);
        } else {
            // A click on empty space clears the map layer.
            onmapPanel.newViewLayer(null);
        }

        updateMainPanelCanvas();    // repaint the selection
    }

    /** Drop the active event when it is no longer in the events list. */
    public void forgetActiveEventIfHidden() {
        // Only the state is cleared; no repaint happens here.
        if (eventRowActive != null && !EventsManager.getEventsObservableList().contains(eventRowActive)) {
            if (rowTooltip != null) {
                rowTooltip.hide();
                rowTooltip = null;
            }
            eventRowActive = null;
        }
    }

    /**
     * Select a row from outside, repaint and show it on the map.
     *
     * @param eventRow the event, or {@code null} to select nothing
     */
    public void selectEventRow(EventRow eventRow) {
        eventRowActive = eventRow;

        updateMainPanelCanvas();

        MainWindowController mainWindowController = Globals.WINDOW_MANAGER.getMainWindowController();
        TimelineMapPanelController timelineMapPanelController = mainWindowController.getTimelineMapPanelController();
        OnmapPanel onmapPanel = timelineMapPanelController.getOnMapPanel();
        // A null event is passed on to the map as well.
        onmapPanel.newViewLayer(eventRow);
    }

    Tooltip createTooltip(EventRow eventRow) {
        String nodeTitle = "";

        switch (eventRow.getPureType()) {
        case IndividualCall:
            nodeTitle = String.format(Globals.getStringString("tip_individual"),
                eventRow.getIndividualCall().getSenderName(), eventRow.getIndividualCall().getUserName());
            break;
        case GroupCall:
            // Stream tooltips use their own template instead of the detail one.
            if (eventRow.getGroupCall().getType() == Call.TYPE.STREAM_VIDEO) {
                return new Tooltip(String.format(Globals.getStringString("tip_streaming_video"),
                    eventRow.getCallerName(), eventRow.getBeginDate(), basicDurationFormat((long) eventRow.getLength())));
            } else if (eventRow.getGroupCall().getType() == Call.TYPE.STREAM_AUDIO) {
                return new Tooltip(String.format(Globals.getStringString("tip_streaming_audio"),
                    eventRow.getCallerName(), eventRow.getBeginDate(), basicDurationFormat((long) eventRow.getLength())));
            } else {
                nodeTitle = String.format(Globals.getStringString("tip_groupcall"), eventRow.getGroupCall().getGroupName());
            }
            break;
        case EmergencyCall:
            nodeTitle = String.format(Globals.getStringString("tip_emergency"), "" + eventRow.getEmergencyCall().getChannelName());
            break;
        case JournalRecord:
            // Without a subtype the title ends at the colon.
            nodeTitle = eventRow.getJournalRecord().getType() + ": "
                + (eventRow.getJournalRecord().getSubtype() == null ? "" : eventRow.getJournalRecord().getSubtype());
            break;
        }

        return new Tooltip(String.format(
            Globals.getStringString("tip_details"), nodeTitle, eventRow.getCallerName(), eventRow.getBeginDate(), basicDurationFormat((long) eventRow.getLength())));
    }

    private String basicDurationFormat(long time) {
        // Example: 3,725,000 ms gives 1 hour, 62 - 60 = 2 minutes and 3725 - 3600 - 120 = 5
        // seconds, shown as "1:02:05".
        int hours = (int) time / (3600 * 1000);
        int mins = (int) time / (60 * 1000) - hours * 60;
        int sec = (int) time / 1000 - hours * 3600 - mins * 60;

        return String.format("%d:%02d:%02d", hours, mins, sec);
    }

    public String userNameById(int userId) {
        RowIndex rowIndex = rowIndexMap.get(userId);
        if (rowIndex == null) return "id:" + userId;

        // A known user without a name gives "", and only an unknown id gives the "id:" form.
        return rowIndex.subject;
    }

    public double getOffsetX() {
        return offsetX.get();
    }

    public void setOffsetX(double offsetX) {
        this.offsetX.set(offsetX);
        // The main canvas is repainted on a later pulse; the ruler is repainted at once.
        Platform.runLater(() -> updateMainPanelCanvas());
        updateTopRulerCanvas(offsetX);
    }

    public DoubleProperty offsetXProperty() {
        return offsetX;
    }

    public double getOffsetY() {
        return offsetY.get();
    }

    public void setOffsetY(double offsetY) {
        this.offsetY.set(offsetY);
        Platform.runLater(() -> updateMainPanelCanvas());
    }

    public DoubleProperty offsetYProperty() {
        return offsetY;
    }

    public double getRealScale() {
        return realScale.get();
    }

    public void setRealScale(double realScale) {
        // An equal scale is ignored, with no redraw.
        if (this.realScale.get() == realScale) {
            return;
        }

        this.realScale.set(realScale);
        redrawChart();
    }

    public double getVirtualWidth() {
        return realScale.get() * getWidth();
    }

    public double getVirtualHeight() {
        return rowCount() * rowHeight;
    }

    public DoubleProperty realScaleProperty() {
        return realScale;
    }

    public enum RowsBy {
        USER,
        CHANNEL
    }

    /** Keeps the dragged name column width between sessions of the application. */
    public interface NameColumnWidthStore {
        /** Keeps nothing. */
        NameColumnWidthStore NONE = new NameColumnWidthStore() {
            @Override
            public double load() {
                return -1;
            }

            @Override
            public void save(double width) {
            }
        };

        /** @return a kept width, or {@code -1} when there is none */
        double load();

        /** @param width the width to keep, or {@code -1} for none */
        void save(double width);
    }

    /**
     * A user row: its name, its position after sorting, and the user id.
     */
    class RowIndex {
        public String subject;
        public int index;
        public int userId;

        public RowIndex(String subject, int index, int userId) {
            this.subject = subject;
            this.index = index;
            this.userId = userId;
        }
    }
}
