package com.norvivex.recorder.settings;

import com.norvivex.recorder.gui.settings.SettingsAnnotation;

import java.util.Locale;

/**
 * How the timeline groups its rows: by user ({@code user}, the default) or by
 * channel ({@code channel}), stored as a plain token.
 */
@SettingsAnnotation(settingsName = "timelineRowsBy", defaultValue = "user")
public class TimelineRowsBySettings extends Settings {

    public static final String USER = "user";
    public static final String CHANNEL = "channel";

    public TimelineRowsBySettings() {
        super("timelineRowsBy", USER);
    }

    /** Whether the stored token should rather group by channel. */
    public static boolean isChannel(String value) {
        // The token is trimmed and lower-cased, so " Channel " groups by channel. Null or anything
        // else, including typos, groups by user. Locale.ROOT keeps the result independent of the
        // default locale.
        return value != null && CHANNEL.equals(value.trim().toLowerCase(Locale.ROOT));
    }

    /** The stored token for the picked grouping. */
    public static String valueOf(boolean byChannel) {
        return byChannel ? CHANNEL : USER;
    }

}
