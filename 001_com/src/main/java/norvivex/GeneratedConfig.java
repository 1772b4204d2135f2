package norvivex;

public class GeneratedConfig {

    public static final String TYPE = "WUNDERKIND-TR";


    public static final String THEME = "NORVIVEX";


    /**
     * Major, minor, build
     */
    public static final String VERSION = "0.8.31";


    /**
     * Yields "NORVIVEX-WUNDERKIND-TR-0.8.31"; callers inline this constant, so recompile them after
     * changes.
     */
    public static final String APP_RELEASE = THEME + "-" + TYPE + "-" + VERSION;
}
