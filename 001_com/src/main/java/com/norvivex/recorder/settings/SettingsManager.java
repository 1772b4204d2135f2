/*
 * Loads and stores the registered settings in a JSON file, by default Settings.json resolved
 * against the working directory, and keeps one cached Settings instance per class. The constructor
 * registers the classes, maps each annotation name to its class, then either reads the file or
 * writes the defaults. getSettings hands out cached instances and creates missing ones with their
 * annotation default. Writing walks the classes in registration order and produces
 * {"settings":[{name:value},...]}.
 */
package com.norvivex.recorder.settings;

import com.norvivex.recorder.Globals;
import com.norvivex.recorder.gui.settings.SettingsAnnotation;
import com.norvivex.recorder.utils.AtomicFiles;
import com.norvivex.recorder.utils.JsonFiles;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.LoggerFactory;

public class SettingsManager {


    /**
     * Filled from the file, by getSettings on first request, or by getSettingsJSON when it needs a
     * default.
     */
    private final HashMap<Class, Settings> settings = new HashMap<>();

    private final Path PATH;

    /**
     * Annotation settingsName to class; this is how keys read from the file find their class.
     */
    private HashMap<String, Class> classMap = new HashMap<>();
    /**
     * The LinkedHashSet keeps registration order, which fixes the order of entries in the written
     * file.
     */
    private HashSet<Class> settingsSet = new LinkedHashSet<>();

    private static final Logger LOGGER = Logger.getLogger(SettingsManager.class.getName());

    public SettingsManager() {
        this(Paths.get("Settings.json"));
    }

    public SettingsManager(Path path) {
        PATH = path;

        File file = new File(PATH.toAbsolutePath().toString());

        // Registration must come before fillData, which reads this set; each class needs a
        // SettingsAnnotation, or getAnnotation returns null and fillData throws.
        settingsSet.add(LanguageSettings.class);
        settingsSet.add(TimelineNameColumnSettings.class);
        settingsSet.add(TimelineRowsBySettings.class);
        settingsSet.add(UserListWidthSettings.class);
        settingsSet.add(TlsExceptionsSettings.class);
        fillData();

        // When there is a settings file, we should try to parse it
        if (file.exists()) {
            try {
                // Keys that no registered class claims are skipped; classes absent from the file
                // stay uncached until they are requested or written.
                getSettingsFromJSON(readJSONFromFile());
            } catch (InstantiationException | IllegalAccessException e) {
                e.printStackTrace();
            }
        } else {
            //otherwise write default settings to json
            writeSettingsToJSON();
        }
    }

    private void fillData() {
        for (Class aClass : settingsSet) {
            SettingsAnnotation annotation = (SettingsAnnotation) aClass.getAnnotation(SettingsAnnotation.class);
            // If two classes shared a settingsName, the later one in the set would win.
            classMap.put(annotation.settingsName(), aClass);
        }
    }

    public <T extends Settings> T getSettings(Class<T> c) {
        // Only the first request creates an instance; later calls return that same object, so
        // changes to it are what save writes.
        if (!settings.containsKey(c)) {
            try {
                T s = c.newInstance();
                // The annotation default replaces the constructor's value, for example English in
                // place of LanguageSettings' empty string.
                s.setValue(getDefaultValue(c));
                settings.put(c, s);
            } catch (InstantiationException | IllegalAccessException ex) {
                // On failure nothing is cached and the method returns null.
                LoggerFactory.getLogger(SettingsManager.class.getName()).error(ex.getMessage());
            }
        }
        return (T) settings.get(c);
    }

    /**
     * The annotation default of the setting. Also writes the file of defaults when the file is
     * absent.
     */
    private String getDefaultValue(Class clazz) {

        String result = ((SettingsAnnotation) clazz.getAnnotation(SettingsAnnotation.class)).defaultValue();

        String path = PATH.toAbsolutePath().toString();
        File file = new File(path);

        if (!file.exists()) {
            // If there is no file, we need to write default values
            writeSettingsToJSON();
        }

        return result;
    }

    /**
     * Expects a shape such as {"settings":[{"language":"English"},{"userListWidth":"240"}]}.
     */
    private void getSettingsFromJSON(JSONObject jsonObject) throws InstantiationException, IllegalAccessException {

        // if there is no settings object in jsonObject, there is nothing to read
        if (!jsonObject.has("settings")) {
            return;
        }

        // go through all settings
        JSONArray jsonArray = jsonObject.getJSONArray("settings");
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject settingJSON = jsonArray.getJSONObject(i);

            // every item in settings object is setting with assigned value
            // But we need to search the settings from json by name equality, to recognize the settings class
            for (String keyJSON : settingJSON.keySet()) {
                if (classMap.containsKey(keyJSON)) {
                    // A fresh instance replaces any cached one, so if a key appears twice, the
                    // last value read wins.
                    settings.put(classMap.get(keyJSON), (Settings)
                            classMap.get(keyJSON).newInstance());
                    // String.valueOf turns non-string JSON values such as 240 or false into the
                    // text 240 or false.
                    settings.get(classMap.get(keyJSON)).setValue(String.valueOf(settingJSON.get(keyJSON)));
                }
            }
        }
    }

    public void writeSettingsToJSON() {
        try {
            String json = getSettingsJSON().toString();
            AtomicFiles.writeString(PATH, json, Charset.forName("UTF-8"));
        } catch (IOException ex) {
            // On a write failure the in-memory values are kept, and the error is logged and shown
            // as a notification.
            LOGGER.severe(String.format("Failed to write settings to json file. %s", ex.getMessage()));
            Globals.NOTIFICATION_MANAGER.error(Globals.getNotificationString("error_write_settings_to_json"), ex);
        } catch (InstantiationException | IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    private JSONObject getSettingsJSON() throws InstantiationException, IllegalAccessException {
        JSONArray jsonArray = new JSONArray();

        // go through the settings
        for (Class aClass : settingsSet) {
            // take every setting, annotation and value
            SettingsAnnotation annotation = (SettingsAnnotation) aClass.getAnnotation(SettingsAnnotation.class);

            // Classes not yet requested get their default and are cached, so writing also fills
            // the cache.
            Settings setting = settings.get(aClass);
            if (setting == null) {
                setting = (Settings) aClass.newInstance();
                setting.setValue(annotation.defaultValue());
                settings.put(aClass, setting);
            }

            // A null value is written as the annotation default.
            String value = setting.getValue() != null ? setting.getValue() : annotation.defaultValue();
            jsonArray.put(new JSONObject().put(annotation.settingsName(), value));

        }

        return new JSONObject().put("settings", jsonArray);
    }

    private JSONObject readJSONFromFile() {
        StringBuilder response = new StringBuilder();
        try (Stream<String> stream = Files.lines(PATH)) {
            // Lines are appended without separators; JSON needs no line breaks between tokens.
            stream.forEach(response::append);
        } catch (IOException ex) {
            LOGGER.severe(String.format("Failed to read json file %s. %s", PATH, ex.getMessage()));
            Globals.NOTIFICATION_MANAGER.error(String.format("%s %s.", Globals.getNotificationString("read_json"), PATH), ex);
        }
        // An empty or blank file gives an empty object, which getSettingsFromJSON treats as having
        // no settings.
        if (response.toString().trim().length() > 0) {
            // May rewrite the file when anything besides whitespace follows the first object.
            return JsonFiles.parseAndDropTail(PATH, response.toString(), Charset.forName("UTF-8"));
        }
        return new JSONObject();
    }

    public void save() {
        writeSettingsToJSON();
    }
}
