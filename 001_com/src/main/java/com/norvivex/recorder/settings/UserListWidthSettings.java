package com.norvivex.recorder.settings;

import com.norvivex.recorder.gui.settings.SettingsAnnotation;

/**
 * Width of the User List panel in pixels.
 * {@code auto} (the default) means the width is adaptive, as does any
 * unreadable stored value.
 */
@SettingsAnnotation(settingsName = "userListWidth", defaultValue = "auto")
public class UserListWidthSettings extends Settings {

    /**
     * Stored for adaptive width. widthOf maps this, like any non-number, to -1.
     */
    public static final String AUTO = "auto";

    public UserListWidthSettings() {
        super("userListWidth", AUTO);
    }

    /**
     * The stored width in pixels, or {@code -1} when it should be adaptive
     * ({@code auto}, missing, unparsable, or not a positive finite number).
     */
    public static double widthOf(String value) {
        if (value == null) {
            return -1;
        }
        try {
            double width = Double.parseDouble(value.trim());
            // "NaN", "Infinity", 0 and negatives all yield -1, so a stored "0" means adaptive.
            return Double.isFinite(width) && width > 0 ? width : -1;
        } catch (NumberFormatException notAWidth) {
            return -1;
        }
    }

    /** The {@code auto} token, or the rounded width for a pixel value. */
    public static String valueOf(double width) {
        // For example, 300.4 becomes "300" and 300.5 becomes "301". A non-positive or non-finite
        // width is stored as "auto".
        return width > 0 && Double.isFinite(width) ? Long.toString(Math.round(width)) : AUTO;
    }

}
