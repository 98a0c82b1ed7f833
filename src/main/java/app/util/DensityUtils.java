package app.util;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Converts density independent pixels (dp) to pixels for the current display.
 */

public class DensityUtils {

    /**
     * Converts density independent pixels to pixels based on the current display density.
     * Aka dp to px.
     */
    public static float dpToPx(Context context, float dp) {
        // The result is not rounded. Example: density 2.0 turns 16 dp into 32.0 px.
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return displayMetrics.density * dp;
    }
}
