/*
 * Maps the display names of the supported interface languages to their Locale objects, and stands
 * for the language setting that SettingsManager stores under the name language. The map is filled
 * once, when the class loads, with names fetched through Globals. createLocale turns a stored name
 * back into a Locale by looking it up there.
 */
package com.norvivex.recorder.settings;

import com.norvivex.recorder.Globals;
import com.norvivex.recorder.gui.settings.SettingsAnnotation;

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * SettingsManager reads these annotation values: language is the key in the settings file, and
 * English is the value a new instance receives, which replaces the empty string passed by the
 * constructor.
 */
@SettingsAnnotation(settingsName = "language", defaultValue = "English")
public class LanguageSettings extends Settings {

    /**
     * A TreeMap keeps the entries sorted by their display names, not in insertion order. It is
     * initialized before SETTING_NAME, so both Globals lookups happen while the class loads.
     */
    public static final Map<String, Locale> LOCALE_MAP = createLanguageMap();
    public static final String SETTING_NAME = Globals.getStringString("language_settings");

    public LanguageSettings() {
        super(SETTING_NAME, "");
    }

    private static Map<String, Locale> createLanguageMap() {
        // If two languages had the same display name, the later put would replace the earlier
        // entry, and only one of them would be offered.
        Map<String, Locale> result = new TreeMap<>();

        result.put(Globals.getStringString("language_ar"), new Locale("ar"));
        // Locale turns the country to upper case, so these two entries become zh_CN and zh_TW.
        result.put(Globals.getStringString("language_zh_CN"), new Locale("zh", "cn"));
        result.put(Globals.getStringString("language_zh_TW"), new Locale("zh", "tw"));
        result.put(Globals.getStringString("language_hr"), new Locale("hr"));
        result.put(Globals.getStringString("language_cs"), new Locale("cs"));
        result.put(Globals.getStringString("language_da"), new Locale("da"));
        result.put(Globals.getStringString("language_en"), new Locale("en"));
        result.put(Globals.getStringString("language_fo"), new Locale("fo"));
        result.put(Globals.getStringString("language_fa"), new Locale("fa"));
        result.put(Globals.getStringString("language_fil"), new Locale("fil"));
        result.put(Globals.getStringString("language_fi"), new Locale("fi"));
        result.put(Globals.getStringString("language_fr"), new Locale("fr"));
        result.put(Globals.getStringString("language_de"), new Locale("de"));
        result.put(Globals.getStringString("language_el"), new Locale("el"));
        result.put(Globals.getStringString("language_he"), new Locale("he"));
        result.put(Globals.getStringString("language_hu"), new Locale("hu"));
        result.put(Globals.getStringString("language_id"), new Locale("id"));
        result.put(Globals.getStringString("language_it"), new Locale("it"));
        result.put(Globals.getStringString("language_ja"), new Locale("ja"));
        result.put(Globals.getStringString("language_no"), new Locale("no"));
        result.put(Globals.getStringString("language_pl"), new Locale("pl"));
        result.put(Globals.getStringString("language_pt"), new Locale("pt"));
        result.put(Globals.getStringString("language_ru"), new Locale("ru"));
        result.put(Globals.getStringString("language_sk"), new Locale("sk"));
        result.put(Globals.getStringString("language_es"), new Locale("es"));
        result.put(Globals.getStringString("language_sv"), new Locale("sv"));
        result.put(Globals.getStringString("language_tr"), new Locale("tr"));

        return result;
    }

    public static Locale createLocale(String key) {
        // Gives null for any name that is not one of the keys.
        return LOCALE_MAP.get(key);
    }

}
