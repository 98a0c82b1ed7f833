/*
 * Static helpers that make a dialog's window full screen. hideStatusBar hides the status bar on
 * API 30 and newer. configureDialogWindow removes the title, fills the screen and uses the legacy
 * fullscreen flag below API 30.
 */
package app.dialogs;

import android.app.Dialog;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

class DialogWindowHelper {
    /**
     * Returns silently for a null dialog or window and does nothing below API 30; any exception is
     * logged rather than thrown.
     */
    public static void hideStatusBar(Dialog dialog) {
        if (dialog == null) {
            return; // Safety check
        }

        try {
            if (dialog.getWindow() == null) {
                return; // Safety check
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowInsetsController windowInsetsController = dialog.getWindow().getInsetsController();
                dialog.getWindow().setDecorFitsSystemWindows(false);
                if (windowInsetsController != null) {
                    windowInsetsController.hide(WindowInsets.Type.statusBars());
                }
            }
        } catch (Exception ex) {
            Log.e("ProductVariants", "exception in setting flags", ex);
        }
    }

    public static void configureDialogWindow(Dialog dialog) {
        try {
            // requestFeature throws once content has been added to the window; the exception is
            // caught and logged, and the remaining settings are then skipped.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            dialog.getWindow().setGravity(Gravity.FILL);
        } catch (Exception ex) {
            Log.e("ProductVariants", "exception in setting flags", ex);
        }
    }
}
