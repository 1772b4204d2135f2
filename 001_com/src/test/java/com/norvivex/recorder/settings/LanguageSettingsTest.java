package com.norvivex.recorder.settings;

import com.norvivex.recorder.Fx;

import java.util.Locale;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The language lookup behind the settings form: display name to locale.
 */
class LanguageSettingsTest {

    @Test
    void displayNamesLeadToTheirLocales() {
        Fx.start();
        // Every one of the 27 languages has its own display name.
        assertEquals(27, LanguageSettings.LOCALE_MAP.size());
        assertEquals(Locale.ENGLISH, LanguageSettings.createLocale("English"));
        assertEquals(Locale.TRADITIONAL_CHINESE, LanguageSettings.createLocale("Chinese (Traditional)"));
        // The lookup is by exact display name, not by code.
        assertNull(LanguageSettings.createLocale("english"));
        assertNull(LanguageSettings.createLocale("en"));
    }
}
