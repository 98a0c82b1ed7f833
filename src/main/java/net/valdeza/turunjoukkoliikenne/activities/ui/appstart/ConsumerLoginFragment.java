/*
 * Drives a login screen that reacts to the start step held by the shared AppStartViewModel.
 * onAttach fetches the view model from the activity, and onCreateView binds the views and observes
 * getStartStep so that each new step runs onVmStateChanged. Steps switch the layout between three
 * states: a loading card with a spinner, an error panel with an OK button, and a no-network
 * message with a retry button. A step can also post a code to getNavigationTarget. Retry restarts
 * the view model's monitor, while the error OK button and a back press at step 1 go through
 * startLogin.
 */
package net.valdeza.turunjoukkoliikenne.activities.ui.appstart;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import app.account.WalletSdk;
import app.auth.VirtualConsumerManager;
import app.startup.AppInitializer;
import app.util.StatusBarHelper;

import base.AuthResult;
import base.BaseFragment;

import net.valdeza.turunjoukkoliikenne.R;

public class ConsumerLoginFragment extends BaseFragment {
    private CardView loadingCard;
    private ProgressBar progressSpinner = null;
    /**
     * Set true once onCreateView has bound the views and false again in onDestroy; retry, the
     * no-network message and activation are skipped while it is false.
     */
    private boolean isViewActive = false;
    private TextView loadingText = null;
    private Button retryButton;
    private FrameLayout errorView = null;
    private TextView errorDesc = null;
    private AppStartViewModel viewModel;

    public static ConsumerLoginFragment newInstance() {
        ConsumerLoginFragment fragment = new ConsumerLoginFragment();
        Bundle args = new Bundle();
        args.putString("name", "consuLogin");
        fragment.setArguments(args);
        return fragment;
    }

    private void onRetryClicked(View view) {
        retryStartup();
    }

    /**
     * Resets the layout to the loading state, then asks the view model to restart its monitor,
     * whose new steps come back through onVmStateChanged.
     */
    private void retryStartup() {
        if (isViewActive) {
            showLoadingState();
            if (viewModel != null) {
                viewModel.restartMonitor();
            }
        }
    }

    private void onErrorOkClicked(View view) {
        startLogin();
    }

    private void showLoadingCard() {
        loadingCard.setVisibility(View.VISIBLE);
    }

    private void hideLoadingCard() {
        loadingCard.setVisibility(View.GONE);
    }

    /**
     * Hides the error panel and the retry button and restores the spinner and loading text, so it
     * undoes both showError and showNoNetworkError.
     */
    private void showLoadingState() {
        errorView.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);
        loadingText.setText(R.string.app_loading_login);
        loadingText.setVisibility(View.VISIBLE);
        progressSpinner.setVisibility(View.VISIBLE);
        showLoadingCard();
    }

    /**
     * Hides the whole loading card rather than its children, so the error panel stands alone.
     */
    private void showError(String message) {
        retryButton.setVisibility(View.GONE);
        hideLoadingCard();
        errorView.setVisibility(View.VISIBLE);
        errorDesc.setText(message);
    }

    /**
     * Reuses the loading card for the no-network message: the text is replaced, the spinner hidden
     * and retry shown. Nothing happens without a context or while the views are inactive.
     */
    private void showNoNetworkError() {
        final Context context = getContext();
        if (context != null && isViewActive) {
            Resources resources = context.getResources();
            String msg = resources.getString(R.string.startup_no_network_no_user_msg);
            loadingText.setText(msg);
            loadingText.setVisibility(View.VISIBLE);
            errorView.setVisibility(View.GONE);
            progressSpinner.setVisibility(View.GONE);
            retryButton.setVisibility(View.VISIBLE);
            showLoadingCard();
        }
    }

    /**
     * Steps are ignored unless this fragment's tag equals the view model's initial fragment, so
     * only the fragment chosen to start the flow reacts to them.
     */
    private void onVmStateChanged(Integer state) {
        StringBuilder sb = new StringBuilder();
        sb.append("VM state ");
        sb.append(state);
        if (!viewModel.getInitialFragment().equals(getTag())) {
            return;
        }
        if (state == null) {
            return;
        }
        final String errorMessage;
        // Only start steps 2, -1 and 1 are handled here
        switch (state) {
            // Step 2 shows loading and starts the login in the view model.
            case 2:
                showLoadingState();
                viewModel.performLogin();
                break;
            // A stored AuthResult of any type but 0 skips the virtual-consumer shortcut. With no
            // result or type 0, and a virtual consumer in use, 18 is posted and no error is shown.
            // Otherwise a non-empty error message from the view model is shown, and an empty one
            // leaves the UI as it is.
            case -1: {
                Object obj = viewModel.getAuthResult().getValue();
                boolean isAuthRes = true;
                if (obj != null && ((AuthResult) obj).getType() != 0) {
                    isAuthRes = false;
                }
                if (isAuthRes) {
                    if (VirtualConsumerManager.getInstance().isVirtualConsumerInUse()) {
                        viewModel.getNavigationTarget().setValue(18);
                        return;
                    }
                }
                errorMessage = viewModel.getErrorMessage();
                if (errorMessage == null || errorMessage.isEmpty()) {
                    return;
                }
                showError(errorMessage);
                break;
            }
            // A virtual consumer gets the no-network message. Otherwise the auth user id must be
            // non-null and either empty or equal to the session login identity, or the no-network
            // message is shown.
            case 1:
                if (VirtualConsumerManager.getInstance().isVirtualConsumerInUse()) {
                    showNoNetworkError();
                } else {
                    String userId = WalletSdk.getInstance().getConsumerSession().getLoginIdentity();
                    String authUserId = viewModel.getAuthUserId();
                    if (authUserId != null && (userId.equals(authUserId) || authUserId.isEmpty())) {
                        // With at least one consumer in the session, 16 is posted only if the view
                        // model allows login; otherwise nothing changes. With no consumers, the
                        // default message is shown as an error.
                        if (WalletSdk.getInstance().getConsumerSession().getConsumers() != null && WalletSdk.getInstance().getConsumerSession().getConsumers().size() > 0) {
                            if (viewModel.isLoginAllowed()) {
                                viewModel.getNavigationTarget().setValue(16);
                                break;
                            }
                        } else {
                            showError(viewModel.getDefaultMessage());
                        }
                    } else {
                        showNoNetworkError();
                    }
                }
                break;
        }
    }

    /**
     * Applies the stored language, then posts 13 when terms are accepted and no virtual consumer
     * is in use, and 18 otherwise. Terms count as accepted only when the LiveData holds
     * Boolean.TRUE, so null leads to 18.
     */
    private synchronized void startLogin() {
        AppInitializer.setAppLanguage(getContext(), WalletSdk.getInstance().getConsumerSession().getStoredLanguage());
        Object obj = viewModel.getTermsAccepted().getValue();
        if (obj == Boolean.TRUE && !VirtualConsumerManager.getInstance().isVirtualConsumerInUse()) {
            viewModel.getNavigationTarget().setValue(13);
        }else {
            viewModel.getNavigationTarget().setValue(18);
        }
    }

    @Override
    public void onVisibilityChanged(boolean activated) {
        if (activated && this.isViewActive) {
            viewModel.getPendingCode().setValue(0);
            showLoadingState();
            viewModel.performLogin();
        }
    }

    @Override
    public void onBackPressed() {
        try {
            if (((Integer) viewModel.getStartStep().getValue()) == 1) {
                startLogin();
            }
        } catch (Exception exception) {
            StringBuilder sb = new StringBuilder();
            sb.append("");
            sb.append(exception);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        FragmentActivity activity = getActivity();
        if (activity != null) {
            this.viewModel = new ViewModelProvider(activity).get(AppStartViewModel.class);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View inflate = inflater.inflate(R.layout.fragment_consumer_login, container, false);
        StatusBarHelper.setStatusBarColor(getActivity(), R.color.statusBarColor);
        this.loadingCard = inflate.findViewById(R.id.loadingScreenLayout);
        this.errorView = inflate.findViewById(R.id.error_view);
        this.errorDesc = inflate.findViewById(R.id.errorDesc);
        ((Button) inflate.findViewById(R.id.errorOkButton)).setOnClickListener(view -> onErrorOkClicked(view));
        this.retryButton = (Button) inflate.findViewById(R.id.noNetworkRetryButton);
        this.retryButton.setOnClickListener(view -> onRetryClicked(view));
        this.loadingText = (TextView) inflate.findViewById(R.id.loadingText);
        this.loadingText.setText(R.string.app_loading_login);
        this.progressSpinner = (ProgressBar) inflate.findViewById(R.id.progressSpinner);
        this.isViewActive = true;
        hideLoadingCard();
        this.viewModel.getStartStep().observe(getViewLifecycleOwner(), state -> onVmStateChanged(state));
        return inflate;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.isViewActive = false;
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
