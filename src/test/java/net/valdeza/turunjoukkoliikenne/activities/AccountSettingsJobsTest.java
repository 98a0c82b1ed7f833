package net.valdeza.turunjoukkoliikenne.activities;

import static net.valdeza.turunjoukkoliikenne.activities.AccountScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.account.WalletSdk;
import app.ui.NullSafeShadowWebView;
import net.valdeza.turunjoukkoliikenne.R;

/**
 * The account and settings jobs (issue 8), each run the way the settings tab opens it, after a
 * login against the stand-in backend.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NullSafeShadowWebView.class)
public class AccountSettingsJobsTest {
    private static final String EMAIL = "settings@example.com";
    private static final String PASSWORD = "first-secret-1";

    @Before
    public void startApp() throws Exception {
        freshApp();
        registerAndLogIn(EMAIL, PASSWORD);
    }

    @Test
    public void aboutAndTermsOfUse() throws Exception {
        AboutActivity about = launch(AboutActivity.class, null);
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.about_version)).getText().toString());

        TermsOfUseActivity terms = launch(TermsOfUseActivity.class, null);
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
}
