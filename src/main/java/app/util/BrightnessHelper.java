/*
 * Raises the activity window's brightness to one of a fixed ladder of levels above the brightness
 * remembered beforehand, and can put the remembered value back. storeOriginalBrightness must run
 * first: it records the starting brightness and calls selectLevel, which sets levelIndex for
 * adjustBrightness. restoreBrightness applies the stored value. A single shared instance comes
 * from getInstance, so stored values carry across activities.
 */
package app.util;

import android.app.Activity;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;

import java.util.ArrayList;

public class BrightnessHelper {
    private static BrightnessHelper instance = null;

    /**
     * Window brightness on the 0 to 1 scale of LayoutParams.screenBrightness; -1 means nothing is
     * recorded, and as a window value it means no override.
     */
    private float originalBrightness = -1.0f;
    /**
     * System setting scaled from 0..255 to 0..1; used in place of originalBrightness while that is
     * still -1.
     */
    private float systemBrightness = -1.0f;
    private int levelIndex = 0;
    private final ArrayList<Float> brightnessLevels = new ArrayList<>();

    private BrightnessHelper() {
        brightnessLevels.add(0.8f);
        brightnessLevels.add(1.0f);
    }

    /**
     * Picks the first level strictly above the current brightness, or the last level if none is.
     * Example: a system setting of 102 gives 0.4, so index 0 (0.8). 204 gives 0.8, which steps
     * past 0.8 to index 1 (1.0). 255 gives 1.0, runs off the end and stays at index 1.
     */
    private void selectLevel() {
        float current = originalBrightness;

        if ((current == -1) && (systemBrightness > 0)) {
            current = systemBrightness;
        }

        levelIndex = 0;
        float level = brightnessLevels.get(levelIndex);

        while (level <= current) {
            levelIndex++;
            // Stepping back after running off the end keeps levelIndex inside the list.
            if (levelIndex >= brightnessLevels.size()) {
                levelIndex--;
                break;
            }

            level = brightnessLevels.get(levelIndex);
        }
    }

    public static BrightnessHelper getInstance() {
        if (instance == null) {
            instance = new BrightnessHelper();
        }

        return instance;
    }

    /**
     * Sets the window's screenBrightness and adds FLAG_BLUR_BEHIND; a null activity is ignored,
     * and exceptions are only logged.
     */
    private void applyBrightness(Activity activity, float brightness) {
        try {
            if (activity != null) {
                WindowManager.LayoutParams layoutpars = activity.getWindow().getAttributes();
                layoutpars.screenBrightness = brightness;
                activity.getWindow().setAttributes(layoutpars);
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
            }

        } catch(Exception exception) {
            Log.e("BrightnessHelper", "Exception in setBrightness", exception);
        }
    }

    /**
     * Applies the level at levelIndex, which storeOriginalBrightness should have chosen first.
     */
    public void adjustBrightness(Activity activity) {

        if (levelIndex >= brightnessLevels.size()) {
            selectLevel();
        }

        float newBrightness = brightnessLevels.get(levelIndex);
        float current = originalBrightness;


        if ((current == -1) && (systemBrightness > 0)) {
            current = systemBrightness;
        }

        if (current > newBrightness) {
            selectLevel();
        }

        new StringBuilder().append("adjustBrightness, new brightness value :").append(newBrightness);
        applyBrightness(activity, newBrightness);
    }

    public void restoreBrightness(Activity activity) {
        new StringBuilder().append("restoreBrightness, new brightness value :").append(originalBrightness);
        // If originalBrightness is still -1, this writes the window's no-override value, which
        // hands brightness back to the system setting.
        applyBrightness(activity, originalBrightness);
    }

    public void storeOriginalBrightness(Activity activity) {
        WindowManager.LayoutParams layoutpars = activity.getWindow().getAttributes();

        // On the first call it reads the system setting and keeps originalBrightness at -1 unless
        // the setting is missing; later calls take the window's current value.
        if (originalBrightness == -1)
        {
            try
            {
                int systemBrightnessValue = Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
                systemBrightness = systemBrightnessValue / 255.0f;

            } catch(Settings.SettingNotFoundException e)
            {
                e.printStackTrace();
                originalBrightness = layoutpars.screenBrightness;
            }
        }
        else
        {
            originalBrightness = layoutpars.screenBrightness;
        }

        new StringBuilder().append("storeOriginalBrightnessSettings, user brightness value :").append(originalBrightness);
        selectLevel();
    }
}
