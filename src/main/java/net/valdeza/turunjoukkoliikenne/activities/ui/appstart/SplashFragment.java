/*
 * Shows the first app-start screen and moves on once the shared view model's start step allows it.
 * The start-step observer acts only while this fragment is the initial one. Step 1 swaps to the
 * layout with the retry button, and step 2 unblocks the connection, restores the controls and sets
 * navigation target 4. On gaining focus, the fragment navigates at once if the SDK already holds
 * server info; otherwise it shows the controls and restarts the monitor, which the retry button
 * also does.
 */
package net.valdeza.turunjoukkoliikenne.activities.ui.appstart;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import app.account.WalletSdk;
import app.util.LoadingIndicator;

import base.BaseFragment;

import net.valdeza.turunjoukkoliikenne.R;

public class SplashFragment extends BaseFragment {
    private LinearLayout controlsContainer = null;
    private FrameLayout noNetworkLayout = null;
    private LinearLayout loadingLayout;
    private LoadingIndicator progressAnimator= null;
    private AppStartViewModel viewModel;
    private FrameLayout mainView;

    private boolean viewCreated = false;

    /**
     * Runs only for the initial fragment; step values other than 1 and 2, and null, change
     * nothing.
     */
    private void onVmStateChanged(Integer nVmState) {
        if( !viewModel.getInitialFragment().equals(this.getTag())) return;

        if( nVmState == null) return;
        switch(nVmState){
            case 1:
                showLoading();
                break;
            case 2:
                viewModel.getConnectionBlocked().setValue(false);
                showControls();
                viewModel.getNavigationTarget().setValue(4);
                break;
        }

    }

    private void onRetryClick(View view){
        viewModel.restartMonitor();
        showControls();
    }

    public static SplashFragment newInstance() {
        SplashFragment fragment = new SplashFragment();
        Bundle args = new Bundle();
        args.putString("name","splash");
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Makes the loading layout visible and starts its animation, and hides the no-network layout.
     */
    private void showControls(){
        mainView.setVisibility(View.VISIBLE);
        controlsContainer.setVisibility(View.VISIBLE);
        noNetworkLayout.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);
        progressAnimator.start();

    }

    /**
     * Stops the animation, hides the loading layout and controls, and shows the no-network layout
     * holding the retry button.
     */
    private void showLoading(){
        mainView.setVisibility(View.VISIBLE);
        progressAnimator.stop();
        loadingLayout.setVisibility(View.GONE);
        controlsContainer.setVisibility(View.GONE);
        noNetworkLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onVisibilityChanged(boolean bFocused){
        if( bFocused ) {
            if( viewCreated ) {
                viewModel.getConnectionBlocked().setValue(false);
                // With server info already present there is nothing to wait for, so the controls
                // are not shown before navigating.
                if (WalletSdk.getInstance().hasServerInfo()) {
                    viewModel.getNavigationTarget().setValue(4);
                } else {
                    showControls();
                    viewModel.restartMonitor();
                }
            }
        }
    }
    /**
     * Back does not leave the screen; during step 1 it only marks the connection as blocked. A
     * null step value fails to unbox, and the catch absorbs that failure, so nothing happens.
     */
    @Override
    public void onBackPressed(){
        try {
            if (viewModel.getStartStep().getValue() == 1) {
                viewModel.getConnectionBlocked().setValue(true);
            }
        }
        catch(Exception ignored ){
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        FragmentActivity activity = getActivity();
        if( activity != null ) {
            viewModel = new ViewModelProvider(activity).get(AppStartViewModel.class);
        }
    }

    @Override
    public void onCreate(Bundle onSavedStateInstance) {

        super.onCreate(onSavedStateInstance);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle onSavedStateInstance ) {
        View view = inflater.inflate(R.layout.fragment_splash, parent, false);
        controlsContainer = view.findViewById(R.id.controlsContainer);
        noNetworkLayout = view.findViewById(R.id.no_network_layout);
        mainView = view.findViewById(R.id.mainView);
        loadingLayout = view.findViewById(R.id.loadingScreenLayout);
        ImageView progressImageView = (ImageView) view.findViewById(R.id.milafenProgress);
        // The indicator animates the progress image and is started and stopped by showControls and
        // showLoading.
        progressAnimator = new LoadingIndicator(getContext(),progressImageView);
        view.findViewById(R.id.noNetworkRetryButton).setOnClickListener(v -> {
            onRetryClick(v);
        });

        // Needs the view model set in onAttach; the observer goes away with the view's lifecycle.
        viewModel.getStartStep().observe(getViewLifecycleOwner(), vmState->onVmStateChanged(vmState) );
        viewCreated = true;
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
