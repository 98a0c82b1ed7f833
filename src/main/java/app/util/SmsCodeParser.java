package app.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the one-time code out of an SMS text: the first run of four or more digits. A text without
 * one is returned as it is.
 */
public class SmsCodeParser {

    private static final Pattern CODE = Pattern.compile("\\d{4,}");

    public String extractCode(String message) {
        if (message == null) {
            return "";
        }
        Matcher m = CODE.matcher(message);
        return m.find() ? m.group() : message;
    }
}
