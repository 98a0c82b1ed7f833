/*
 * Drives the app-start permission step and shows its outcome. Decisions are made by combining
 * local flags with the shared AppStartViewModel LiveData values firstStart, loading, accountList,
 * retryEnabled and navigationTarget. Activation calls checkAndProceed and the continue button
 * calls continueFlow. Each either posts navigation target 6 or passes the permission list from
 * getAccountList to PermissionUtils.requestPermissions. The result comes back through retryEnabled
 * to statusObserver, which shows granted or denied, clears inProgress, re-runs checkAndProceed and
 * then stops observing. onAttach sets pendingCheck from firstStart, and onCreateView sets the
 * texts, installs the SDK error callback and registers the observers.
 */
package net.valdeza.turunjoukkoliikenne.activities.ui.appstart;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import base.BaseFragment;
import app.api.ApiCallback;
import app.dialogs.MessageDialog;
import app.util.FormatUtils;
import app.model.ApiResponse;
import app.account.WalletSdk;
import app.util.PermissionUtils;

import java.util.List;

import net.valdeza.turunjoukkoliikenne.R;

public class PermissionsFragment extends BaseFragment {

    private AppStartViewModel appStartViewModel;
    /**
     * True while no request has been started and the next activation should decide again. It is
     * cleared by the first-start path or when firstStart is already set at attach, and
     * statusObserver sets it again after a result.
     */
    private boolean pendingCheck = true;
    /**
     * Set while a permission request is outstanding, and both entry points return at once while it
     * is set. Only statusObserver clears it.
     */
    private boolean inProgress = false;
    /**
     * Captured from firstStart at attach time. It selects the welcome texts and the smiley icon.
     */
    private boolean alreadyGranted = false;
    /**
     * Mirrors the loading LiveData through the observer registered in onCreateView. It stays false
     * until that observer receives a value.
     */
    private boolean locationEnabled = false;

    private LinearLayout locationPermissionLayout;
    private ImageView locationOnIcon;
    private ImageView locationOffIcon;
    private ImageView typeIcon;
    private TextView permissionText;
    private TextView permissionHeader;
    private Button continueButton;
    /**
     * rationaleText and headerTitle are loaded in onCreateView and shown again by setState(0).
     */
    private String rationaleText;
    private String headerTitle;

    private synchronized void continueFlow() {
        // Clicks made while a request is outstanding are ignored.
        if (inProgress) {
            return;
        }

        // While a check is still pending, a click only posts target 6 and starts no request.
        if (pendingCheck) {
            appStartViewModel.getNavigationTarget().setValue(6);
            return;
        }

        // One-shot first-start path: it consumes firstStart, then shows the location rationale if
        // locationEnabled, otherwise posts target 6. For example, with firstStart TRUE and
        // locationEnabled true, state 0 enables the button, and the next click takes the else
        // branch.
        if (appStartViewModel.getFirstStart().getValue() == Boolean.TRUE) {
            pendingCheck = false;
            appStartViewModel.getFirstStart().setValue(false);

            // check to see if location is already enabled
            if (locationEnabled) {
                setState(0);
            }
            else {
                appStartViewModel.getNavigationTarget().setValue(6);
            }
        }
        else {
            // The button is disabled through state 1 before the request, so a second click cannot
            // start another one.
            inProgress = true;
            setState(1);

            // A request is made only when loading is TRUE. In every other case inProgress stays
            // set until statusObserver fires.
            if (appStartViewModel.getLoading().getValue() == Boolean.TRUE) {
                appStartViewModel.getFirstStart().setValue(false);

                // start requesting the system permissions
                List<String> list = (List<String>) appStartViewModel.getAccountList().getValue();
                if (list != null) {
                    if (getActivity() != null) {
                        PermissionUtils.requestPermissions(getActivity(), list);
                    }
                }
            }
        }
    }

    /**
     * Any value outside 0 to 3 changes nothing. States 2 and 3 leave typeIcon and
     * locationPermissionLayout as an earlier state left them.
     */
    private void setState(int state) {
        // 0 = location rationale
        // 1 = request in progress
        // 2 = granted
        // 3 = denied

        switch (state) {
            case 0: // request location permission
                typeIcon.setVisibility(View.GONE);
                locationPermissionLayout.setVisibility(View.VISIBLE);
                locationOnIcon.setVisibility(View.VISIBLE);
                locationOffIcon.setVisibility(View.GONE);

                permissionText.setVisibility(View.VISIBLE);
                permissionText.setText(rationaleText);
                permissionHeader.setText(headerTitle);
                // States 0 and 1 both show "next"; only state 0 leaves the button usable.
                continueButton.setText(R.string.registration_btn_next);
                continueButton.setEnabled(true);
                break;

            case 1: // waiting for the permission request
                typeIcon.setVisibility(View.GONE);
                locationPermissionLayout.setVisibility(View.VISIBLE);
                locationOnIcon.setVisibility(View.VISIBLE);
                locationOffIcon.setVisibility(View.GONE);

                permissionText.setVisibility(View.VISIBLE);
                continueButton.setText(R.string.registration_btn_next);
                continueButton.setEnabled(false);
                break;

            case 2: // show successful validation icon
                continueButton.setEnabled(true);
                continueButton.setText(R.string.button_continue);

                locationOnIcon.setVisibility(View.VISIBLE);
                locationOffIcon.setVisibility(View.GONE);

                if (getActivity() != null) {
                    // The success tint is applied only while the fragment has an activity to
                    // resolve the colour from.
                    int color = ContextCompat.getColor(getActivity(), R.color.validation_success);
                    FormatUtils.tintDrawable(locationOnIcon.getDrawable(), color);
                }
                permissionText.setVisibility(View.GONE);
                break;

            case 3: // show error icon
                continueButton.setEnabled(true);
                continueButton.setText(R.string.button_continue);

                locationOnIcon.setVisibility(View.GONE);
                locationOffIcon.setVisibility(View.VISIBLE);

                permissionText.setVisibility(View.GONE);
                break;
        }
    }

    private void onContinueClick(View v) {
        continueFlow();
    }

    private final Observer<Boolean> statusObserver = new Observer<Boolean>() {
        @Override
        public void onChanged(Boolean value) {
            // Anything other than Boolean.TRUE, including null, is shown as denied.
            setState((value == Boolean.TRUE) ? 2 : 3);

            permissionText.setVisibility(View.GONE);
            // Setting loading to false also notifies the loading observer, which sets
            // locationEnabled to false.
            appStartViewModel.getLoading().setValue(false);
            inProgress = false;

            pendingCheck = true;
            // Because loading was just set to false and inProgress cleared, this call takes the
            // else branch in checkAndProceed and posts target 6.
            checkAndProceed();

            // stop observing the status from activity
            appStartViewModel.getRetryEnabled().removeObserver(statusObserver);
        }
    };

    /**
     * Create a new version of the fragment.
     *
     * @return a new fragment instance
     */
    public static PermissionsFragment newInstance() {
        PermissionsFragment fragment = new PermissionsFragment();
        Bundle args = new Bundle();
        args.putString("name", "permission");
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Handle the view activation event
     *
     * @param active set to true if the view was activated
     */
    @Override
    public void onVisibilityChanged(boolean active) {
        // continue the permissions flow when this fragment becomes active
        if (active) {
            checkAndProceed();
        }
    }

    public void checkAndProceed() {
        if (inProgress) {
            return;
        }

        if (pendingCheck) {
            // firstStart is cleared before requesting, so a later continueFlow cannot take the
            // first-start path.
            if (appStartViewModel.getLoading().getValue() == Boolean.TRUE) {
                // the fragment receives a callback when permissions are handled
                appStartViewModel.getFirstStart().setValue(false);

                // start requesting the system permissions
                List<String> list = (List<String>) appStartViewModel.getAccountList().getValue();
                if (list != null) {
                    if (getActivity() != null) {
                        PermissionUtils.requestPermissions(getActivity(), list);
                    }
                }
            } else {
                // Without loading TRUE the pending check skips the request and posts target 6.
                appStartViewModel.getNavigationTarget().setValue(6);
            }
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

        // A null or FALSE firstStart counts as not granted.
        alreadyGranted = (appStartViewModel.getFirstStart().getValue() == Boolean.TRUE);
        if (alreadyGranted) {
            // don't enable the event that activates the permission popups
            pendingCheck = false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_permissions, container, false);

        typeIcon = view.findViewById(R.id.type);
        typeIcon.setVisibility(View.VISIBLE);

        /* location permission state views start hidden */
        locationPermissionLayout = view.findViewById(R.id.locationPermissionLayout);
        locationPermissionLayout.setVisibility(View.GONE);
        locationOnIcon = view.findViewById(R.id.locationOnIcon);
        locationOnIcon.setVisibility(View.GONE);
        locationOffIcon = view.findViewById(R.id.locationOffIcon);
        locationOffIcon.setVisibility(View.GONE);

        permissionText = view.findViewById(R.id.permissionText);
        permissionHeader = view.findViewById(R.id.permissionHeader);

        /* continue click handling */
        continueButton = view.findViewById(R.id.continueButton);
        // Initial label; setState replaces it once a state is shown.
        continueButton.setText(R.string.loan_btn_ok);
        continueButton.setOnClickListener(this::onContinueClick);
        continueButton.setEnabled(true);

        rationaleText = getResources().getString(R.string.permissions_location);
        headerTitle = getResources().getString(R.string.permissions_header_location);

        // Only a fresh creation installs the SDK callback and picks the texts. On recreation from
        // saved state this block is skipped, and pendingCheck keeps whatever value the field
        // holds.
        if (savedInstanceState == null) {
            // report security warnings
            WalletSdk.getInstance().setCallback(new ApiCallback() {
                @Override
                public boolean onError(ApiResponse response) {
                    int errorCode = response.getResultCode();
                    String errorMessage = response.getDescription();

                    // Formats the code as a plain decimal number.
                    String failString = String.format("%d", errorCode);
                    Log.e("PermissionsFragment", "setSecurityWarningCallback - onError " + failString + " : " + errorMessage);

                    FragmentActivity parent = getActivity();
                    if (parent != null) {
                        String title = "ErrorCode : " + errorCode;
                        MessageDialog.showStrings(parent.getSupportFragmentManager(), title, errorMessage);
                    }
                    return false;
                }

                @Override
                public boolean onSuccess(ApiResponse response) {
                    Log.e("PermissionsFragment", "setSecurityWarningCallback - onComplete");
                    return false;
                }
            });

            if (alreadyGranted) {
                String appName = getResources().getString(R.string.app_name);
                // The {appName} placeholder in the welcome header is replaced with the app's name.
                String title = getResources().getString(R.string.permissions_welcome_header).replace("{appName}", appName);
                // This local variable shadows the rationaleText field; the field keeps the
                // location text.
                String rationaleText = getResources().getString(R.string.permissions_welcome_text);
                permissionText.setText(rationaleText);
                permissionHeader.setText(title);
            }
            else {
                // When firstStart was not set at attach, the popup trigger is disabled and the
                // rationale is shown only if locationEnabled.
                pendingCheck = false;

                // if location is enabled, show the location explanation
                if (locationEnabled) {
                    permissionText.setText(rationaleText);
                    permissionHeader.setText(headerTitle);
                }
            }

            // if no text was set, go back to the pending check
            CharSequence txt = permissionText.getText();
            // On a first creation the loading observer is not yet registered, so locationEnabled
            // is still false. If firstStart was not set and the layout supplies no default text,
            // the text stays empty, pendingCheck returns to true and the button is hidden below.
            if (txt.length() <= 0) {
                pendingCheck = true;
            }
        }

        if (pendingCheck) {
            // skip displaying the button if pending actions were not already handled
            continueButton.setVisibility(View.GONE);
        }

        // if welcome message shown, display green smiley
        if (locationEnabled && !pendingCheck) {
            if (alreadyGranted) {
                Context context =  getContext();
                if (context != null) {
                    typeIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_sentiment_very_satisfied));
                }
            }

            typeIcon.setVisibility(View.VISIBLE);
        }

        // observe the status from activity
        FragmentActivity parent = getActivity();
        if (parent != null) {
            // Both observers use the activity as lifecycle owner, so they follow the activity's
            // lifecycle, not this fragment's view. A value already held by retryEnabled is
            // delivered to statusObserver once the activity is started.
            appStartViewModel.getRetryEnabled().observe(parent, statusObserver);
            appStartViewModel.getLoading().observe(parent, (value) -> {
                // A null loading value counts as disabled.
                locationEnabled = (value == Boolean.TRUE);
            });
        }
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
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
