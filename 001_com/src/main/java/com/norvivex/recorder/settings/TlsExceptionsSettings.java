/*
 * Holds the tlsAllowExceptions setting, a text flag whose default is false in both annotation and
 * constructor.
 */
package com.norvivex.recorder.settings;

import com.norvivex.recorder.gui.settings.SettingsAnnotation;

@SettingsAnnotation(settingsName = "tlsAllowExceptions", defaultValue = "false")
public class TlsExceptionsSettings extends Settings {
    public TlsExceptionsSettings() {
        super("tlsAllowExceptions", "false");
    }
}
