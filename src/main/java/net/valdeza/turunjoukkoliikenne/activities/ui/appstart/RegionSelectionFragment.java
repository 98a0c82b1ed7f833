package net.valdeza.turunjoukkoliikenne.activities.ui.appstart;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import app.ui.selection.RegionListAdapter;
import base.BaseFragment;
import app.api.WebServiceCache;
import app.dialogs.ProgressDialog;
import app.account.WalletSdk;
import app.util.AssetsPropertyReader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Properties;

import net.valdeza.turunjoukkoliikenne.R;

/**
 * Interface for selecting region
 */
public class RegionSelectionFragment extends BaseFragment {

    private DialogFragment loadingDialog;
    private ListView regionList = null;
    private ArrayList<Properties> regions = new ArrayList<>();

    // was the screen entered from the logged in status
    private boolean regionChanged = false;

    private AppStartViewModel appStartViewModel = null;

    /**
     * Null-safe. Resetting the field lets showLoading create a new dialog later.
     */
    private void dismissLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        loadingDialog = null;
    }

    /**
     * Rebuilds regions from all region properties with the current one first. The entry added in
     * onCreateView is not kept.
     */
    private void populateList() {
        // determine the current region
        String currentProperties = WalletSdk.getInstance().getSessionToken();
        Properties current = AssetsPropertyReader.getInstance().findRegionProperties(currentProperties);

        // determine the current country
        String currentCountry = WalletSdk.getInstance().getCountryCode();
        Properties countryProperties = AssetsPropertyReader.getInstance().findRegionProperties(currentCountry);

        // set the adapter to display the list
        regions = new ArrayList<>();
        regions.addAll( AssetsPropertyReader.getInstance().getRegionProperties() );

        // move currently selected region to the top if set
        for(int idx = 0; idx < regions.size(); ++idx) {
            if( regions.get(idx).equals(current) ) {
                Collections.swap(regions, idx, 0);
                break;
            }
        }

        // attach the adapter
        regionList.setAdapter(new RegionListAdapter(getContext(), regions, countryProperties, current));

        // set the callback
        regionList.setOnItemClickListener((parent, view, i, id) -> onRegionSelected(current, parent, view, i, id));
    }

    private boolean onCancel() {
        dismissLoading();

        appStartViewModel.getNavigationTarget().setValue(-1);
        return false;
    }

    private void onRegionSelected(Properties current, AdapterView parent, View view, int i, long id) {
        Properties newRegion = regions.get(i);
        // Identity comparison, unlike the equals test used when ordering the list. A different
        // instance with equal content takes the region-switch path. Choosing the same region
        // changes no credentials.
        if( newRegion == current ) {
            // same region selected
            onBackPressed();
        }
        else {
            String region = newRegion.getProperty("region");
            AssetsPropertyReader.getInstance().logProperties(newRegion);
            String access = newRegion.getProperty("api_url");
            String user = newRegion.getProperty("shop_id");
            String pw = newRegion.getProperty("shop_password");
            String file = newRegion.getProperty("filename");

            // update the cache to be empty
            WebServiceCache.getInstance().clearCache();

            // update credentials to the session manager
            WalletSdk.getInstance().configure(access, user, pw);
            WalletSdk.getInstance().setConsumerEmail(region);
            WalletSdk.getInstance().setConsumerAddress(file);

            if( regionChanged ) {
                // show a loading spinner to ensure user waits until logout is complete
                showLoading();

                // onCancel dismisses the spinner shown above before it touches the navigation
                // target.
                WalletSdk.getInstance().runIfReady(this::onCancel);
            } else {
                // go to applications start page
                appStartViewModel.getNavigationTarget().setValue(3);
            }
        }
    }

    /**
     * Create a new version of the fragment.
     *
     * @return a new fragment instance
     */
    public static RegionSelectionFragment newInstance() {
        RegionSelectionFragment fragment = new RegionSelectionFragment();
        Bundle args = new Bundle();
        args.putString("name", "region");
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Show an indicator if logout is in processing
     */
    private void showLoading() {
        // At most one dialog is shown at a time, and none while there is no activity.
        if( loadingDialog == null ) {
            FragmentActivity parent = getActivity();
            if( parent != null) {
                loadingDialog = ProgressDialog.showProgress(parent.getSupportFragmentManager());
            }
        }
    }

    /**
     * Handle the view activation event
     *
     * @param active set to true if the view was activated
     */
    @Override
    public void onVisibilityChanged(boolean active) {
        if( active && appStartViewModel != null) {
            appStartViewModel.getConnectionBlocked().setValue(false);

            // remember whether the region is changed from an active session
            regionChanged = appStartViewModel.isActive();
        }
    }

    /**
     * Handle the view de-activation event
     */
    @Override
    public void onBackPressed() {
        if( !appStartViewModel.showCurrentFragment() ) {
            appStartViewModel.getConnectionBlocked().setValue(true);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Bind View Model
        FragmentActivity parent = getActivity();
        if (parent != null) {
            appStartViewModel = new ViewModelProvider(parent).get(AppStartViewModel.class);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_region_selector, container, false);
        view.findViewById(R.id.appstarting).setVisibility(View.GONE);
        RelativeLayout selector = view.findViewById(R.id.regionSelectorView);
        selector.setVisibility(View.VISIBLE);

        TextView loadingText = view.findViewById(R.id.loadingText);
        loadingText.setText(R.string.app_loading);

        regionList = view.findViewById(R.id.region_list);
        TextView change = view.findViewById(R.id.region_change_warning);
        // regionChanged holds the value from the last onActivate. Before any activation it is
        // false, and the warning stays hidden.
        if( !regionChanged ) {
            change.setVisibility(View.GONE);
        }

        // add the current profile as first item
        try {
            String profile = WalletSdk.getInstance().getConsumerSession().getStoredLanguage();
            Context context = getContext();
            if(context != null) {
                AssetManager manager = context.getAssets();
                Properties access = AssetsPropertyReader.getInstance().loadPropertiesByName(manager, profile);
                if (access != null) {
                    regions.add(access);
                }
            }
        } catch (Exception e) {
            // Failures loading the profile properties are only logged; the screen is still built.
            Log.e("RegionSelectionFragment", "onCreate ", e);
        }

        // only show the list if there is more than one region
        if( AssetsPropertyReader.getInstance().getRegionProperties().size() > 1 ) {
            populateList();
        }
        return view;
    }
}
