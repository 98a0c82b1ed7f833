/*
 * Builds a reference string made of the event, a space, the current time from TimeProvider as UTC
 * "yyyy-MM-dd HH:mm:ss" text, a space, and the identity. buildReference returns it as is, and
 * buildReferenceMap wraps it in a new map under the key "reference".
 */
package app.security;

import java.util.HashMap;

public class AnalyticsLogger {
    public static HashMap<String, String> buildReferenceMap(String event, String identity) {
        HashMap<String, String> reference = new HashMap<String, String>();
        reference.put(
                "reference",
                event +
                        " " +
                        TimeProvider
                                .getInstance()
                                .getCurrentTimeString() +
                        " " +
                        identity
        );

        return reference;
    }

    public static String buildReference(String event, String identity) {
        return  event +
                " " +
                TimeProvider
                        .getInstance()
                        .getCurrentTimeString() +
                " " +
                identity;
    }
}
