package net.valdeza.turunjoukkoliikenne;

import static net.valdeza.turunjoukkoliikenne.StartScreens.grantLocation;
import static net.valdeza.turunjoukkoliikenne.StartScreens.toLoginSelect;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

import app.account.WalletSdk;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start jobs, each run from the launcher against the stand-in backend: a new user reaches
 * MainActivity by e-mail login and without registration, a returning user with a PIN goes
 * straight there, and the first-start, error and registration branches on the way.
 */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    private static final String EMAIL = "rider@example.com";
    private static final String PASSWORD = "ticket-pass-1";

    @Before
    public void setUp() throws Exception {
        StartScreens.newProcess();
        backend.StandInBackend.reset();
        backend.StandInBackend.addConsumer("fi", EMAIL, PASSWORD);
    }

    /** A first login asks to accept the terms of use; the user accepts. */
    private static void acceptTermsIfAsked(StartScreens app) {
        app.waitFor(() -> !"consuLogin".equals(app.screen()) && !"login".equals(app.screen()));
        if ("terms".equals(app.screen())) {
            app.finishWebPage("terms");
            app.acceptTerms();
        }
    }

    private static void logIn(StartScreens app, String email, String password) {
        app.click("loginSelect", R.id.loginButton);
        assertTrue("login screen", app.waitForScreen("login"));
        app.type("login", R.id.edLoginInput, email);
        app.type("login", R.id.edPasswordInput, password);
        app.click("login", R.id.btnLogin);
    }

    @Test
    public void firstStartAsksRegionThenPermissionsThenLoginSelection() throws Exception {
        StartScreens app = StartScreens.launch(null);
        assertTrue("region screen", app.waitForScreen("region"));
        assertEquals(2, ((android.widget.ListView) app.view("region", R.id.region_list)).getCount());
        app.clickListItem("region", R.id.region_list, 0);

        assertTrue("permissions screen", app.waitForScreen("permission"));
        app.click("permission", R.id.continueButton);
        app.click("permission", R.id.continueButton);
        app.grantRequestedPermissions();
        if ("permission".equals(app.screen())) app.click("permission", R.id.continueButton);
        assertTrue("login selection", app.waitForScreen("loginSelect"));
    }

    @Test
    public void splashShowsNoNetworkAndRetryGetsThrough() throws Exception {
        grantLocation();
        backend.StandInBackend.setDown(true);
        StartScreens app = StartScreens.launch(null);
        assertTrue(app.waitForScreen("region"));
        app.clickListItem("region", R.id.region_list, 0);
        assertTrue("no-network view", app.waitFor(() -> "splash".equals(app.screen())
                && app.view("splash", R.id.no_network_layout).getVisibility() == View.VISIBLE));

        backend.StandInBackend.setDown(false);
        app.click("splash", R.id.noNetworkRetryButton);
        assertTrue("login selection after retry", app.waitForScreen("loginSelect"));
    }

    @Test
    public void newUserLogsInByEmailAndReachesMain() throws Exception {
        StartScreens app = toLoginSelect(null);
        logIn(app, EMAIL, PASSWORD);
        acceptTermsIfAsked(app);

        assertTrue("new PIN screen", app.waitForScreen("newPin"));
        assertTrue(app.view("newPin", R.id.switchUseFingerprintSensor) != null);
        app.giveNewPin("2468");
    }

    /** The keyboard's Done on the new-PIN screen comes without a key event; it saves the PIN as OK does. */
    @Test
    public void theKeyboardsDoneSavesTheNewPin() throws Exception {
        StartScreens app = toLoginSelect(null);
        logIn(app, EMAIL, PASSWORD);
        acceptTermsIfAsked(app);
        assertTrue("new PIN screen", app.waitForScreen("newPin"));
        app.type("newPin", R.id.newPinArea, "2468");
        ((android.widget.TextView) app.view("newPin", R.id.newPinArea)).onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        assertTrue("MainActivity started", app.waitForStarted(StartScreens.MAIN_ACTIVITY));
    }

    @Test
    public void wrongPasswordIsShownAsAnError() throws Exception {
        StartScreens app = toLoginSelect(null);
        logIn(app, EMAIL, "not-the-password");

        assertTrue("error shown", app.waitFor(() -> "consuLogin".equals(app.screen())
                && app.view("consuLogin", R.id.error_view).getVisibility() == View.VISIBLE));
        assertEquals(app.activity.getString(R.string.dlg_login_failed_message), app.text("consuLogin", R.id.errorDesc));
        assertEquals(null, app.startedActivity(StartScreens.MAIN_ACTIVITY));
    }

    @Test
    public void loginScreenRejectsAnAddressThatIsNoEmail() throws Exception {
        StartScreens app = toLoginSelect(null);
        logIn(app, "rider.example.com", PASSWORD);

        com.google.android.material.textfield.TextInputLayout email =
                (com.google.android.material.textfield.TextInputLayout) app.view("login", R.id.edLoginInput);
        assertEquals(app.activity.getString(R.string.text_validator_invalid_email), String.valueOf(email.getError()));
        assertEquals("login", app.screen());
        assertTrue(app.view("login", R.id.btnLogin).isEnabled());
    }

    @Test
    public void lostPasswordOpensFromLoginScreen() throws Exception {
        StartScreens app = toLoginSelect(null);
        app.click("loginSelect", R.id.loginButton);
        assertTrue(app.waitForScreen("login"));
        app.type("login", R.id.edLoginInput, EMAIL);
        app.click("login", R.id.btnLostPassword);

        Intent lost = app.startedActivity("net.valdeza.turunjoukkoliikenne.activities.LostPasswordActivity");
        assertNotNull(lost);
        assertEquals(EMAIL, lost.getStringExtra("email"));
    }

    @Test
    public void continueWithoutRegistrationAsksANewPinThenReachesMain() throws Exception {
        StartScreens app = StartScreens.startWithoutRegistration("1357");
        String consumer = WalletSdk.getInstance().getLoginIdentity();

        // Change user (stage 7): the login selection offers the signed-in anonymous user's tickets
        StartScreens change = StartScreens.launch(new Intent().setClass(app.activity, StartScreens.launcherClass())
                .putExtra("appStartActivityNextStage", 7));
        assertTrue(change.waitForScreen("loginSelect"));
        assertEquals(change.activity.getString(R.string.show_tickets), change.text("loginSelect", R.id.purchaseWithoutRegButton));
        // its tap logs the anonymous user in again and takes the logged-in branch to the main screen
        change.click("loginSelect", R.id.purchaseWithoutRegButton);
        assertTrue(change.startState(), change.waitForStarted(StartScreens.MAIN_ACTIVITY)
                && change.startState().contains("navigationTarget=16"));
        // the same anonymous consumer, not a newly registered one
        assertEquals(consumer, WalletSdk.getInstance().getLoginIdentity());
    }

    @Test
    public void returningUserWithPinGoesStraightToMainAndKeepsShareCode() throws Exception {
        StartScreens first = toLoginSelect(null);
        logIn(first, EMAIL, PASSWORD);
        acceptTermsIfAsked(first);
        first.giveNewPin("2468");

        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(
                RuntimeEnvironment.getApplication().getString(R.string.app_start_uri) + "://sharecode/ABC123"));
        first.activity.finish();
        StartScreens.newProcess();
        StartScreens again = StartScreens.launch(link);
        assertTrue("MainActivity started", again.waitForStarted(StartScreens.MAIN_ACTIVITY));
        assertEquals(null, again.fragment("login"));
        assertEquals("ABC123", app.account.WalletSdk.getInstance().getConsumerSession().getShareCode());
    }

    @Test
    public void termsAcceptedThenRegistrationOffered() throws Exception {
        StartScreens app = toLoginSelect(null);
        app.click("loginSelect", R.id.loginButton);
        assertTrue(app.waitForScreen("login"));
        app.click("login", R.id.btnRegistration);

        assertTrue("terms screen", app.waitForScreen("terms"));
        app.finishWebPage("terms");
        assertTrue("terms page loaded", app.view("terms", R.id.cbAgree).isEnabled());
        app.view("terms", R.id.cbAgree).performClick();
        assertTrue(app.view("terms", R.id.btnOk).isEnabled());
        app.click("terms", R.id.btnOk);

        Intent reg = app.startedActivity("net.valdeza.turunjoukkoliikenne.activities.ui.registration.RegistrationActivity");
        assertNotNull(reg);
        assertTrue(reg.getBooleanExtra("askPhone", false));
    }

    @Test
    public void googleSignInWithStandInResultReachesNewPin() throws Exception {
        StartScreens app = toLoginSelect(null);
        ViewGroup google = (ViewGroup) app.view("loginSelect", R.id.googleSignInView);
        assertEquals(View.VISIBLE, google.getVisibility());
        google.getChildAt(0).performClick();
        app.pump(100);

        // stand-in for Google's sign-in screen: it answers with the signed-in account
        Intent signIn = app.startedActivity("com.google.android.gms.auth.api.signin.internal.SignInHubActivity");
        assertNotNull(signIn);
        String payload = java.util.Base64.getUrlEncoder().withoutPadding()
                .encodeToString("{\"email\":\"google.rider@example.com\"}".getBytes("UTF-8"));
        GoogleSignInAccount account = GoogleSignInAccount.zaa("g-1", "h." + payload + ".s", "google.rider@example.com",
                null, null, null, null, 0L, "g-1", new java.util.HashSet<>());
        Intent result = new Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
        shadowOf(app.activity).receiveResult(signIn, android.app.Activity.RESULT_OK, result);

        acceptTermsIfAsked(app);
        assertTrue("new PIN screen", app.waitForScreen("newPin"));
    }
}
