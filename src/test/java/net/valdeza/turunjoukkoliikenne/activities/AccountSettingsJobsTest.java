package net.valdeza.turunjoukkoliikenne.activities;

import static net.valdeza.turunjoukkoliikenne.activities.AccountScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.material.textfield.TextInputLayout;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.account.WalletSdk;
import app.auth.UserManager;
import app.model.ApiResponse;
import app.ui.NativeSettingsFragment;
import app.ui.NullSafeShadowWebView;
import app.ui.VirtualUserSettingsFragment;
import app.util.LocaleHelper;
import app.util.PinLockManager;

import net.valdeza.turunjoukkoliikenne.R;
import net.valdeza.turunjoukkoliikenne.StartScreens;
import net.valdeza.turunjoukkoliikenne.activities.ui.appstart.AppStartActivity;
import net.valdeza.turunjoukkoliikenne.activities.ui.MainActivity;
import net.valdeza.turunjoukkoliikenne.activities.ui.changepin.ChangePinActivity;
import net.valdeza.turunjoukkoliikenne.activities.ui.phonechange.PhoneChangeActivity;
import net.valdeza.turunjoukkoliikenne.activities.ui.registration.ConfirmFragment;
import net.valdeza.turunjoukkoliikenne.activities.ui.registration.EmailRegistrationFragment;
import net.valdeza.turunjoukkoliikenne.activities.ui.registration.PhoneRegistrationFragment;
import net.valdeza.turunjoukkoliikenne.activities.ui.registration.RegistrationActivity;

/**
 * The account and settings jobs, each run the way the settings tab opens it, after a
 * login against the stand-in backend.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NullSafeShadowWebView.class)
public class AccountSettingsJobsTest {
    private static final String EMAIL = "settings@example.com";
    private static final String PASSWORD = "first-secret-1";

    private String spinnerSelection;

    @Before
    public void startApp() throws Exception {
        // spinners report a selection as the device does: once, when it changes (after layout)
        spinnerSelection = System.setProperty("robolectric.useRealSpinnerSelection", "true");
        freshApp();
    }

    @After
    public void restoreSpinners() {
        if (spinnerSelection == null) {
            System.clearProperty("robolectric.useRealSpinnerSelection");
        } else {
            System.setProperty("robolectric.useRealSpinnerSelection", spinnerSelection);
        }
    }

    /** On the settings tab: receipts, app-lock timeout, change user and a language change that restarts the app. */
    @Test
    public void registeredUserSettings() {
        registerAndLogIn(EMAIL, PASSWORD);
        UserManager session = WalletSdk.getInstance().getConsumerSession();
        WalletSdk.getInstance().setConsumerName("1357");
        FragmentActivity activity = openSettingsTab();
        Fragment settings = settingsFragment(activity);
        assertTrue(settings instanceof NativeSettingsFragment);
        View root = settings.requireView();

        // receipts: the row toggles the switch, the backend stores consumer_bool_receipt and the
        // session takes the reply
        // (registration switched receipts on)
        SwitchCompat receipts = root.findViewById(R.id.settings_send_receipt_switch);
        assertTrue(receipts.isChecked());
        click(root.findViewById(R.id.settings_send_receipt_button));
        assertTrue(waitFor(() -> !session.isLoggedInRemote()));
        assertFalse(receipts.isChecked());
        click(root.findViewById(R.id.settings_send_receipt_button));
        assertTrue(waitFor(session::isLoggedInRemote));
        assertTrue(receipts.isChecked());

        // app lock: the PIN opens the timeouts, the chosen one is kept
        click(root.findViewById(R.id.app_lock_pin_button));
        assertTrue(waitForDialog(activity, R.id.app_pin_edit));
        type(dialogView(activity, R.id.app_pin_edit), "1357");
        click(dialogView(activity, R.id.app_pin_ok));
        ((RadioGroup) dialogView(activity, R.id.app_pin_timeout_group)).check(R.id.app_pin_timeout_15);
        click(dialogView(activity, R.id.app_pin_ok));
        assertEquals(15, PinLockManager.getInstance().getLockTimeout());

        // change user: back to the start screens' user choice (stage 7)
        click(root.findViewById(R.id.settings_change_user));
        Intent changeUser = started(activity, AppStartActivity.class);
        assertEquals(7, changeUser.getIntExtra("appStartActivityNextStage", 0));

        // language: pick Finnish, confirm the restart; the backend stores it and the app restarts in it
        Spinner language = root.findViewById(R.id.settings_language_spinner);
        int fi = WalletSdk.getInstance().getSupportedLanguages().indexOf("fi");
        language.setSelection(fi);
        assertTrue(waitForDialog(activity, R.id.buttonOk));
        click(dialogView(activity, R.id.buttonOk));
        assertTrue(waitFor(() -> "fi".equals(session.getStoredLanguage())));
        Intent restart = started(activity, AppStartActivity.class);
        assertTrue(restart.getBooleanExtra("languageChange", false));
        assertEquals("fi", LocaleHelper.getLanguage());
        // the restart (region chosen at the first start) comes back to the main screen, still logged in
        WalletSdk.getInstance().setConsumerAddress("foli-eu.properties");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        AppStartActivity again = launch(AppStartActivity.class, restart);
        assertTrue(waitFor(() -> started(again, MainActivity.class) != null));
        assertEquals(EMAIL, WalletSdk.getInstance().getLoginIdentity());
    }

    /** Anonymous user, settings in SettingsActivity: the customer number, a language change restarting with the auto login. */
    @Test
    public void anonymousUserSettings() {
        registerVirtual();
        SettingsActivity activity = launch(SettingsActivity.class, null);
        Fragment settings = activity.getSupportFragmentManager().findFragmentByTag("NativeSettingsFragment");
        assertTrue(settings instanceof VirtualUserSettingsFragment);
        View root = settings.requireView();

        TextView number = root.findViewById(R.id.consumer_number);
        assertEquals(View.VISIBLE, number.getVisibility());
        assertEquals(WalletSdk.getInstance().getConsumerSession().getConsumerName(), number.getText().toString());
        assertFalse(number.getText().toString().isEmpty());

        click(root.findViewById(R.id.settings_add_email));
        assertTrue(started(activity, SettingsAddVirtuEmailActivity.class) != null);

        Spinner language = root.findViewById(R.id.settings_language_spinner);
        language.setSelection(WalletSdk.getInstance().getSupportedLanguages().indexOf("sv"));
        assertTrue(waitForDialog(activity, R.id.buttonOk));
        click(dialogView(activity, R.id.buttonOk));
        assertTrue(waitFor(() -> "sv".equals(WalletSdk.getInstance().getConsumerSession().getStoredLanguage())));
        Intent restart = started(activity, AppStartActivity.class);
        assertTrue(restart.getBooleanExtra("virtualAutoLogin", false));
        assertEquals("sv", LocaleHelper.getLanguage());
    }

    /** An anonymous user's e-mail for receipts (stored in the keystore, receipts switched on). */
    @Test
    public void anonymousUserEmailForReceipts() {
        registerVirtual();
        UserManager session = WalletSdk.getInstance().getConsumerSession();
        FragmentActivity settings = openSettingsTab();
        click(settingsView(settings, R.id.settings_add_email));
        Intent open = started(settings, SettingsAddVirtuEmailActivity.class);

        SettingsAddVirtuEmailActivity activity = launch(SettingsAddVirtuEmailActivity.class, open);
        type(activity.findViewById(R.id.settings_add_virtu_email), "rider@example.com");
        click(activity.findViewById(R.id.settings_send_receipt_button));
        assertTrue(waitForDialog(activity, R.id.buttonOk));
        click(dialogView(activity, R.id.buttonOk));
        assertTrue(waitFor(() -> "rider@example.com".equals(session.getSetting("email"))));
        assertTrue(waitFor(session::isLoggedInRemote));
        assertTrue(activity.isFinishing());
    }

    /** About and the terms of use, opened from the settings. */
    @Test
    public void aboutAndTermsOfUse() throws Exception {
        registerAndLogIn(EMAIL, PASSWORD);
        FragmentActivity settings = openSettingsTab();
        click(settingsView(settings, R.id.settings_app_info_button));
        AboutActivity about = launch(AboutActivity.class, started(settings, AboutActivity.class));
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.about_version)).getText().toString());

        click(settingsView(settings, R.id.settings_terms_of_use_button));
        TermsOfUseActivity terms = launch(TermsOfUseActivity.class, started(settings, TermsOfUseActivity.class));
        WebView web = terms.findViewById(R.id.webView);
        assertTrue(waitFor(() -> shadowOf(web).getLastLoadedUrl() != null
                && shadowOf(web).getLastLoadedUrl().contains("/web/license/")));
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.endsWith("p=" + WalletSdk.getInstance().getCurrentLanguage()));
        assertTrue(serve(web).contains("Terms of use"));
        // online: the terms are shown as accepted, with no buttons to press
        CheckBox agree = terms.findViewById(R.id.cbAgree);
        assertTrue(agree.isChecked());
        assertEquals(View.GONE, terms.findViewById(R.id.btnOk).getVisibility());
    }

    /** Change the password (a wrong current one is refused first). */
    @Test
    public void changePassword() {
        registerAndLogIn(EMAIL, PASSWORD);
        FragmentActivity settings = openSettingsTab();
        click(settingsView(settings, R.id.settings_change_password_button));
        ChangePasswordActivity activity = launch(ChangePasswordActivity.class, started(settings, ChangePasswordActivity.class));
        TextView message = activity.findViewById(R.id.text_message);

        type(activity.findViewById(R.id.edOldPasswordInput), "not-the-password");
        type(activity.findViewById(R.id.edNewPasswordInput), "second-secret-2");
        click(activity.findViewById(R.id.buttonOk));
        String invalid = activity.getString(R.string.change_password_dlg_invalid_message);
        assertTrue(waitFor(() -> message.getText().toString().startsWith(invalid)));

        type(activity.findViewById(R.id.edOldPasswordInput), PASSWORD);
        type(activity.findViewById(R.id.edNewPasswordInput), "second-secret-2");
        click(activity.findViewById(R.id.buttonOk));
        String accepted = activity.getString(R.string.change_password_dlg_accept_message);
        assertTrue(waitFor(() -> accepted.equals(message.getText().toString())));

        AtomicReference<ApiResponse> login = new AtomicReference<>();
        WalletSdk.getInstance().submitConsumerForm(r -> { login.set(r); return true; }, EMAIL, "second-secret-2", null);
        assertTrue(waitFor(() -> login.get() != null));
        assertTrue(login.get().isAccepted());
    }

    /** Lost password from the settings: a new password is sent, then the login screen opens. */
    @Test
    public void lostPassword() {
        registerAndLogIn(EMAIL, PASSWORD);
        FragmentActivity settings = openSettingsTab();
        click(settingsView(settings, R.id.settings_lost_password_button));
        Intent open = started(settings, LostPasswordActivity.class);
        assertEquals(EMAIL, open.getStringExtra("email"));

        LostPasswordActivity activity = launch(LostPasswordActivity.class, open);
        click(activity.findViewById(R.id.buttonOk));
        TextView message = activity.findViewById(R.id.messageText);
        String sent = activity.getString(R.string.lost_password_dlg_success_message);
        assertTrue(waitFor(() -> sent.equals(message.getText().toString())));
        click(activity.findViewById(R.id.buttonCancel));
        Intent login = started(activity, AppStartActivity.class);
        assertEquals(13, login.getIntExtra("appStartActivityNextStage", 0));
        assertTrue(login.getBooleanExtra("loginLostPasswordUsed", false));

        // an address without an account is told so
        LostPasswordActivity unknown = launch(LostPasswordActivity.class, new Intent());
        type(unknown.findViewById(R.id.edEmailInput), "nobody@example.com");
        click(unknown.findViewById(R.id.buttonOk));
        TextView notFound = unknown.findViewById(R.id.messageText);
        String text = unknown.getString(R.string.dlg_account_not_found_message);
        assertTrue(waitFor(() -> text.equals(notFound.getText().toString())));
    }

    /** Change the phone number; the SMS with the code arrives through the SMS Retriever. */
    @Test
    public void changePhoneNumberWithSmsCode() {
        registerAndLogIn(EMAIL, PASSWORD);
        UserManager session = WalletSdk.getInstance().getConsumerSession();
        FragmentActivity settings = openSettingsTab();
        click(settingsView(settings, R.id.settings_manage_user_info));
        SettingsUserInfoActivity info = launch(SettingsUserInfoActivity.class, started(settings, SettingsUserInfoActivity.class));
        assertEquals(EMAIL, ((TextView) info.findViewById(R.id.settings_user_login_edit)).getText().toString());
        click(info.findViewById(R.id.phone_edit_icon));

        PhoneChangeActivity activity = launch(PhoneChangeActivity.class, started(info, PhoneChangeActivity.class));
        assertTrue(waitFor(() -> activity.findViewById(R.id.phone_validator_input_layout) != null));
        // typed as a local number; Next sends it in the international form
        type(activity.findViewById(R.id.phone_validator_input_layout), "040 123 4567");
        click(activity.findViewById(R.id.btnNext));
        assertTrue(waitFor(() -> activity.findViewById(R.id.edActivationCode) != null));
        assertEquals("+358401234567", ((TextView) activity.findViewById(R.id.phone_number_display)).getText().toString());
        assertEquals("", session.getState().getToken());

        Intent sms = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "Your code is " + backend.StandInBackend.lastSmsCode());
        // Play services sends the retrieved SMS and holds the permission that the receiver asks of its sender
        shadowOf(activity.getApplication()).grantPermissions(SmsRetriever.SEND_PERMISSION);
        activity.sendBroadcast(sms);
        assertTrue(waitForDialog(activity, R.id.buttonOk));
        assertEquals("+358401234567", session.getState().getToken());
        click(dialogView(activity, R.id.buttonOk));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    /** The user's information and deleting the account (the PIN first). */
    @Test
    public void userInfoAndDeleteAccount() {
        registerAndLogIn(EMAIL, PASSWORD);
        WalletSdk.getInstance().setConsumerName("2468");
        FragmentActivity settings = openSettingsTab();
        click(settingsView(settings, R.id.settings_manage_user_info));
        SettingsUserInfoActivity info = launch(SettingsUserInfoActivity.class, started(settings, SettingsUserInfoActivity.class));
        assertEquals(EMAIL, ((TextView) info.findViewById(R.id.settings_user_login_edit)).getText().toString());
        assertEquals(info.getString(R.string.add_button_text), ((TextView) info.findViewById(R.id.phone_edit_icon)).getText().toString());

        click(info.findViewById(R.id.btnDeleteAccount));
        assertTrue(waitForDialog(info, R.id.edtPin));
        View delete = dialogView(info, R.id.btnOk);
        assertFalse(delete.isEnabled());
        type(dialogView(info, R.id.edtPin), "2468");
        assertTrue(delete.isEnabled());
        click(delete);
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.text_header) != null));
        Dialog done = ShadowDialog.getLatestDialog();
        assertEquals(info.getString(R.string.account_delete_ok), ((TextView) done.findViewById(R.id.text_header)).getText().toString());
        click(done.findViewById(R.id.buttonOk));
        assertEquals(7, started(info, AppStartActivity.class).getIntExtra("appStartActivityNextStage", 0));

        AtomicReference<ApiResponse> login = new AtomicReference<>();
        WalletSdk.getInstance().submitConsumerForm(r -> { login.set(r); return true; }, EMAIL, PASSWORD, null);
        assertTrue(waitFor(() -> login.get() != null));
        assertFalse(login.get().isAccepted());
    }

    /** Registered user: the password first, then the new PIN. */
    @Test
    public void changePinAfterPassword() {
        registerAndLogIn(EMAIL, PASSWORD);
        WalletSdk.getInstance().setConsumerName("1111");
        FragmentActivity settings = openSettingsTab();
        click(settingsView(settings, R.id.settings_change_pin_button));
        ChangePinActivity activity = launch(ChangePinActivity.class, started(settings, ChangePinActivity.class));
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("EnterPasswordFragment") != null);

        type(activity.findViewById(R.id.passwordInput), PASSWORD);
        click(activity.findViewById(R.id.nextButton));
        assertTrue(waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("SetNewPinFragment") != null
                && activity.findViewById(R.id.newPinArea) != null));
        type(activity.findViewById(R.id.newPinArea), "4321");
        click(activity.findViewById(R.id.new_pin_ok_btn));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        assertEquals(0, WalletSdk.getInstance().getIntSetting("4321"));
    }

    /** Anonymous user (PIN from the first start): the old PIN first (a wrong one is counted), then the new PIN. */
    @Test
    public void changePinAfterOldPin() throws Exception {
        StartScreens.startWithoutRegistration("1111");
        FragmentActivity settings = openSettingsTab();
        click(settingsView(settings, R.id.settings_change_pin_button));
        ChangePinActivity activity = launch(ChangePinActivity.class, started(settings, ChangePinActivity.class));

        type(activity.findViewById(R.id.pinEdit), "9999");
        TextView warning = activity.findViewById(R.id.txtWarning);
        assertEquals(activity.getString(R.string.dlg_pin_invalid_message).replace("{attempt}", "1"), warning.getText().toString());
        type(activity.findViewById(R.id.pinEdit), "1111");
        assertTrue(waitFor(() -> activity.findViewById(R.id.newPinArea) != null));
        type(activity.findViewById(R.id.newPinArea), "2580");
        click(activity.findViewById(R.id.new_pin_ok_btn));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        // opened again, Change PIN asks for the PIN, not a password, and takes the new one
        click(settingsView(settings, R.id.settings_change_pin_button));
        ChangePinActivity second = launch(ChangePinActivity.class, started(settings, ChangePinActivity.class));
        type(second.findViewById(R.id.pinEdit), "2580");
        assertTrue(waitFor(() -> second.findViewById(R.id.newPinArea) != null));
    }

    /**
     * Registration with e-mail and phone, the phone verified with the SMS code on the start
     * screens' activation step; then the errors for an e-mail that already has an account (7) and
     * for a phone number another consumer uses (27, the phone step again).
     */
    @Test
    public void registrationWithEmailAndPhone() {
        RegistrationActivity first = register("new@example.com", "+358401112223");
        assertTrue(waitFor(() -> first.isFinishing()));
        Intent next = started(first, AppStartActivity.class);
        assertEquals(11, next.getIntExtra("appStartActivityNextStage", 0));
        assertEquals("+358401112223", next.getStringExtra("registrationPhoneNumber"));
        assertEquals("new@example.com", WalletSdk.getInstance().getLoginIdentity());
        WalletSdk.getInstance().setConsumerAddress("foli-eu.properties"); // the region chosen on the start screens before
        AppStartActivity activation = launch(AppStartActivity.class, next);
        assertTrue(waitFor(() -> activation.findViewById(R.id.edActivationCode) != null));
        type(activation.findViewById(R.id.edActivationCode), backend.StandInBackend.lastSmsCode());
        click(activation.findViewById(R.id.btnNext));
        assertTrue(waitForDialog(activation, R.id.buttonOk));
        assertEquals(activation.getString(R.string.sms_verify_ok), ((TextView) dialogView(activation, R.id.text_title)).getText().toString());

        backend.StandInBackend.addConsumer("fi", "taken@example.com", "other-secret-1");
        RegistrationActivity exists = register("taken@example.com", "+358409998887");
        assertTrue(waitForDialog(exists, R.id.buttonOk));
        assertEquals(exists.getString(R.string.registration_dlg_consumer_exist_message),
                ((TextView) dialogView(exists, R.id.text_message)).getText().toString());

        RegistrationActivity clash = register("second@example.com", "+358401112223");
        assertTrue(waitForDialog(clash, R.id.buttonOk));
        assertTrue(((TextView) dialogView(clash, R.id.text_message)).getText().toString().contains("phone number"));
        click(dialogView(clash, R.id.buttonOk));
        ViewPager pager = clash.findViewById(R.id.pager);
        assertEquals(1, pager.getCurrentItem());
    }

    /** Registration in the second region: the phone step offers the prefix of its settings file (+46). */
    @Test
    public void registrationInTheSecondRegionOffersItsPhonePrefix() throws Exception {
        // as the region screen leaves it, then the app started again
        WalletSdk.getInstance().setConsumerEmail("SE");
        WalletSdk.getInstance().setConsumerAddress("foli-se.properties");
        freshApp();
        View phoneStep = step(toPhoneStep("sverige@example.com"), PhoneRegistrationFragment.class);
        assertEquals("+46", ((TextInputLayout) phoneStep.findViewById(R.id.edRegistrationPhone)).getEditText().getText().toString());
    }

    /** Fills in the registration steps as the user does and confirms. */
    private static RegistrationActivity register(String email, String phone) {
        RegistrationActivity activity = toPhoneStep(email);
        View phoneStep = step(activity, PhoneRegistrationFragment.class);
        type(phoneStep.findViewById(R.id.edRegistrationPhone), phone);
        click(phoneStep.findViewById(R.id.btnNext));
        View confirm = step(activity, ConfirmFragment.class);
        assertEquals(email, ((TextView) confirm.findViewById(R.id.email_edit)).getText().toString());
        click(confirm.findViewById(R.id.send_verification_button));
        return activity;
    }

    private static RegistrationActivity toPhoneStep(String email) {
        RegistrationActivity activity = launch(RegistrationActivity.class, new Intent().putExtra("askPhone", true));
        View emailStep = step(activity, EmailRegistrationFragment.class);
        type(emailStep.findViewById(R.id.edRegistrationEmail), email);
        type(emailStep.findViewById(R.id.edRegistrationPassword), PASSWORD);
        click(emailStep.findViewById(R.id.btnNext));
        return activity;
    }

    private static View step(RegistrationActivity activity, Class<? extends Fragment> cls) {
        assertTrue(waitFor(() -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (cls.isInstance(f) && f.isResumed() && f.getView() != null) return true;
            }
            return false;
        }));
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f)) return f.requireView();
        }
        return null;
    }

}
