/*
 * Shows a frosted layer over other content with a message, a progress bar, an optional time-left
 * estimate and an optional Cancel button. Callers push progress through setProgress, which
 * extrapolates the remaining time from a baseline sample. UI changes from setProgress and
 * updateLayer go through Platform.runLater. The layer is reused through updateLayer, but the
 * button exists only if the constructor got a cancel action.
 */
package com.norvivex.recorder.gui.commons;

import com.norvivex.recorder.Globals;

import java.time.Duration;
import java.time.temporal.ChronoUnit;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Pair;

/**
 * Works like a message but temporary blocks a control flow.
 * Shows a message and a progress. The layer can be re-used
 * with a new message via {@link #updateLayer}.
 */
public class BlockLayer extends StackPane {

    private static final String ID = "block-layer";
    private static final String BLOCK_REGION_STYLE_CLASS = "block-region";
    private static final String CONTENT_BOX_STYLE_CLASS = "content-box";
    private static final String PROGRESS_PROGRESS_BAR_STYLE_CLASS = "progress-bar";

    /**
     * Minimum seconds between the baseline sample and a newer one before the time-left label is
     * refreshed and the baseline moved forward.
     */
    private static final int PROGRESS_UPDATE_THRESHOLD_SECS = 2;

    private final Label textLabel;
    private final ProgressBar progressBar;
    private final Label timeEstimationLabel;
    private Button cancel;

    /**
     * Pairs a System.nanoTime timestamp with the progress value at that moment; null until the
     * first setProgress call made with estimation on.
     */
    private Pair<Long, Double> prevProgress;
    private boolean showTimeEstimation;

    public BlockLayer(String text) {
        this(text, null, false);
    }

    public BlockLayer(String text, Runnable onCancel, boolean showTimeEstimation) {
        super();
        this.showTimeEstimation = showTimeEstimation;

        getStylesheets().add(getClass().getResource("/style/BlockLayer.css").
                toExternalForm());
        setId(ID);

        Region blockRegion = new Region();
        blockRegion.getStyleClass().add(BLOCK_REGION_STYLE_CLASS);
        blockRegion.setEffect(Globals.FROST_EFFECT);

        ProgressIndicator progressIndicator = new ProgressIndicator();
        progressIndicator.setProgress(-1f);

        timeEstimationLabel = new Label();
        timeEstimationLabel.setWrapText(true);

        textLabel = new Label(text);
        textLabel.setWrapText(true);

        progressBar = new ProgressBar();
        progressBar.getStyleClass().add(PROGRESS_PROGRESS_BAR_STYLE_CLASS);
        HBox.setHgrow(progressBar, Priority.ALWAYS);

        VBox contentBox = new VBox(textLabel, progressBar, timeEstimationLabel);
        contentBox.getStyleClass().add(CONTENT_BOX_STYLE_CLASS);

        if (onCancel != null) {
            cancel = new Button("Cancel");
            cancel.setOnAction(event -> onCancel.run());

            contentBox.getChildren().add(cancel);
        }

        // The block region is added first so it lies beneath the content box in the stack.
        getChildren().addAll(blockRegion, contentBox);
    }

    /**
     * Formats hours:minutes:seconds with minutes and seconds padded to two digits and hours
     * unpadded, using only the whole seconds from getSeconds; 3725 s gives 1:02:05 and -3725 s
     * gives -1:02:05.
     */
    public static String formatDuration(Duration duration) {
        long seconds = duration.getSeconds();
        long absSeconds = Math.abs(seconds);
        String positive = String.format(
                "%d:%02d:%02d",
                absSeconds / 3600,
                (absSeconds % 3600) / 60,
                absSeconds % 60);
        return seconds < 0 ? "-" + positive : positive;
    }

    public void setProgress(double value) {
        if (showTimeEstimation) {
            long now = System.nanoTime();

            if (prevProgress == null) {
                // base line
                prevProgress = new Pair<>(now, value);
            } else {
                // estimate
                Long prevTs = prevProgress.getKey();
                Double prevProgressValue = prevProgress.getValue();

                // Linear extrapolation: the remaining fraction divided by the fraction gained
                // since the baseline, times the elapsed nanos. For example, a baseline of 0.2 and
                // a value of 0.4 three seconds later give 0.6 / 0.2 * 3e9 = 9e9 ns, shown as
                // 0:00:09.
                double left = 1f - value;
                long dt = now - prevTs;
                double dp = value - prevProgressValue;
                long timeLeftNanos = (long) ((left / dp) * dt);
                Duration duration = Duration.of(timeLeftNanos, ChronoUnit.NANOS);
                String estimation = formatDuration(duration);

                // The estimate is computed on every call, but it is shown, and the baseline
                // advanced, only after two seconds have passed since the baseline.
                if (dt / 1e9 >= PROGRESS_UPDATE_THRESHOLD_SECS) {
                    Platform.runLater(() -> timeEstimationLabel.setText(String.format("Time left: %s", estimation)));

                    prevProgress = new Pair<>(now, value);
                }
            }
        }

        Platform.runLater(() -> progressBar.setProgress(value));
    }

    /**
     * Rewires the existing button, where a null action leaves it with no handler, and replaces the
     * text; prevProgress and the time-left text are kept as they were.
     */
    public void updateLayer(String newText, Runnable onCancel, boolean showTimeEstimation) {
        this.showTimeEstimation = showTimeEstimation;

        if (cancel != null)
            cancel.setOnAction(onCancel == null ? null : event -> onCancel.run());

        Platform.runLater(() -> textLabel.setText(newText));
    }
}
