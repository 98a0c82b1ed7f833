package app.util;

import static net.valdeza.turunjoukkoliikenne.TestWaits.startCore;
import static net.valdeza.turunjoukkoliikenne.TestWaits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.account.WalletSdk;
import app.api.WebServiceCache;
import app.auth.VirtualConsumerManager;
import app.dialogs.MessageDialog;
import app.milafen.PaymentLayer;
import app.model.ApiResponse;
import net.valdeza.turunjoukkoliikenne.R;
import net.valdeza.turunjoukkoliikenne.activities.ui.appstart.AppStartActivity;

/**
 * The central error handling the screens call with a failed reply: a lost OTP sends the guest
 * (virtual) consumer to the OTP stage and a registered one to the verify stage; a PIN lock shows
 * its message and logs out to the login stage when dismissed.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilErrorHelperTest {
    private AppCompatActivity activity;

    @Before
    public void startApp() throws Exception {
        startCore();
        Context context = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    @Test
    public void lostOtpSendsGuestToOtpStageAndRegisteredUserToVerifyStage() {
        WalletSdk.getInstance().setConsumerId("virtual+a1b2@virtual.example");
        assertTrue(ErrorHelper.handleError(activity.getSupportFragmentManager(), activity, failed(5)));
        Intent guest = waitForStart();
        assertEquals(14, guest.getIntExtra("appStartActivityNextStage", 0));
        assertTrue(guest.getBooleanExtra("consumerOTPRotten", false));

        WalletSdk.getInstance().setConsumerId("rider@example.com");
        assertTrue(ErrorHelper.handleError(activity.getSupportFragmentManager(), activity, failed(5)));
        assertEquals(13, waitForStart().getIntExtra("appStartActivityNextStage", 0));
    }

    @Test
    public void pinLockShowsItsMessageAndLogsOutWhenDismissed() {
        assertTrue(ErrorHelper.handleError(activity.getSupportFragmentManager(), activity, failed(10)));
        assertTrue(waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(MessageDialog.class.getName()) != null));
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(MessageDialog.class.getName());
        assertTrue(waitFor(() -> dialog.getDialog() != null));
        TextView message = dialog.getDialog().findViewById(R.id.text_message);
        assertEquals(activity.getString(R.string.dlg_pin_logout_message), message.getText().toString());

        dialog.getDialog().findViewById(R.id.buttonOk).performClick();
        assertEquals(3, waitForStart().getIntExtra("appStartActivityNextStage", 0));
    }

    private static ApiResponse failed(int code) {
        ApiResponse reply = new ApiResponse();
        reply.setStatus("error");
        reply.setInternalErrorCode(code);
        return reply;
    }

    private Intent waitForStart() {
        Intent[] started = new Intent[1];
        assertTrue(waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null));
        assertEquals(AppStartActivity.class.getName(), started[0].getComponent().getClassName());
        return started[0];
    }
}
