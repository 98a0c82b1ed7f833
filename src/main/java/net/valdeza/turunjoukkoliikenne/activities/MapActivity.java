/*
 * Shows a route map full-screen by hosting a RouteMapWebFragment, passing the launching intent's
 * "url" extra on as the fragment's "target_url" argument. The app bar is hidden so the fragment
 * fills the layout.
 */
package net.valdeza.turunjoukkoliikenne.activities;

import app.ui.RouteMapWebFragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import app.util.LocaleHelper;
import app.util.StatusBarHelper;

import net.valdeza.turunjoukkoliikenne.R;

public class MapActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String url = intent.getStringExtra("url");

        setContentView(R.layout.activity_single_fragment);
        StatusBarHelper.setStatusBarColor(this, R.color.statusBarColor);
        findViewById(R.id.appbar).setVisibility(View.GONE);

        // Added only on first creation; after recreation the fragment manager restores the
        // existing fragment, so a second copy is never stacked.
        if (savedInstanceState == null) {
            RouteMapWebFragment fragment = new RouteMapWebFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
            Bundle bundle = new Bundle();
            bundle.putString("target_url", url);
            fragment.setArguments(bundle);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the options menu has no items.
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
