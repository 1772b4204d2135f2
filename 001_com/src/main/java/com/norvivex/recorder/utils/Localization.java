package com.norvivex.recorder.utils;

import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Logger;

/**
 * Looks texts up in the resource bundles.
 */
public final class Localization {

    private static final Logger LOGGER = Logger.getLogger(Localization.class.getName());

    private Localization() {}

    /**
     * The text under the key. Without a bundle (before Globals.initLanguage has loaded them) or
     * without the key, the key itself is returned.
     */
    public static String getBundleString(ResourceBundle resourceBundle, String key) {
        if (resourceBundle == null) {
            return key;
        }
        try {
            return resourceBundle.getString(key);
        } catch (MissingResourceException e) {
            LOGGER.warning(String.format("No text for the key %s in %s", key, resourceBundle.getBaseBundleName()));
            return key;
        }
    }
}
