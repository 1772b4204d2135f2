/*
 * Holds process-wide shared state: singletons such as the thread pool, window manager,
 * notification manager and settings manager, fixed constants, and locale-dependent resource
 * bundles. When the class first loads, the static block calls initLanguage, which reads the
 * language setting through SETTINGS_MANAGER, loads five bundles and derives the application name,
 * icon and minimum stage sizes from them. Static initializers run top to bottom, so
 * SETTINGS_MANAGER must stay declared above the static block.
 */
package com.norvivex.recorder;

import com.norvivex.recorder.data.Server;
import com.norvivex.recorder.data.User;
import com.norvivex.recorder.gui.WindowManager;
import com.norvivex.recorder.gui.controllers.onmap.OnmapSettings;
import com.norvivex.recorder.journal.StandardUserNotificationManger;
import com.norvivex.recorder.journal.UserNotificationManager;
import com.norvivex.recorder.network.ConnectionManager;
import com.norvivex.recorder.network.file.DownloadAttachmentManager;
import com.norvivex.recorder.settings.LanguageSettings;
import com.norvivex.recorder.settings.SettingsManager;
import com.norvivex.recorder.utils.Localization;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.scene.effect.BoxBlur;
import javafx.scene.effect.Effect;
import javafx.scene.image.Image;

@SuppressWarnings({"unused", "RedundantSuppression"})
public class Globals {

    // A cached pool starts a new thread whenever no idle one is free, with no upper bound, and
    // drops threads that stay idle for sixty seconds.
    public static final ExecutorService EXECUTOR_SERVICE = Executors.newCachedThreadPool();
    public static final DownloadAttachmentManager DOWNLOAD_ATTACHMENT_MANAGER = new DownloadAttachmentManager();
    public static final Effect FROST_EFFECT = new BoxBlur(10, 10, 3);
    public static final WindowManager WINDOW_MANAGER = new WindowManager();
    public static final UserNotificationManager NOTIFICATION_MANAGER = new StandardUserNotificationManger();

    //DATE MASK
    public static final String DATE_MASK = "yyyy-MM-dd'T'HH:mm:ssXXX";
    // Like DATE_MASK but with three digits of milliseconds; XXX writes the offset as +hh:mm, or Z
    // for zero.
    public static final String DATE_MASK_WITH_MS= "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";

    //DEFAULT PORTS
    public static final int DEFAULT_RECORDER_PORT = 8082;
    public static final int DEFAULT_GATE_PORT = 4000;

    //BANNED user NAME
    public static final String BANNED_USER_NAME = "recorder";

    //REPORT URL
    public static final String REPORT_URL = "YOUR_SENTRY_DSN";

    //PATH
    public static final String DIRECTORY_SEPARATOR = File.separator;

    //SETTINGS
    public static final OnmapSettings SETTINGS = new OnmapSettings();

    // Set by initLanguage from the bundles, along with the four fields below, at class loading and
    // again on each later call.
    public static String APP_NAME;
    public static Image MAIN_ICON;
    public static double MIN_HEIGHT_STAGE;
    public static double MIN_WIDTH_STAGE;
    public static double KENWOOD_MIN_WIDTH_STAGE;
    public static boolean IS_ON_RECORDING = false;

    // volatile so that a manager stored by one thread is seen by readers on other threads.
    public static volatile ConnectionManager CONNECTION_MANAGER;

    public static Server SERVER = new Server();

    public static boolean VIDEO_GROUP_CALLS_MERGE = true;

    private static ResourceBundle NORVIVEX_BUNDLE;
    private static ResourceBundle VALUES_BUNDLE;
    private static ResourceBundle STRINGS_BUNDLE;
    private static ResourceBundle NOTIFICATION_BUNDLE;
    private static ResourceBundle JOURNAL_BUNDLE;
    // Each add copies the backing array, and iteration works on a snapshot, so readers never get
    // ConcurrentModificationException.
    private static List<User> userList = new CopyOnWriteArrayList<>();

    public static final String tls_54 = "5.4";
    public static final String tls_55 = "5.5";
    public static final String tls_56 = "5.6+";

    // Settings
    public static final SettingsManager SETTINGS_MANAGER = new SettingsManager();

    // Locale
    public static String LocaleName = "en";

    static {
        // Runs once, when Globals is first initialized, and needs SETTINGS_MANAGER, which is why
        // that field sits above.
        initLanguage();
    }

    /**
     * Get locale from settings.
     *
     * @return {@code Locale} created from the settings value.
     */
    public static Locale getLocale() {
        // Also overwrites LocaleName with the setting's current value on every call.
        LocaleName = SETTINGS_MANAGER.getSettings(LanguageSettings.class).getValue();
        return LanguageSettings.createLocale(LocaleName);
    }

    public static void initLanguage() {
        // With the root locale as default, a requested locale that has no bundle of its own falls
        // back to the base bundle instead of one for the machine's language.
        Locale.setDefault(new Locale(""));
        Locale locale = getLocale();
        // A null locale from createLocale loads each bundle for that default locale.
        VALUES_BUNDLE = locale != null ? ResourceBundle.getBundle("values.values", locale)
                                                : ResourceBundle.getBundle("values.values");
        STRINGS_BUNDLE = locale != null ? ResourceBundle.getBundle("lang.strings", locale)
                                                : ResourceBundle.getBundle("lang.strings");
        NORVIVEX_BUNDLE = locale != null ? ResourceBundle.getBundle("lang.norvivex", locale)
                                                : ResourceBundle.getBundle("lang.norvivex");
        NOTIFICATION_BUNDLE = locale != null ? ResourceBundle.getBundle("lang.ErrorMessages", locale)
                                                : ResourceBundle.getBundle("lang.ErrorMessages");
        JOURNAL_BUNDLE = locale != null ? ResourceBundle.getBundle("lang.JournalStrings", locale)
                                                : ResourceBundle.getBundle("lang.JournalStrings");

        APP_NAME = getNorvivexString("app_name");
        MAIN_ICON = new Image(getValueString("main_icon_path"));
        // Parsed as long, then widened: a value such as 600.5 throws NumberFormatException, and
        // during class loading that fails the initialization of Globals.
        MIN_HEIGHT_STAGE = Long.parseLong(getValueString("min_height_stage"));
        MIN_WIDTH_STAGE = Long.parseLong(getValueString("min_width_stage"));
        KENWOOD_MIN_WIDTH_STAGE = Long.parseLong(getValueString("kenwood_min_width_stage"));
    }

    public static String getNorvivexString(final String value) {
        return getBundleString(NORVIVEX_BUNDLE, value);
    }

    // Of these getters, only this one has a fallback: while STRINGS_BUNDLE is still null it loads
    // the English strings bundle.
    public static String getStringString(final String value) {
        ResourceBundle rb = STRINGS_BUNDLE != null
            ? STRINGS_BUNDLE
            : ResourceBundle.getBundle("lang.strings", Locale.ENGLISH);

        return getBundleString(rb, value);
    }

    public static String getJournalString(final String value) {
        return getBundleString(JOURNAL_BUNDLE, value);
    }

    public static String getNotificationString(final String value) {
        return getBundleString(NOTIFICATION_BUNDLE, value);
    }

    public static String getValueString(final String value) {
        return getBundleString(VALUES_BUNDLE, value);
    }

    public static String getBundleString(final ResourceBundle resourceBundle, final String value) {
        return Localization.getBundleString(resourceBundle, value);
    }

    // Returns the shared list itself, so changes made through it are seen everywhere.
    public static List<User> getUserList() {
        return userList;
    }

    public static void putUser(User user) { userList.add(user); }

}
