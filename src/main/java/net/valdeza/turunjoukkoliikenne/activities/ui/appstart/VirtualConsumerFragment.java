/*
 * Starts the session for a virtual consumer, by forced login, registration or stored-credential
 * login, and shows loading, no-network and error views meanwhile. It uses the activity-scoped
 * AppStartViewModel taken in onAttach, and leaves this screen only by writing that model's
 * navigation target. onVisibilityChanged picks a state: forced login by default, register/login
 * when the "terms_accepted" argument or the model's terms flag is true. handleViewState then runs
 * it. Replies reach handleAuthResult or operationListener, and after a forced login they can rerun
 * the register state with retryPending set, so later outcomes trigger a fresh consumer fetch.
 * viewReady gates view updates between onCreateView and onDestroy.
 */
package net.valdeza.turunjoukkoliikenne.activities.ui.appstart;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import net.valdeza.turunjoukkoliikenne.R;

import app.account.WalletSdk;
import app.auth.Matcher;
import app.auth.VirtualConsumerManager;
import base.BaseFragment;
import app.model.ApiResponse;
import app.startup.AppInitializer;

public class VirtualConsumerFragment extends BaseFragment {

    // State constants
    private static final int STATE_DISPLAY_ERROR = 2;
    /**
     * Registers, logs in with stored credentials, or checks the signed-in state, depending on the
     * SDK state.
     */
    private static final int STATE_PROCESS_REGISTER = 3;
    /**
     * Final step: target 10 when terms are not accepted, otherwise target -2 after applying the
     * stored language.
     */
    private static final int STATE_INITIAL = 4;
    /**
     * Argument key whose true value starts the flow in STATE_PROCESS_REGISTER.
     */
    private static final String USER_INFO = "terms_accepted";

    private ProgressBar loadingSpinner;

    private Button retryButton;
    private FrameLayout errorView;
    private TextView errorText;

    /**
     * 0 matches no state constant, and handleViewState sends unknown states to target 7.
     */
    private int viewState = 0;
    private String language = "";
    private TextView loadingText = null;
    private ImageView brandLogo = null;
    /**
     * Refreshed from the view model only in onVisibilityChanged, so STATE_INITIAL reads whatever
     * that call last stored.
     */
    private boolean termsAccepted = false;
    /**
     * Set by handleAuthResult when a forced login does not end at target 8. While set,
     * register/login outcomes first re-fetch the consumer without cache.
     */
    private boolean retryPending = false;
    /**
     * True from onCreateView until onDestroy; resetToIdle, showNoNetwork and onVisibilityChanged
     * do nothing while it is false.
     */
    private boolean viewReady = false;
    private AppStartViewModel viewModel;

    private synchronized void navigateToLogin() {
        viewModel.getNavigationTarget().setValue(7);
    }

    /**
     * Called when the retry button is clicked after a failed operation.
     * Shows the loading view and restarts the network check.
     *
     * @param v The retry button view that was pressed.
     */
    private void onRetryClicked(View v) {

        showLoading();
        viewModel.getConnectionBlocked().setValue(Boolean.FALSE);

        if (viewModel != null) {

            viewModel.restartMonitor();
        }

    }

    /**
     * Runs the login step for the given view state.
     */
    private void handleViewState(int state) {

        // Cases that start an asynchronous request return early. Only the branches that break
        // publish target below.
        int target;

        switch (state) {

            case STATE_DISPLAY_ERROR:

                showLoading();
                VirtualConsumerManager.getInstance().forceLogin(this::handleAuthResult, language);
                return;

            case STATE_PROCESS_REGISTER:

                showLoading();

                // An unverified phone always registers a new virtual consumer.
                if (!WalletSdk.getInstance().isPhoneVerified()) {

                    VirtualConsumerManager.getInstance().registerVirtualConsumer(operationListener, language, null);
                    return;
                }

                // Unless keep-logged-in, virtual use and stored credentials all hold, it logs in
                // with stored credentials when they exist, and registers otherwise.
                if (!WalletSdk.getInstance().getConsumerSession().isKeepLoggedIn() || !VirtualConsumerManager.getInstance().isVirtualConsumerInUse() || !VirtualConsumerManager.getInstance().hasStoredCredentials()) {

                    if (VirtualConsumerManager.getInstance().hasStoredCredentials()) {

                        VirtualConsumerManager.getInstance().loginConsumer(operationListener, language, true);
                        return;
                    }

                    VirtualConsumerManager.getInstance().registerVirtualConsumer(operationListener, language, null);
                    return;
                }

                // Read before any re-fetch; handleRetryResult decides from this captured value,
                // not from the fetch reply.
                boolean loggedIn = WalletSdk.getInstance().getConsumerSession().isSignedIn();

                if (retryPending) {

                    WalletSdk.getInstance().getConsumerSession().fetchConsumerSkipCache(w -> handleRetryResult(loggedIn, w));
                    return;
                }

                if (!loggedIn) {
                    resetToIdle();
                    return;
                }

                target = 16;

                break;

            case STATE_INITIAL:

                // Example: terms flag false gives target 10; true sets the stored language and
                // gives target -2.
                if (!termsAccepted) {

                    target = 10;
                    break;
                }

                AppInitializer.setAppLanguage(getContext(), WalletSdk.getInstance().getConsumerSession().getStoredLanguage());
                target = -2;
                break;

            default:
                target = 7;

        }

        viewModel.getNavigationTarget().setValue(target);
    }

    /**
     * Sets the error message text.
     */
    private void showError(String errorStr) {

        retryButton.setVisibility(View.GONE);
        loadingText.setVisibility(View.GONE);
        loadingSpinner.setVisibility(View.GONE);
        brandLogo.setVisibility(View.GONE);

        errorView.setVisibility(View.VISIBLE);
        errorText.setText(errorStr);
    }

    /**
     * Sets the loading message text.
     */
    private void showLoading() {

        brandLogo.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.GONE);
        loadingText.setText(R.string.app_loading_login);
        loadingText.setVisibility(View.VISIBLE);
        loadingSpinner.setVisibility(View.VISIBLE);
    }

    /**
     * Switches to the initial view state and runs it, if the view exists.
     */
    private void resetToIdle() {

        if (viewReady) {

            viewState = STATE_INITIAL;
            handleViewState(viewState);
        }
    }

    /**
     * Displays a no-network message and shows the retry button.
     */
    private void showNoNetwork() {

        if (viewReady) {

            String noNetMsg = getResources().getString(R.string.startup_no_network_no_user_msg);
            loadingText.setText(noNetMsg);
            loadingText.setVisibility(View.VISIBLE);
            brandLogo.setVisibility(View.VISIBLE);
            retryButton.setVisibility(View.VISIBLE);
            loadingSpinner.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the error view, retry button, loading text, progress spinner and logo.
     */
    private void hideAllViews() {

        errorView.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);
        loadingText.setVisibility(View.GONE);
        loadingSpinner.setVisibility(View.GONE);
        brandLogo.setVisibility(View.GONE);
    }

    /**
     * Called when the OK button inside the error overlay is clicked.
     * Navigates to the login screen.
     *
     * @param v The OK button that was pressed.
     */
    private void onErrorOkClicked(View v) {

        navigateToLogin();
    }

    /**
     * Called when the parent view model's start step changes.
     * Ignored when this screen is not the initial fragment.
     */
    private void onStartStepChanged(Integer step) {

        // Only the fragment whose tag matches the model's initial fragment reacts to start-step
        // changes.
        if (!viewModel.getInitialFragment().equals(getTag())) {

            return;
        }

        int stepValue = step.intValue();

        if (stepValue == 1) {

            showNoNetwork();
            return;
        }

        // Any step other than 1 restarts the whole flow as if the screen just became visible.
        onVisibilityChanged(true);
    }

    /**
     * Handles the result of a forced login attempt.
     */
    private boolean handleAuthResult(ApiResponse r) {

        // Result code 1 shows the no-network view instead of continuing.
        int statusCode = r.getResultCode();
        if (statusCode == 1) {

            showNoNetwork();
            return true;
        }

        Integer mode = viewModel.getRetryCount().getValue();
        // Example: with retry count 0 and a ready session, the count is reset to 0 and target 8 is
        // published. With a count of 1, a null count, or a session that is not ready, the register
        // state runs with retryPending set.
        if (mode != null && mode.intValue() != 1 && WalletSdk.getInstance().getConsumerSession().isReady()) {

            viewModel.getRetryCount().setValue(0);
            viewModel.getNavigationTarget().setValue(8);

        } else {

            hideAllViews();
            retryPending = true;
            handleViewState(STATE_PROCESS_REGISTER);
        }

        return true;
    }

    /**
     * Handles the result of a login check started after a retry.
     */
    private boolean handleRetryResult(boolean loggedIn, ApiResponse r) {

        if (loggedIn) {

            viewModel.getNavigationTarget().setValue(16);

        } else {

            resetToIdle();
        }

        return true;
    }

    /**
     * Creates and returns a new VirtualConsumerFragment with empty arguments.
     *
     * @return A new VirtualConsumerFragment instance.
     */
    public static VirtualConsumerFragment newInstance() {

        Bundle args = new Bundle();
        return newInstance(args);
    }

    public static VirtualConsumerFragment newInstance(Bundle args) {

        VirtualConsumerFragment fragment = new VirtualConsumerFragment();
        // Overwrites any "name" the caller put in args, and mutates the caller's Bundle.
        args.putString("name", "virtuLogin");
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onVisibilityChanged(boolean active) {

        StringBuilder sb = new StringBuilder();
        sb.append("activate ").append(active);
        // Ignored until the view exists, and ignored on deactivation.
        if (active && viewReady) {

            viewModel.getConnectionBlocked().setValue(Boolean.FALSE);
            try {

                // A null start step throws here; the catch then lets the flow continue as if the
                // network were available.
                if (viewModel.getStartStep().getValue().intValue() == 1) {

                    showNoNetwork();
                    return;
                }

                hideAllViews();

            } catch (Exception e) {
                sb = new StringBuilder();
                sb.append("").append(e);
            }

            // The argument flag and the model's terms flag can each raise the state to
            // STATE_PROCESS_REGISTER; neither can lower it back.
            viewState = STATE_DISPLAY_ERROR;
            Bundle args = getArguments();

            if (args != null && args.containsKey(USER_INFO)) {

                if (args.getBoolean(USER_INFO)) {

                    viewState = STATE_PROCESS_REGISTER;
                }
            }

            termsAccepted = viewModel.getTermsAccepted().getValue() == Boolean.TRUE;
            if (termsAccepted) {

                viewState = STATE_PROCESS_REGISTER;
            }

            // The language is captured once here and passed to every VirtualConsumerManager call
            // of this run.
            language = WalletSdk.getInstance().getCurrentLanguage();
            handleViewState(viewState);
        }
    }

    @Override
    public void onBackPressed() {

        try {

            // Back only flags connectionBlocked when offline (start step 1); super is not called,
            // so the press is handled here.
            if (viewModel.getStartStep().getValue().intValue() == 1) {

                viewModel.getConnectionBlocked().setValue(Boolean.TRUE);
            }

        } catch (Exception e) {

            StringBuilder sb = new StringBuilder();
            sb.append("").append(e);
        }
    }

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        FragmentActivity activity = getActivity();
        if (activity != null) {
            // Scoped to the activity, so this fragment shares one view model instance with the
            // other start screens of that activity.
            this.viewModel = new ViewModelProvider(activity).get(AppStartViewModel.class);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_consumer_login, container, false);
        retryButton = root.findViewById(R.id.noNetworkRetryButton);
        retryButton.setOnClickListener(v -> onRetryClicked(v));
        errorView = root.findViewById(R.id.error_view);
        errorText = root.findViewById(R.id.errorDesc);
        errorView.setVisibility(View.GONE);
        Button errorOkButton = root.findViewById(R.id.errorOkButton);
        errorOkButton.setOnClickListener(v -> onErrorOkClicked(v));

        loadingText = root.findViewById(R.id.loadingText);
        brandLogo = root.findViewById(R.id.brandLogo);
        loadingText.setText(R.string.app_loading_login);

        loadingSpinner = root.findViewById(R.id.progressSpinner);
        // Set before observing, because LiveData delivers the current start step once the view
        // lifecycle starts, and that callback needs the views to exist.
        viewReady = true;
        viewModel.getStartStep().observe(getViewLifecycleOwner(), step -> onStartStepChanged(step));

        return root;
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        viewReady = false;
    }

    @Override
    public void onPause() {

        Log.e("VirtualConsumerFragment", "onPause");
        super.onPause();
    }

    @Override
    public void onResume() {

        Log.e("VirtualConsumerFragment", "onResume");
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

    private final Matcher operationListener = new Matcher() {

        // Like handleRetryResult, it decides from loggedIn captured before the fetch and does not
        // inspect r.
        private boolean handleLoginOutcome(boolean loggedIn, ApiResponse r) {

            if (loggedIn) {

                VirtualConsumerFragment.this.viewModel.getNavigationTarget().setValue(16);
            } else {

                VirtualConsumerFragment.this.resetToIdle();
            }
            return true;
        }

        @Override
        public boolean matches(ApiResponse r) {

            // Every reply first clears the screen, and each branch below then shows what it needs.
            hideAllViews();
            int opStatus = r.getStatusCode();
            if (opStatus == 1) {

                boolean loggedIn = WalletSdk.getInstance().getConsumerSession().isSignedIn();
                if (retryPending) {

                    WalletSdk.getInstance().getConsumerSession().fetchConsumerSkipCache(w -> handleLoginOutcome(loggedIn, w));

                } else {

                    if (loggedIn) {

                        VirtualConsumerFragment.this.viewModel.getNavigationTarget().setValue(16);

                    } else {

                        VirtualConsumerFragment.this.resetToIdle();
                    }

                }

            } else {

                int statusCode = r.getResultCode();

                if (statusCode == 1) {

                    Log.e("VirtualConsumerFragment", "No connection " + statusCode);

                    // Offline with linked accounts and keep-logged-in still moves on to target 16;
                    // otherwise the no-network view with retry is shown.
                    if (!WalletSdk.getInstance().getConsumerSession().getLinkedAccounts().isEmpty() && WalletSdk.getInstance().getConsumerSession().isKeepLoggedIn()) {

                        VirtualConsumerFragment.this.viewModel.getNavigationTarget().setValue(16);
                        return true;
                    }

                    showNoNetwork();

                } else if (getActivity() != null) {

                    String errorText = VirtualConsumerFragment.this.getResources().getString(R.string.webview_connection_failure_text);

                    VirtualConsumerFragment.this.showError(errorText);
                }
            }

            return true;
        }
    };
}
