/*
 * Hosts a WebPageFragment in the container layout and passes the intent's "url" extra to it as the
 * "target_url" argument. The fragment is added only on first creation; after a recreation the
 * fragment manager restores it together with its arguments. Up navigation is turned off, and the
 * options menu is accepted without adding any items.
 */
package net.valdeza.turunjoukkoliikenne.activities;

import app.ui.WebPageFragment;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.util.LocaleHelper;

import net.valdeza.turunjoukkoliikenne.R;

/**
 * Activity for showing a web page in a fragment
 */
public class WebFragmentActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.wrap(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();

        // Null when the extra is missing, and passed on as it is.
        String targetUrl = this.getIntent().getStringExtra("url");

        if(actionBar!=null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
        }

        setContentView(R.layout.activity_single_fragment);
        if (savedInstanceState == null) {
            final Fragment fragment = new WebPageFragment();
            getSupportFragmentManager().beginTransaction()
                .add(R.id.container, fragment).commit();

            // Setting the arguments after commit still works because commit only schedules the
            // transaction, and the fragment is attached later.
            Bundle bundle = new Bundle();
            bundle.putString("target_url", targetUrl);
            fragment.setArguments(bundle);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true with no inflated items leaves the menu empty.
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
