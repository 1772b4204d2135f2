package norvivex.dc.common;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Helpers for reporting exceptions in log messages.
 */
public final class ExceptionUtils {

    private ExceptionUtils() {
    }

    /**
     * Returns the stack trace of the given throwable, with its causes, as text.
     */
    public static String buildStackTrace(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
