package com.norvivex.recorder.settings;

/**
 * One named setting held as text. Subclasses carry a SettingsAnnotation with the key and the
 * default value of the settings file, and a public no-argument constructor.
 */
public abstract class Settings {

    private final String name;
    private String value;

    protected Settings(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
