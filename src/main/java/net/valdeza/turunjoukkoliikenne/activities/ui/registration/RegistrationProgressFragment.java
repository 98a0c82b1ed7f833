/*
 * Screen shown while registration proceeds: it displays a spinner and checks connectivity through
 * WalletSdk.checkOnline. startRegistration posts the check to the main looper. When online, the
 * registration listener is notified on the main thread; when offline, a no-network message and a
 * retry button appear, and retry starts the check again. startRegistration touches views, so it
 * must be called after onCreateView. The flags on the single task instance keep a second check
 * from starting while one is still outstanding.
 */
package net.valdeza.turunjoukkoliikenne.activities.ui.registration;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import app.account.WalletSdk;
import app.model.ApiResponse;
import app.callback.ConnectionListener;

import net.valdeza.turunjoukkoliikenne.R;

public class RegistrationProgressFragment extends RegistrationStepFragment {

    private ProgressBar progressSpinner = null;
    private TextView loadingText = null;

    private Button retryButton;

    /**
     * One task instance serves every attempt, so its inProgress and completed flags carry over
     * between retries.
     */
    private final RegistrationTask registrationTask = new RegistrationTask();
    private
    @Nullable
    RegistrationListener registrationListener;
    private RegistrationViewModel viewModel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentActivity fragmentActivity = getActivity();
        if (fragmentActivity != null) {
            ViewModelProvider viewModelProvider = new ViewModelProvider(fragmentActivity);
            viewModel = viewModelProvider.get(RegistrationViewModel.class);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_consumer_login, container, false);

        String fragmentTitle = getResources().getString(R.string.login_btn_registration);
        viewModel.getTitle().setValue(fragmentTitle);

        retryButton = view.findViewById(R.id.noNetworkRetryButton);
        loadingText = view.findViewById(R.id.loadingText);
        loadingText.setText(R.string.app_loading_registering);

        progressSpinner = view.findViewById(R.id.progressSpinner);
        retryButton.setOnClickListener(this::onRetryClicked);

        return view;
    }

    @Override
    public void onPause() {
        // Lifecycle transitions are written to the log under one tag for tracing.
        Log.e("RegFragRegistering", "onPause");
        super.onPause();
    }

    @Override
    public void onResume() {
        Log.e("RegFragRegistering", "onResume");
        super.onResume();
    }

    void setRegistrationListener(final RegistrationListener listener) {
        this.registrationListener = listener;
    }

    /**
     * Replaces the loading text with the no-network message, hides the spinner and reveals the
     * retry button.
     */
    private void showNoNetwork() {
        showMessage(getResources().getString(R.string.startup_no_network_no_user_msg));
        progressSpinner.setVisibility(View.GONE);
        retryButton.setVisibility(View.VISIBLE);
    }

    private void onRetryClicked(View view) {
        startRegistration();
    }

    private void showMessage(final String msg) {
        loadingText.setText(msg);
        loadingText.setVisibility(View.VISIBLE);
    }

    void startRegistration() {
        // A check that is still running and has not completed is not started again
        if (!registrationTask.completed && registrationTask.inProgress) {
            return;
        }
        // Posting through a main-looper handler runs the check on a later main-thread turn, after
        // the UI changes below have been applied.
        Handler handler = new Handler(Looper.getMainLooper());
        // The flags are set before posting, so a second call made before the task runs is already
        // rejected by the guard above.
        registrationTask.inProgress = true;
        registrationTask.completed = false;

        loadingText.setText(R.string.app_loading_login);
        retryButton.setVisibility(View.GONE);

        loadingText.setVisibility(View.VISIBLE);
        progressSpinner.setVisibility(View.VISIBLE);
        handler.post(registrationTask);
    }

    private class RegistrationTask implements Runnable {
        boolean inProgress = false;
        boolean completed = false;

        @Override
        public void run() {

            WalletSdk.getInstance().checkOnline(new ConnectionListener() {
                @Override
                public void onOnline() {
                    // Both outcomes clear inProgress and set completed, which lets a later retry
                    // pass the guard in startRegistration.
                    completed = true;
                    inProgress = false;
                    // If the fragment is no longer attached to an activity, the result is dropped,
                    // but the flags are still updated.
                    if (getActivity() != null) {
                        Handler mainHandler = new Handler(getActivity().getMainLooper());
                        // Refers to the anonymous listener's own notifyListener, which is posted
                        // so the listener runs on the main thread.
                        mainHandler.post(this::notifyListener);
                    }
                }

                @Override
                public boolean onOffline(ApiResponse r) {
                    completed = true;
                    inProgress = false;
                    if (getActivity() != null) {
                        Handler mainHandler = new Handler(getActivity().getMainLooper());
                        mainHandler.post(RegistrationProgressFragment.this::showNoNetwork);
                    }
                    return true;
                }

                private void notifyListener() {
                    // The registration listener is optional, and a successful check with no
                    // listener set has no further effect.
                    if (registrationListener != null) {
                        registrationListener.onRegistered();
                    }
                }
            });
        }
    }

    public interface RegistrationListener {
        void onRegistered();
    }
}
