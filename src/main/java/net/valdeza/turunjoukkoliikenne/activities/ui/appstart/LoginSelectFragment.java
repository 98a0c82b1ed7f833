/*
 * Landing screen that offers the ways into the app: regular login, optional Google sign-in, a
 * purchase-without-registration button, a region selector and a help link. None of the buttons
 * navigate on their own. Each posts an integer target to the navigation LiveData of the
 * AppStartViewModel, which onAttach binds to the host activity, and the activity acts on it.
 * onCreateView builds and wires the views, reads the stored region from WalletSdk and finally sets
 * viewReady. onVisibilityChanged refreshes the purchase button, the region row and the server info
 * only after viewReady is set.
 */
package net.valdeza.turunjoukkoliikenne.activities.ui.appstart;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import base.BaseFragment;
import config.FeatureFlags;
import app.auth.VirtualConsumerManager;
import app.model.ApiResponse;
import app.milafen.PaymentLayer;
import app.account.WalletSdk;
import app.util.AssetsPropertyReader;
import app.util.FormatUtils;

import net.valdeza.turunjoukkoliikenne.R;
import net.valdeza.turunjoukkoliikenne.views.GoogleSignInView;

/**
 * Fragment for the initial login page
 */
public class LoginSelectFragment extends BaseFragment {

    /**
     * Shared view model; the activity-scoped provider returns the same instance to every fragment
     * of the host activity. It stays null until onAttach finds an activity, and the click handlers
     * use it without a null check.
     */
    private AppStartViewModel appStartViewModel;
    /**
     * Guards onVisibilityChanged, because purchaseButton, regionLayout and regionText are only
     * assigned in onCreateView. It becomes true at the end of onCreateView and false again in
     * onDestroy.
     */
    private boolean viewReady = false;

    /**
     * Stored region key, where empty means none. onCreateView fills it from WalletSdk, and
     * onVisibilityChanged turns it into a localized display name.
     */
    private String regionName = "";

    private Button purchaseButton;
    private LinearLayout regionLayout;
    private TextView regionText;

    /**
     * Check if the login is enabled
     * @return true if login is enabled
     */
    private boolean isLoginEnabled() {
        // Login counts as enabled exactly when the consumer session reports a signed-in user. This
        // decides whether the purchase button may be relabelled.
        return WalletSdk.getInstance().getConsumerSession().isSignedIn();
    }

    private void onHelp(View view) {
        // open the help activity
        Intent intent = new Intent(getActivity(), net.valdeza.turunjoukkoliikenne.activities.ui.help.HelpActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("HELP_TOPIC", "login");
        startActivity(intent);
    }

    private void onGoogleAccount(GoogleSignInAccount account) {
        // The Google account is passed straight to the view model; this fragment does no account
        // handling itself.
        appStartViewModel.handleSignInResult(account);
    }

    /**
     * Create a new version of the fragment.
     *
     * @return a new fragment instance
     */
    public static LoginSelectFragment newInstance() {
        LoginSelectFragment fragment = new LoginSelectFragment();
        Bundle args = new Bundle();
        // The "name" argument labels the instance, matching the "permission" and "region" labels
        // used by the sibling app-start fragments.
        args.putString("name", "loginSelect");
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Accept callback function after setting server info
     *
     * @return true if handled
     */
    static private boolean acknowledge(ApiResponse response) {
        // The status code is read but does not affect the result, so every response is reported as
        // handled.
        response.getStatusCode();
        return true;
    }

    /**
     * Handle region selection button click
     *
     * @param v the button
     */
    synchronized private void onRegionClick(View v) {
        // The region row posts target 12; the host activity decides what screen that opens.
        appStartViewModel.getNavigationTarget().setValue(12);
    }

    /**
     * Handle virtual login button click
     *
     * @param v the button
     */
    synchronized private void onVirtualLoginClick(View v) {
        // The purchase-without-registration button posts target 14.
        appStartViewModel.getNavigationTarget().setValue(14);
    }

    /**
     * Handle login button click
     *
     * @param v the button
     */
    synchronized private void onLoginClick(View v) {
        // Delegates so that every login entry point posts the same target.
        navigateToLogin();
    }

    private void setLogo(View view) {
        ImageView image = view.findViewById(R.id.landingProductLogo);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // at least 1 so low density screens do not divide by zero
        int dpi = Math.max(1, metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
        // Converts the pixel height to an approximate dp height, for example 2400 px at 480 dpi
        // gives 2400 / 3 = 800.
        int height = metrics.heightPixels / dpi;

        // Heights above 790 get the full logo, so the 800 from the example selects logo_full; 790
        // or less selects logo_compact.
        int icon = height > 790 ? R.drawable.logo_full : R.drawable.logo_compact;

        image.setImageResource(icon);
    }

    /**
     * Instruct activity to start the login process
     */
    synchronized private void navigateToLogin() {
        appStartViewModel.getNavigationTarget().setValue(13);
    }

    /**
     * Handle the view activation event
     *
     * @param active set to true if the view was activated
     */
    @Override
    public void onVisibilityChanged(boolean active) {
        String msg = "activate ";
        msg += active;

        // Activation before onCreateView has run is ignored, because the view fields would still
        // be null.
        if (active && viewReady) {
            if (isLoginEnabled()) {
                // The button is relabelled and tinted only when a user is signed in and a virtual
                // consumer is active. Otherwise it is left untouched, with no reset to the default
                // label.
                if (VirtualConsumerManager.getInstance().isVirtualConsumerInUse()) {
                    String text = getResources().getString(R.string.show_tickets);
                    purchaseButton.setText(text);

                    int color = ContextCompat.getColor(getActivity(), R.color.green);

                    // setBackgroundTintList exists only from API 21, so older devices keep the
                    // button's default background colour.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        int[][] states = new int[][]{
                                new int[]{android.R.attr.state_enabled} // enabled
                        };

                        int[] colors = new int[]{
                                color
                        };

                        ColorStateList myList = new ColorStateList(states, colors);
                        purchaseButton.setBackgroundTintList(myList);
                    }
                }
            }

            // show the region selector only when there are multiple regions
            if (AssetsPropertyReader.getInstance().getRegionProperties().size() > 1) {
                // The region row appears only when more than one region is configured; with one
                // region or none it is hidden.
                regionLayout.setVisibility(View.VISIBLE);
                // show the name of the selected region
                if (!regionName.isEmpty()) {
                    // The display name is resolved in the SDK's current language, so a language
                    // change shows up on the next activation.
                    String locale = WalletSdk.getInstance().getCurrentLanguage();
                    String text = AssetsPropertyReader.getInstance().getRegionDisplayName(getContext(), regionName, locale);
                    regionText.setText(text);
                }
            }
            else {
                regionLayout.setVisibility(View.GONE);
            }

            // initialize the service layer and request the server info
            if (!WalletSdk.getInstance().hasServerInfo()) {
                // This runs on every activation until the SDK holds server info. Repeated
                // activations therefore initialize the payment layer and request the info again
                // until it arrives.
                PaymentLayer.initialize(getContext());
                WalletSdk.getInstance().refreshServerInfo(LoginSelectFragment::acknowledge);
            }
        }
    }

    /**
     * Handle the view de-activation event
     */
    @Override
    public void onBackPressed() {
        if (appStartViewModel != null) {
            // Back press only flags the connection as blocked in the shared model. The null check
            // covers a fragment that was never bound to an activity.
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
        View view = inflater.inflate(R.layout.fragment_select_login_method, container, false);
        // The logo is chosen from the screen metrics each time the view is created.
        setLogo(view);

        ImageView partnerImage = view.findViewById(R.id.landingPartnerLogo);
        // Partner logo visibility follows the SHOW_PARTNER_LOGO feature flag.
        if (FeatureFlags.getInstance().isEnabled("SHOW_PARTNER_LOGO")) {
            partnerImage.setVisibility(View.VISIBLE);
        }
        else {
            partnerImage.setVisibility(View.GONE);
        }

        Button loginButton = view.findViewById(R.id.loginButton);
        loginButton.setOnClickListener(this::onLoginClick);

        TextView infoText = view.findViewById(R.id.infoTextView);
        infoText.setVisibility(View.GONE);

        purchaseButton = view.findViewById(R.id.purchaseWithoutRegButton);
        regionLayout = view.findViewById(R.id.regionLayout);

        regionText = view.findViewById(R.id.txtRegion);
        // show the previously selected region
        regionText.setText(regionName);

        // show the help button
        LinearLayout helpButton = view.findViewById(R.id.help_button);
        if (helpButton != null) {
            helpButton.setVisibility(View.VISIBLE);
            helpButton.setOnClickListener(this::onHelp);
        }

        // check to see whether to hide the google sign in button
        GoogleSignInView signInButton = view.findViewById(R.id.googleSignInView);
        // The Google button is wired only when its feature flag is on. The listener and the
        // activity's result registry are set before prepareSignIn is called.
        if (FeatureFlags.getInstance().isEnabled("SHOW_GOOGLE_LOGIN")) {
            signInButton.setOnGoogleSignInCompleteListener(this::onGoogleAccount);
            signInButton.setResultRegistry(requireActivity().getActivityResultRegistry());
            signInButton.prepareSignIn();
            signInButton.setVisibility(View.VISIBLE);
        }
        else {
            signInButton.setVisibility(View.GONE);
        }

        regionLayout.setOnClickListener(this::onRegionClick);

        Context context = getContext();
        if (context != null) {
            // The relative drawables (start, top, end, bottom) of both buttons get the same icon
            // colour. This is skipped when the fragment has no context.
            Drawable[] loginIcons = loginButton.getCompoundDrawablesRelative();
            int color = ContextCompat.getColor(context, R.color.app_button_icon_color);
            FormatUtils.tintDrawables(loginIcons, color);

            Drawable[] virtualIcons = purchaseButton.getCompoundDrawablesRelative();
            FormatUtils.tintDrawables(virtualIcons, color);
        }

        // The purchase button is hidden if either the HIDE_VIRTUAL_LOGIN flag or the consumer skip
        // setting is on. Its click listener is attached only when it is shown.
        if (FeatureFlags.getInstance().isEnabled("HIDE_VIRTUAL_LOGIN") || VirtualConsumerManager.getInstance().isSkipEnabled()) {
            purchaseButton.setVisibility(View.GONE);
        }
        else {
            purchaseButton.setVisibility(View.VISIBLE);
            purchaseButton.setOnClickListener(this::onVirtualLoginClick);
        }

        // see if the user previously selected a region
        String selectedRegion = WalletSdk.getInstance().getRegion();
        // A null or empty region from the SDK leaves any earlier regionName in place.
        if (selectedRegion != null && selectedRegion.length() > 0) {
            regionName = selectedRegion;
        }

        String err = getResources().getString(R.string.web_page_error);

        // set screen ready for callbacks
        viewReady = true;
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // After destruction, activation callbacks skip all view updates.
        viewReady = false;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
