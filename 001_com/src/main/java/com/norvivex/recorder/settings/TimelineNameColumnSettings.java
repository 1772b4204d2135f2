package com.norvivex.recorder.settings;

import com.norvivex.recorder.gui.settings.SettingsAnnotation;

/**
 * Width of the timeline's name column in pixels, stored as plain pixels.
 * {@code auto} (the default) means the width is fit automatically, as does any
 * unreadable stored value.
 */
@SettingsAnnotation(settingsName = "timelineNameColumnWidth", defaultValue = "auto")
public class TimelineNameColumnSettings extends Settings {

    /**
     * Stored for automatic width. widthOf maps this, like any non-number, to -1.
     */
    public static final String AUTO = "auto";

    public TimelineNameColumnSettings() {
        super("timelineNameColumnWidth", AUTO);
    }

    /**
     * The stored width in pixels, or {@code -1} when it should be fit automatically
     * ({@code auto}, missing, unparsable, or not a positive finite number).
     */
    public static double widthOf(String value) {
        if (value == null) {
            return -1;
        }
        try {
            double width = Double.parseDouble(value.trim());
            // "NaN" and "Infinity" parse but are not finite. These, along with 0 and negatives,
            // all yield -1, so a stored "0" means auto.
            return Double.isFinite(width) && width > 0 ? width : -1;
        } catch (NumberFormatException notAWidth) {
            return -1;
        }
    }

    /** The {@code auto} token, or the rounded width for a pixel value. */
    public static String valueOf(double width) {
        // For example, 240.4 becomes "240" and 240.5 becomes "241". A non-positive or non-finite
        // width is stored as "auto".
        return width > 0 && Double.isFinite(width) ? Long.toString(Math.round(width)) : AUTO;
    }

}
