/*
 * Hosts one settings fragment, picked by whether a virtual consumer is in use, and recreates
 * itself when the configuration changes or when a local "RELOAD_USER" broadcast arrives. The
 * receiver is registered in onCreate and removed in onDestroy, so it is active for the activity's
 * whole lifetime. onStart also resumes the shared LocationFinder.
 */
package net.valdeza.turunjoukkoliikenne.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.auth.VirtualConsumerManager;
import app.security.LocationFinder;
import app.ui.NativeSettingsFragment;
import app.ui.VirtualUserSettingsFragment;
import app.util.LocaleHelper;
import app.util.StatusBarHelper;

import net.valdeza.turunjoukkoliikenne.R;

public class SettingsActivity extends AppCompatActivity
    {
    @Override
    protected void attachBaseContext(Context newBase)
        {
        super.attachBaseContext(LocaleHelper.wrap(newBase));
        }

    public void reloadSettings()
        {
        // reload this activity by recreating it
        this.recreate();
        }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
        {
        super.onConfigurationChanged(newConfig);
        // recreate this activity to reflect the configuration changes
        this.reloadSettings();
        }

    @Override
    protected void onCreate(Bundle savedInstanceState)
        {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_single_fragment);
        StatusBarHelper.setStatusBarColor(this, R.color.statusBarColor);

        // add a listener to pick up reload user events
        LocalBroadcastManager.getInstance(this).registerReceiver(reloadReceiver, new IntentFilter("RELOAD_USER"));

        // Only on first creation. After recreate, savedInstanceState is non-null and the
        // FragmentManager restores the fragment it already had, so the virtual-consumer check is
        // not run again.
        if (savedInstanceState == null)
            {
            Fragment fragment;
            if (VirtualConsumerManager.getInstance().isVirtualConsumerInUse())
                fragment = VirtualUserSettingsFragment.newInstance();
            else
                fragment = NativeSettingsFragment.newInstance();

            // commit() is asynchronous, so the setArguments call that follows still runs before
            // the fragment is attached.
            getSupportFragmentManager()
                .beginTransaction().replace(R.id.container, fragment, "NativeSettingsFragment")
                .commit();

            // make sure the arguments supplied to this activity are passed on to the fragment
            fragment.setArguments(getIntent().getExtras());
            }
        }

    /**
     * Reacts to the local "RELOAD_USER" broadcast by recreating the activity, which rebuilds the
     * fragment's views.
     */
    private final BroadcastReceiver reloadReceiver = new BroadcastReceiver()
        {
        @Override
        public void onReceive(Context context, Intent intent)
            {
            // reload this activity by recreating it
            reloadSettings();
            }
        };

    @Override
    protected void onDestroy()
        {
        // remove the receiver that reacts to reload user events
        LocalBroadcastManager.getInstance(this).unregisterReceiver(reloadReceiver);
        super.onDestroy();
        }


    // -----------------------------------------------------------------------------------------------------------------
    // ACTIVITY LIFECYCLE


    @Override
    public void onPause()
        {
        super.onPause();
        }

    @Override
    public void onResume()
        {
        super.onResume();
        }

    @Override
    public void onStart()
        {
        super.onStart();
        // Resumes location lookups each time the settings screen becomes visible.
        LocationFinder.getInstance().resume();
        }

    @Override
    public void onStop()
        {
        super.onStop();
        }


    }
