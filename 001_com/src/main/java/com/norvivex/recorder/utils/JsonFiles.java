package com.norvivex.recorder.utils;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.util.logging.Logger;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Reads JSON config files whose first object may be followed by extra content.
 *
 * A complete object is taken as the file, and a file holding anything besides
 * whitespace after it is written back without its tail.
 */
public final class JsonFiles {

    private static final Logger LOGGER = Logger.getLogger(JsonFiles.class.getName());

    private JsonFiles() {}

    /**
     * Whether the text holds anything besides whitespace after the first JSON
     * value.
     */
    public static boolean hasTrailingContent(String text) {
        // nextValue consumes one JSON value. nextClean then skips whitespace and returns 0 only at
        // the end of the text. For example, {"a":1} followed by a newline gives false, and {"a":1}
        // x gives true.
        JSONTokener tokener = new JSONTokener(text);
        tokener.nextValue();
        return tokener.nextClean() != 0;
    }

    /**
     * Parses the whole-file text as a JSON object; when content follows the
     * object, the file is written again with nothing after it.
     */
    public static JSONObject parseAndDropTail(Path file, String text, Charset charset) {
        // Malformed text throws JSONException to the caller before any rewrite.
        JSONObject json = new JSONObject(text);
        if (hasTrailingContent(text)) {
            try {
                // The file is rewritten from the parsed object, so its original formatting and key
                // order are not kept.
                AtomicFiles.writeString(file, json.toString(), charset);
                LOGGER.warning(String.format("%s held content after its JSON object (REC-213), the file was rewritten without it.", file.getFileName()));
            } catch (IOException e) {
                // The object is parsed already, so it is still returned.
                LOGGER.warning(String.format("%s holds content after its JSON object (REC-213) and could not be rewritten: %s", file.getFileName(), e.getMessage()));
            }
        }
        // Returned whether or not the rewrite succeeded.
        return json;
    }

}
