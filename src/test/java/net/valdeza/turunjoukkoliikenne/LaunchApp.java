package net.valdeza.turunjoukkoliikenne;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import net.valdeza.turunjoukkoliikenne.activities.ui.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * "Starts the app" (mvn -B test -Dtest=LaunchApp): runs the stand-in backend, launches the
 * manifest's launcher activity as a first start and goes the way a new user goes (region,
 * splash, permissions, login selection, e-mail login, new PIN) until MainActivity shows,
 * saving a screenshot of each screen under target/screenshots/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchApp {

    @Test
    public void start() throws Exception {
        backend.StandInBackend.start();
        backend.StandInBackend.addConsumer("fi", "launch@example.com", "secret-pass");
        StartScreens app = StartScreens.launch(null);
        int shot = 0;

        // more than one region is configured: the first start asks for one
        assertTrue("region screen", app.waitForScreen("region"));
        app.screenshot(String.format("%02d-region", ++shot));
        app.clickListItem("region", R.id.region_list, 0);

        // splash, then server info; location is not granted yet, so the permissions screen
        assertTrue("permissions screen", app.waitFor(() -> "permission".equals(app.screen()) || "splash".equals(app.screen())));
        if ("splash".equals(app.screen())) app.screenshot(String.format("%02d-splash", ++shot));
        assertTrue("permissions screen", app.waitForScreen("permission"));
        app.screenshot(String.format("%02d-permissions", ++shot));
        app.click("permission", R.id.continueButton);
        app.click("permission", R.id.continueButton);
        app.grantRequestedPermissions();
        if ("permission".equals(app.screen())) app.click("permission", R.id.continueButton);

        assertTrue("login selection", app.waitForScreen("loginSelect"));
        app.screenshot(String.format("%02d-login-select", ++shot));
        app.click("loginSelect", R.id.loginButton);

        assertTrue("login", app.waitForScreen("login"));
        app.type("login", R.id.edLoginInput, "launch@example.com");
        app.type("login", R.id.edPasswordInput, "secret-pass");
        app.screenshot(String.format("%02d-login", ++shot));
        app.click("login", R.id.btnLogin);

        // a first login asks to accept the terms of use
        assertTrue("terms or new PIN", app.waitFor(() -> "terms".equals(app.screen()) || "newPin".equals(app.screen())));
        if ("terms".equals(app.screen())) {
            app.finishWebPage("terms");
            app.screenshot(String.format("%02d-terms", ++shot));
            app.acceptTerms();
        }

        assertTrue("new PIN", app.waitForScreen("newPin"));
        app.type("newPin", R.id.newPinArea, "1234");
        app.screenshot(String.format("%02d-new-pin", ++shot));
        app.click("newPin", R.id.new_pin_ok_btn);

        assertTrue("MainActivity started", app.waitForStarted(StartScreens.MAIN_ACTIVITY));
        Intent main = app.startedActivity(StartScreens.MAIN_ACTIVITY);
        assertNotNull(main);
        // the main screen the app goes on to: the tickets tab with its bottom navigation
        StartScreens mainScreen = new StartScreens(Robolectric.buildActivity(MainActivity.class, main).setup().get());
        mainScreen.screenshot(String.format("%02d-main", ++shot));
        System.out.println("LaunchApp: reached MainActivity; screenshots in target/screenshots/");
    }
}
