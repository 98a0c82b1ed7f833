/*
 * Hides and shows the soft keyboard. On API 30 and later both public methods work only through the
 * WindowInsetsController of the passed view and return without using the Activity. On older
 * versions they go through the Activity's InputMethodManager and also rewrite the window's soft
 * input mode. Exceptions are swallowed, so a failed call does nothing and reports nothing.
 */
package app.util;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

public class KeyboardUtils {

    /**
     * Close the soft keyboard, if it is open.
     * @param activity
     */
    public static void hideKeyboard(Activity activity, View rootView) {
        try {
            // API 30+: hide the IME through the WindowInsetsController of rootView
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (rootView != null) {
                    WindowInsetsController windowInsetsController = rootView.getWindowInsetsController();
                    if (windowInsetsController != null) {
                        windowInsetsController.hide(WindowInsets.Type.ime());
                    }
                }
                // This return is reached even when rootView or its controller is null, so on API
                // 30+ the InputMethodManager path below is never tried.
                return;
            }

            if (activity != null) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    View view = activity.getCurrentFocus();
                    // hideSoftInputFromWindow needs a window token: the focused view is used if it
                    // has one, otherwise rootView, and if that has none either, the content view.
                    if (view == null || view.getWindowToken() == null) {
                        view = rootView; // search from rootView
                    }
                    if (view == null || view.getWindowToken() == null) {
                        view = activity.findViewById(android.R.id.content); // search from top view
                    }
                    Window window = activity.getWindow();
                    if (window != null) {
                        // setSoftInputMode replaces the whole mode, so the
                        // SOFT_INPUT_STATE_ALWAYS_VISIBLE flag set by showSoftInput is dropped
                        // here.
                        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    }
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        }
        catch (Exception e) {
        }
    }


    /**
     * Show the soft keyboard
     * @param activity
     */
    public static void showKeyboard(Activity activity, View view) {
        // Only NullPointerException is caught here, while hideKeyboard catches every Exception.
        try {
            // API 30+: show the IME through the WindowInsetsController of view
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (view != null) {
                    // Focus goes to the view first so the keyboard has a target.
                    view.requestFocus();
                    WindowInsetsController windowInsetsController = view.getWindowInsetsController();
                    if (windowInsetsController != null) {
                        windowInsetsController.show(WindowInsets.Type.ime());
                    }
                }
                return;
            }

            if (activity != null) {
                view.requestFocus();
                showSoftInput(activity, view);
            }
        }
        catch(NullPointerException e) {
        }
    }

    /**
     * This is the pre-API-30 path: the window is set to keep the keyboard visible and resize for
     * it, then the InputMethodManager is asked to show it for the view; SHOW_IMPLICIT marks the
     * request as not coming directly from the user.
     */
    private static void showSoftInput(Activity activity, View view) {
        Window window = activity.getWindow();
        if(window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

}
