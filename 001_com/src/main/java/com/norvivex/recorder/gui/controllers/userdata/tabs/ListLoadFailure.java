package com.norvivex.recorder.gui.controllers.userdata.tabs;

import com.norvivex.recorder.Globals;
import com.norvivex.recorder.export.ExportHView;
import com.norvivex.recorder.utils.LogMask;

import java.util.List;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextAlignment;

/**
 * Turns the exception raised by a recorders-list load into a readable message inside the
 * recorders' {@link TableView}, shown as the table's placeholder.
 */
public final class ListLoadFailure {

    /** Id of the message node set as the table placeholder. */
    static final String NODE_ID = "list-load-failure";

    /** Cap keeps a runaway exception message from turning into a wall of text. */
    static final int MAX_DETAIL_LENGTH = 400;

    /** Maximum width of the wrapped message labels. */
    private static final double MAX_TEXT_WIDTH = 560d;

    private ListLoadFailure() {
    }

    /**
     * Replace the table's placeholder with the failure message.
     *
     * @param table   the recorders table showing the load failure
     * @param failure the exception of the failed load
     */
    public static void show(final TableView<?> table, final Exception failure) {
        final Label title = new Label(Globals.getNotificationString("get_simple_user_list"));
        title.setStyle("-fx-font-weight: bold;");

        final Label detail = new Label(detail(failure));

        for (final Label line : new Label[] {title, detail}) {
            line.setWrapText(true);
            line.setMaxWidth(MAX_TEXT_WIDTH);
            line.setTextAlignment(TextAlignment.CENTER);
        }

        final VBox box = new VBox(6d, new Node[] {title, detail});
        box.setAlignment(Pos.CENTER);
        box.setId(NODE_ID);
        table.setPlaceholder(box);
    }

    /**
     * Drop the rows of the last successful load, disable the export buttons, and
     * {@linkplain #show(TableView, Exception) show} the failure.
     *
     * @param table   the recorders table
     * @param rows    the table's data source, emptied here
     * @param export  the export view whose buttons are disabled
     * @param failure the exception of the failed load
     */
    public static void replaceRows(final TableView<?> table, final List<?> rows, final ExportHView export,
                                   final Exception failure) {
        rows.clear();
        export.disableExportButtons(true);
        show(table, failure);
    }

    /**
     * A load succeeded: revert to table-default placeholder behaviour.
     *
     * @param table the recorders table
     */
    public static void clear(final TableView<?> table) {
        table.setPlaceholder(null);
    }

    /**
     * The exception message, trimmed and capped; the simple class name when there is none.
     */
    public static String detail(final Exception failure) {
        return detail(failure, MAX_DETAIL_LENGTH);
    }

    public static String detail(final Exception failure, final int maxLength) {
        return detail(failure.getMessage(), nameOf(failure), maxLength);
    }

    /**
     * Log-safe: {@link LogMask} scrubs the raw exception text before it reaches the in-table
     * message.
     *
     * @param message   the exception message (may be blank or {@code null})
     * @param fallback  the shown detail when the message is blank
     * @param maxLength the cap
     */
    public static String detail(final String message, final String fallback, final int maxLength) {
        String detail = LogMask.text(message);
        if (detail == null || detail.trim().isEmpty())
            return fallback;
        detail = detail.trim();
        if (detail.length() <= maxLength)
            return detail;
        // A surrogate pair must not be split, or the cap leaves a lone high surrogate and the
        // message renders a replacement character.
        int end = maxLength;
        if (Character.isHighSurrogate(detail.charAt(end - 1)))
            end--;
        return detail.substring(0, end) + "...";
    }

    private static String nameOf(final Exception failure) {
        final String name = failure.getClass().getSimpleName();
        return name.isEmpty() ? failure.getClass().getName() : name;
    }
}
