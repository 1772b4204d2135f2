/*
 * Runtime-retained annotation pairing a setting's name with its text default, readable through
 * reflection.
 */
package com.norvivex.recorder.gui.settings;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface SettingsAnnotation {

    String settingsName();

    String defaultValue();

}
