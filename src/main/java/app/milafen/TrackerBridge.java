/*
 * Contract for an analytics tracker: attach it to the app, set its language, and record events
 * with a numeric value.
 */
package app.milafen;

import android.app.Application;
import android.content.Context;

public interface TrackerBridge {
    void trackEvent(String s, String s2, double value, String s3);
    void attach(Application app, Context ctx);
	void setLanguage(String language);
}
