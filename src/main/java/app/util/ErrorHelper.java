/*
 * Turns failed API replies into user feedback and navigation. handleError is the entry point: it
 * ignores replies when the activity is gone, then handleErrorCode maps the result code to a toast,
 * a message dialog, a logout or a redirect into AppStartActivity at a numbered stage. It returns
 * true when the reply has been dealt with. Redirects after session loss are deferred through
 * WalletSdk so they run when online, and the dismiss listeners of some dialogs trigger logout.
 * getErrorText and getValidationMessage only build strings from an ErrorInfo for callers to show.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import androidx.fragment.app.FragmentManager;

import net.valdeza.turunjoukkoliikenne.R;
import net.valdeza.turunjoukkoliikenne.activities.ui.appstart.AppStartActivity;

import app.account.WalletSdk;
import app.dialogs.MessageDialog;
import app.model.ApiResponse;
import app.startup.AppInitializer;
import errors.ErrorUtils;

public class ErrorHelper {

    /**
     * Treats the activity as gone when it is null, when a transition is running on API 26 and
     * later, or when it is both destroyed and finishing.
     */
    private static boolean isActivityGone(Activity activity) {
        if (activity == null) return true;

        if (android.os.Build.VERSION.SDK_INT >= 26) {
            if (activity.isActivityTransitionRunning()) return true;
        }

        if (activity.isDestroyed() && activity.isFinishing()) {
            return true;
        }
        return false;
    }

    /**
     * Maps a few codes to fixed strings; code 27 uses the server message when it is non-empty. Any
     * other code, or code 27 with an empty message, gives an empty string.
     */
    public static String getErrorText(ErrorUtils.ErrorInfo error, Context context) {
        String retval = "";
        switch(error.getCode()) {
            case 1:
                retval = context.getString(R.string.dlg_bad_connection_title);
                break;
            case 5:
                retval = context.getString(R.string.dlg_otp_lost_message);
                break;
            case 18:
                retval = context.getString(R.string.dlg_need_verify_email_message);
                break;
            case 27:
                if (error.getMessage() != null && !"".equals(error.getMessage())) {
                    retval = error.getMessage();
                }
                break;
        }
        return retval;
    }

    /**
     * For code 31 the raw message is searched for field keys in the order below, and the first
     * match wins. For example, a message naming both consumer_str_email and consumer_str_city
     * gives the email text. A message with no known key is returned as is, and other codes return
     * getMessage.
     */
    public static String getValidationMessage(ErrorUtils.ErrorInfo error,  Context context) {

        String retval = "";
        if (error.getCode() == 31) {
            String message = error.getRawMessage();

            if (message.contains("consumer_str_telephone")) {
                retval = context.getString(R.string.text_validator_invalid_phone);
            } else if (message.contains("consumer_str_email")) {
                retval = context.getString(R.string.text_validator_invalid_email);
            } else if (message.contains("consumer_str_firstname")) {
                retval = context.getString(R.string.text_validator_invalid_first_name);
            } else if (message.contains("consumer_str_lastname")) {
                retval = context.getString(R.string.text_validator_invalid_last_name);
            } else if (message.contains("consumer_str_postcode")) {
                retval = context.getString(R.string.text_validator_invalid_postcode);
            } else if (message.contains("consumer_str_address1")) {
                retval = context.getString(R.string.text_validator_invalid_address);
            } else if (message.contains("consumer_str_city")) {
                retval = context.getString(R.string.text_validator_invalid_city);
            } else if (message.contains("consumer_str_ssn")) {
                retval = context.getString(R.string.text_validator_invalid_ssn);
            } else if (message.contains("consumer_str_coupon")) {
                retval = context.getString(R.string.invalid_coupon_code);
            } else {
                retval = message;
            }
            return retval;
        }

        return error.getMessage();
    }

    /**
     * A true result tells the caller to stop processing, and it is also returned when the activity
     * is gone so nothing is shown on it. Exceptions during handling are logged and reported as
     * false. Because the method is synchronized on the class, replies are handled one at a time.
     */
    public synchronized static boolean handleError(FragmentManager fm, final Activity activity, final ApiResponse reply) {
        if (isActivityGone(activity)) return true;

        boolean retval = false;
        try {
            if (handleErrorCode(fm, activity, reply)) { //if true, no further processing to be done
                retval = true;
            }
        } catch (Exception e) {
            Log.e("ErrorHelper", "Exception when processing error", e);
        }
        return retval;
    }

    /**
     * Stage 3 with NEW_TASK and CLEAR_TASK starts AppStartActivity in a fresh task and removes the
     * activities that were there.
     */
    private static boolean goToLogin(Activity activity) {
        Intent intent = new Intent(activity, AppStartActivity.class);
        intent.putExtra("appStartActivityNextStage", 3);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        return true;
    }

    /**
     * Dismissing the security dialog and dismissing the PIN dialog both end in logout.
     */
    private static void onSecurityErrorDismiss(Activity activity, DialogInterface dialog) {
        logout(activity);
    }

    private static void onPinLogoutDismiss(Activity activity, DialogInterface dialog) {
        logout(activity);
    }

    private static boolean goToRestart(Activity activity) {
        goToVerifyScreen(activity);
        return true;
    }

    /**
     * Stage 14 with consumerOTPRotten set. SINGLE_TOP reuses an AppStartActivity already on top
     * instead of stacking another one.
     */
    private static boolean goToOtpRotten(Activity activity) {
        Intent intent = new Intent(activity, AppStartActivity.class);
        intent.putExtra("appStartActivityNextStage", 14);
        intent.putExtra("consumerOTPRotten", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);

        return true;
    }

    /**
     * The login redirect is handed to WalletSdk's online callback, so when it runs depends on that
     * SDK; errors while scheduling it are only logged.
     */
    public static synchronized void logout(final Activity activity) {
        if (isActivityGone(activity)) return;

        try {
            WalletSdk.getInstance().runOnlineCallback(() -> goToLogin(activity));
        } catch (Exception e) {
            Log.e("ErrorHelper", "Exception in logout", e);
        }
    }

    /**
     * Passing -1 for duration makes ToastMessage use a long toast. The message is dropped if
     * another toast is still being shown.
     */
    private static void showErrorToast(Activity activity, String message) {
        try {
            final ToastMessage tm = ToastMessage.getInstance();
            tm.toast(activity, message, -1, -1);
        } catch (Exception e) {
            Log.e("ErrorHelper", "Toast exception, ", e);
        }
    }

    /**
     * The checks run in order: null and accepted replies are not errors (false), pending replies
     * count as handled (true), and only then is the result code read. Codes not listed below fall
     * through to false so the caller can handle them.
     */
    private static boolean handleErrorCode(FragmentManager fm, final Activity activity, final ApiResponse reply) {
        if (reply == null) return false;

        if (reply.isAccepted()) {
            return false;
        }

        if (reply.isPendingStatus()) {
            return true;
        }

        int error = reply.getResultCode();

        Log.e("ErrorHelper", "Try handle error code " + error);

        switch (error) {
            case 1: //no connection
                showErrorToast(activity, activity.getString(R.string.dlg_bad_connection_message));
                return true;

            case 4: {
                MessageDialog messageDialog = MessageDialog.showMessage(fm, 0, R.string.dlg_message_security_error_message);
                // The listener is set after showMessage returns, and dismissing this dialog logs
                // the user out.
                messageDialog.setOnDismissListener((dialog) -> onSecurityErrorDismiss(activity, dialog));
                return true;
            }

            case 5: //OTP lost
            case 7:
            case 8193:
            {
                // No redirect happens when sessionName is "login" or "reLogin". sessionName must not be
                // null. Guest identities go to the OTP stage, all others to the verify stage.
                final String sessionName = reply.getSessionName();
                if (sessionName.equals("login") || sessionName.equals("reLogin")) {
                    return true;
                }

                final WalletSdk app = WalletSdk.getInstance();
                final String loginIdentity = app.getLoginIdentity();
                // An identity containing this marker string is sent to the OTP stage 14. Any other
                // identity goes to the verify stage 13. Both redirects wait for WalletSdk to
                // report the app as online.
                if (loginIdentity.contains("@virtual.example")) {
                    scheduleOtpRedirect(activity, loginIdentity);
                    return true;
                }

                scheduleLoginRedirect(activity);
                return true;
            }

            case 8194:
                showErrorToast(activity, activity.getString(R.string.dlg_bad_connection_message));
                return true;

            case 8345: { // reinitialize and restart from the start screen
                // Runs app startup again before relaunching the start screen. The launch goes
                // through the application context, which needs NEW_TASK because it has no task of
                // its own.
                final AppInitializer initializer = new AppInitializer();
                initializer.onAppCreate(activity.getApplication(), activity.getBaseContext());
                initializer.initialize(activity.getBaseContext());

                Intent mStartActivity = new Intent(activity, AppStartActivity.class);
                mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                activity.getApplicationContext().startActivity(mStartActivity);
                return true;
            }
            case 10: { //PIN lock
                MessageDialog messageDialog = MessageDialog.showMessage(fm, 0, R.string.dlg_pin_logout_message);
                messageDialog.setOnDismissListener((dialog) -> onPinLogoutDismiss(activity, dialog));
                return true;
            }

            case 18:
                MessageDialog.showMessage(fm, R.string.dlg_need_verify_email_title, R.string.dlg_need_verify_email_message);
                return true;
            case 27:
                // Code 27 with an empty description is still reported as handled, with nothing
                // shown.
                if (reply.getDescription() != null && !"".equals(reply.getDescription())) {
                    MessageDialog.showStrings(fm, null, reply.getDescription());
                }
                return true;
            // Uses the same redirect rule as codes 5, 7 and 8193.
            case 30: //incorrect OTP
            {
                Log.e("ErrorHelper", "wrong otp");

                final String sessionName = reply.getSessionName();
                if (sessionName.equals("login") || sessionName.equals("reLogin")) {
                    return true;
                }

                final WalletSdk app = WalletSdk.getInstance();
                final String loginIdentity = app.getLoginIdentity();
                if (loginIdentity.contains("@virtual.example")) {
                    scheduleOtpRedirect(activity, loginIdentity);
                    return true;
                }

                scheduleLoginRedirect(activity);
                return true;
            }
            // Code 1001 is reported as handled without any feedback.
            case 1001:
                return true;

            default:
                // not handled here
                break;
        }
        return false;
    }

    synchronized private static void scheduleLoginRedirect(final Activity activity) {

        final WalletSdk app = WalletSdk.getInstance();
        // goToRestart opens the verify stage; WalletSdk decides when it runs, based on
        // connectivity.
        app.runIfOnline(() -> goToRestart(activity));
    }

    synchronized private static void scheduleOtpRedirect(final Activity activity, final String loginIdentity) {

        final WalletSdk app = WalletSdk.getInstance();
        app.runIfOnline(() -> goToOtpRotten(activity));
    }

    synchronized private static void goToVerifyScreen(Activity activity) {
        Intent intent = new Intent(activity, AppStartActivity.class);
        intent.putExtra("appStartActivityNextStage", 13);
        intent.putExtra("consumerOTPRotten", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
    }
}
