/*
 * Builds the help screen: the topic comes from the launching intent, and on a fresh start a web
 * page fragment is added whose arguments ask for the help command with that topic and the SDK's
 * current language. Each later onStart marks that fragment as loading.
 */
package net.valdeza.turunjoukkoliikenne.activities.ui.help;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;

import androidx.appcompat.app.AppCompatActivity;

import app.account.WalletSdk;
import app.ui.WebPageFragment;
import app.util.LocaleHelper;

import net.valdeza.turunjoukkoliikenne.R;

/**
 * Shows the help screen by hosting a single WebPageFragment that is told which topic to load, in the
 * current app language.
 */
public class HelpActivity extends AppCompatActivity {
    /**
     * Stays null after a recreation from saved state, because the fragment manager restores its
     * own instance instead.
     */
    private WebPageFragment helpFragment = null;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Every resource lookup of this activity goes through the wrapped context, which has to be
        // supplied here, before onCreate.
        super.attachBaseContext(LocaleHelper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String topic = getIntent().getStringExtra("HELP_TOPIC");
        if (topic == null) {
            topic = "topic";
        }
        setContentView(R.layout.activity_single_fragment);
        // Skipped on recreation: the restored fragment already carries its arguments, and adding
        // another would put a second copy in the container.
        if (savedInstanceState == null) {
            helpFragment = new WebPageFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.container, helpFragment).commit();
            String lang = WalletSdk.getInstance().getCurrentLanguage();
            Bundle fragmentArgs = new Bundle();
            fragmentArgs.putString("command", "help");
            fragmentArgs.putBoolean("set_user_login", false);
            // Topic and language are joined by a slash, e.g. topic "tickets" with language "en"
            // gives "tickets/en"; a missing extra uses "topic".
            fragmentArgs.putString("command_params", topic + "/" + lang);
            helpFragment.setArguments(fragmentArgs);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds no items but returns true, so the menu is allowed to show, empty.
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The fragment reference is only set when the activity is created fresh
        if (helpFragment != null) {
            helpFragment.setLoading(true);
        }
    }
}
