/*
 * Holds a process-wide, mutable locale that starts as the JVM default locale.
 */
package norvivex;

import java.util.Locale;

public class Globals {
    public static Locale LOCALE = Locale.getDefault();
}
