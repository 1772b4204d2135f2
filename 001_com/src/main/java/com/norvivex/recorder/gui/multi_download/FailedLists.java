package com.norvivex.recorder.gui.multi_download;

import com.norvivex.recorder.gui.controllers.userdata.tabs.ListLoadFailure;

import java.util.ArrayList;
import java.util.List;

/**
 * An ordered, thread safe collection of lines for the failed list detail
 * text. Failures show before lines about left out calls.
 */
final class FailedLists
{
    /** Most lines shown in total; failures are picked first, then left out calls. */
    static final int MAX_LISTED = 10;

    /** Longest reason text kept for a single line. */
    static final int MAX_REASON_LENGTH = 200;

    /** How many call ids of left out calls are named before the rest is only counted. */
    static final int MAX_IDS = 5;

    /**
     * One entry of the detail text. The failure flag decides which pass of describe picks it.
     */
    private static final class Line
    {
        final String text;
        final boolean failure;

        Line(String text, boolean failure)
        {
            this.text = text;
            this.failure = failure;
        }
    }

    private final List<Line> lines = new ArrayList<>();

    /**
     * Records a failed list of the given owner and kind.
     */
    synchronized void add(String owner, String kind, Exception failure)
    {
        // Runs of whitespace, line breaks included, become single spaces, so each entry stays on
        // one line of the text.
        String reason = ListLoadFailure.detail(failure, MAX_REASON_LENGTH).replaceAll("\\s+", " ");
        lines.add(new Line(owner + " - " + kind + ": " + reason, true));
    }

    /**
     * Records calls that were left out because their dates could not be read.
     * These lines do not count as failures.
     */
    synchronized void addLeftOut(String owner, String kind, List<Integer> callIds)
    {
        // An empty id list records nothing.
        int count = callIds.size();
        if (count == 0) {
            return;
        }

        StringBuilder named = new StringBuilder();
        // For the ids 1 to 7 this gives "1, 2, 3, 4, 5 and 2 more".
        for (int i = 0; i < Math.min(count, MAX_IDS); i++) {
            if (i > 0) {
                named.append(", ");
            }
            named.append(callIds.get(i));
        }
        if (count > MAX_IDS) {
            named.append(" and ").append(count - MAX_IDS).append(" more");
        }

        // For one id: "1 call left out, its date could not be read (call id 7)". Otherwise the
        // plural forms are used.
        boolean one = count == 1;
        String text = owner + " - " + kind + ": "
                + (one ? "1 call left out, its date" : count + " calls left out, their dates")
                + " could not be read (call id" + (one ? " " : "s ") + named + ")";
        lines.add(new Line(text, false));
    }

    /** Records a failure line under a caller chosen heading. */
    synchronized void addReason(String subject, String reason)
    {
        String text = ListLoadFailure.detail(reason, "?", MAX_REASON_LENGTH).replaceAll("\\s+", " ");
        lines.add(new Line(subject + ": " + text, true));
    }

    synchronized boolean isEmpty()
    {
        return lines.isEmpty();
    }

    synchronized int size()
    {
        return lines.size();
    }

    synchronized void clear()
    {
        lines.clear();
    }

    /** The lines to display: failures first, left out calls after, with a count of the lines not shown. */
    synchronized String describe()
    {
        // Failures take the MAX_LISTED slots first, and left out lines fill what remains. Shown
        // lines still print in the order they were added. For example, 8 failures and 4 left out
        // lines show all 8 failures, the first 2 left out lines, then "... (+2)".
        boolean[] shown = new boolean[lines.size()];
        int count = 0;
        for (int i = 0; i < lines.size() && count < MAX_LISTED; i++) {
            if (lines.get(i).failure) {
                shown[i] = true;
                count++;
            }
        }
        for (int i = 0; i < lines.size() && count < MAX_LISTED; i++) {
            if (!lines.get(i).failure) {
                shown[i] = true;
                count++;
            }
        }

        StringBuilder text = new StringBuilder();
        for (int i = 0; i < lines.size(); i++) {
            if (shown[i]) {
                if (text.length() > 0) {
                    text.append('\n');
                }
                text.append(lines.get(i).text);
            }
        }
        // Here count is the number of lines shown, so this adds how many were hidden.
        if (lines.size() > count) {
            text.append("\n... (+").append(lines.size() - count).append(')');
        }
        return text.toString();
    }
}
