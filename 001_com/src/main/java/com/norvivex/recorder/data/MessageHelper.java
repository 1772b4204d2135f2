/*
 * Splits an optional leading four-character tag off message text and returns the rest and the tag
 * under the keys text and subtype, which Message.fromJson reads.
 */
package com.norvivex.recorder.data;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class MessageHelper {

    /**
     * Because lookingAt matches only at the start, "AB12: hi" yields AB12 and "hi", while "ab12:
     * hi" stays whole with the Default value, as blank input does.
     */
    private static final Pattern TAG = Pattern.compile("([A-Z0-9]{4}): ");

    public static Map<String, String> parseMessageText(String messageText) {
        Map<String, String> messageInfo = new HashMap<>();
        if (StringUtils.isBlank(messageText)) {
            messageInfo.put("text", "");
            messageInfo.put("subtype", MessageSubtype.Default.getValue());
            return messageInfo;
        }
        Matcher matcher = TAG.matcher(messageText);
        if (matcher.lookingAt()) {
            messageInfo.put("text", messageText.substring(matcher.end()));
            messageInfo.put("subtype", matcher.group(1));
        } else {
            messageInfo.put("text", messageText);
            messageInfo.put("subtype", MessageSubtype.Default.getValue());
        }
        return messageInfo;
    }
}
