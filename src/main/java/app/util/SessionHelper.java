package app.util;

import android.app.Activity;
import android.view.WindowManager;

/** Keeps the screen on while valid tickets are shown. */
public class SessionHelper {
    private Activity activity;

    public void attach(Activity activity) {
        this.activity = activity;
    }

    public void start() {
        if (activity != null) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    public void stop() {
        if (activity != null) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }
}
