/*
 * Shows the terms of use in a child web page fragment and collects the user's agreement before app
 * start continues. The OK button can be enabled only after the page has loaded and the checkbox is
 * checked. OK and cancel first set the view model's retry count, then handleTermsResult picks the
 * next step from the current fragment name and the home target. The child page is created anew on
 * each focus gain and removed on focus loss. Registration opens through a result launcher
 * registered in the constructor, because that registration has to happen before the fragment is
 * created.
 */
package net.valdeza.turunjoukkoliikenne.activities.ui.appstart;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import app.account.WalletSdk;
import app.ui.WebPageFragment;
import app.util.CurrentLanguage;

import base.BaseFragment;

import net.valdeza.turunjoukkoliikenne.R;
import net.valdeza.turunjoukkoliikenne.activities.ui.help.HelpActivity;
import net.valdeza.turunjoukkoliikenne.activities.ui.registration.RegistrationActivity;

public class TermsFragment extends BaseFragment {

    private CheckBox agreeCheckBox;

    private WebPageFragment termsFragment= null;

    private Button okButton;
    private Button cancelButton;
    /**
     * Set by the page-loaded callback and cleared on page failure or a new view; it gates both the
     * agree checkbox and the OK button.
     */
    private boolean termsScrolled=false;
    private TextView termsText;
    private AppStartViewModel viewModel;
    private boolean viewCreated = false;
    /**
     * Read from the arguments on each focus gain and passed on to the web page fragment.
     */
    private boolean setUserLogin = false;

    /**
     * Before the page has loaded, toggling the checkbox leaves OK as it is.
     */
    private void onAgreeCheckedChanged(CompoundButton button, boolean bChecked){
        if( termsScrolled) {
            okButton.setEnabled(bChecked);
        }
    }

    /**
     * If not the home target, the outcome depends on the current fragment. No current fragment
     * does nothing. "consuLogin" checks login status when accepted and sets target 17 when
     * declined. Any name other than "virtuLogin" does nothing. "virtuLogin" sets 20 when the retry
     * count is 1 and otherwise falls through to 7. If the home target, accepting opens
     * registration and declining sets 7. For example, cancel with no active session sets the count
     * to 1, so "virtuLogin" goes to 20.
     */
    private void handleTermsResult(boolean bStatus){
        if( !viewModel.isHomeTarget() ) {
            String sCurrent = viewModel.getCurrentFragment();
            if( sCurrent == null ) return;
            if( sCurrent.equals("consuLogin")){
                if( bStatus ) {
                    viewModel.checkLoginStatus();
                }else{
                    viewModel.getNavigationTarget().setValue(17);
                }
                return;
            }
            if( !sCurrent.equals("virtuLogin") ) return;
            int nCount = 0;
            try {
                // A null count fails to unbox, and the catch leaves nCount at 0.
                nCount = viewModel.getRetryCount().getValue();
            }
            catch( Exception ignored ){
            }
            if( nCount == 1 ){
                viewModel.getNavigationTarget().setValue(20);
                return;
            }
        }else{
            if( bStatus ){
                openRegistration();
                return;
            }

        }
        viewModel.getNavigationTarget().setValue(7);
    }

    /**
     * Every registration outcome leads to target 7; the result code is not read.
     */
    private void onRegistrationResult(ActivityResult activityResult){
        viewModel.getNavigationTarget().setValue(7);
    }

    private final ActivityResultLauncher<Intent> registrationLauncher;

    public TermsFragment(){
        registrationLauncher=registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),this::onRegistrationResult);
    }

    /**
     * An active session sets the count to 0, so "virtuLogin" falls through to 7; without one, the
     * count is 1 and leads to 20.
     */
    private void onCancelClick(View view){
        if( WalletSdk.getInstance().getConsumerSession().isSessionActive() ){
            viewModel.getRetryCount().setValue(0);
        }else {
            viewModel.getRetryCount().setValue(1);
        }
        handleTermsResult(false);
    }

    private void onOkClick(final View view){
        viewModel.getRetryCount().setValue(1);
        handleTermsResult(true);
    }

    private void onHelpClick(View view){
        Intent intent = new Intent(getActivity(), HelpActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("HELP_TOPIC","registration");
        startActivity(intent);
    }

    public static TermsFragment newInstance() {
        TermsFragment fragment = new TermsFragment();
        Bundle args = new Bundle();
        args.putString("name","terms");
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Does nothing when detached; the "askPhone" extra is passed to RegistrationActivity.
     */
    private synchronized void openRegistration() {
        if (getContext() == null) return;
        Intent intent = new Intent(getContext(), RegistrationActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("askPhone", true);
        registrationLauncher.launch(intent);
    }

    /**
     * A loaded page makes the checkbox visible and usable; a failed one disables it, though its
     * current visibility is left alone.
     */
    private WebPageFragment.PageStateListener createTermsCallback(){
        return new WebPageFragment.PageStateListener() {
            @Override
            public void onPageLoaded(int state) {
                agreeCheckBox.setVisibility(View.VISIBLE);
                termsScrolled = true;
                agreeCheckBox.setEnabled(true);
            }

            @Override
            public void onPageFailed(int state) {
                termsScrolled=false;
                agreeCheckBox.setEnabled(false);
            }
        };
    }

    /**
     * URLs containing the matched host string are handed to an external viewer and not loaded in
     * the page.
     */
    public static class TermsWebFragment extends WebPageFragment {
        @Override
        public boolean shouldInterceptUrl(String url){
            if( url != null && url.contains("hsl.fi")){
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
                return true;
            }
            return false;
        }

    }

    /**
     * On focus gain, an existing view is reset: offline, OK is disabled and the checkbox and text
     * are hidden; online, the checkbox is unchecked and enabled only if the page already loaded.
     * In both cases a fresh web fragment replaces the container. On focus loss the page is
     * removed, or nothing happens if none was ever added.
     */
    @Override
    public void onVisibilityChanged(boolean bFocused){
        FragmentTransaction transaction = null;
        if( bFocused) {
            Bundle bundle = this.getArguments();
            if (bundle != null) {
                this.setUserLogin = bundle.getBoolean("set_user_login", false);
            }
            if( viewCreated) {
                if( !WalletSdk.getInstance().isOnline() ){
                    okButton.setEnabled(false);
                    agreeCheckBox.setVisibility(View.GONE);
                    termsText.setVisibility( View.GONE );
                }else {
                    okButton.setText(getString(R.string.registration_btn_next));
                    termsText.setVisibility( View.VISIBLE );
                    cancelButton.setVisibility(View.VISIBLE);
                    // Unchecking fires onAgreeCheckedChanged, which may already disable OK; the
                    // explicit disable below also covers the case where the page has not loaded.
                    agreeCheckBox.setChecked(false);
                    agreeCheckBox.setEnabled(termsScrolled);
                    agreeCheckBox.setVisibility(View.VISIBLE);
                    okButton.setEnabled(false);
                }
            }
            termsFragment = new TermsWebFragment();
            Bundle tfbundle = new Bundle();
            tfbundle.putString("command", "license");
            tfbundle.putString("command_params", CurrentLanguage.get() );
            tfbundle.putBoolean("set_user_login", setUserLogin );
            termsFragment.setArguments(tfbundle);
            termsFragment.setListener(createTermsCallback());
            transaction = getChildFragmentManager().beginTransaction()
                    .replace(R.id.container, termsFragment, "TermsOfUseFragment");
        }else {
            // Remove the terms page
            if( termsFragment == null) return;
            transaction = getChildFragmentManager().beginTransaction().remove(termsFragment);
        }
        transaction.commit();
    }

    @Override
    public void onBackPressed(){
        // Back behaves exactly like the cancel button.
        onCancelClick(cancelButton);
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
        View view = inflater.inflate(R.layout.fragment_terms, parent, false);
        okButton = view.findViewById(R.id.btnOk);
        okButton.setOnClickListener(v -> onOkClick(v));

        cancelButton = view.findViewById(R.id.btnCancel);
        cancelButton.setOnClickListener(v -> onCancelClick(v));

        termsText = view.findViewById(R.id.termsText);
        termsText.setText(getString(R.string.accept_terms_of_use));

        agreeCheckBox = view.findViewById(R.id.cbAgree);
        agreeCheckBox.setEnabled(false);
        agreeCheckBox.setOnCheckedChangeListener((button, checked)->onAgreeCheckedChanged(button,checked));

        // Swaps the checkbox label when the SDK session token equals that literal.
        if( WalletSdk.getInstance().getSessionToken().equals("ru")){
            agreeCheckBox.setText(R.string.loan_cb_agree);
        }

        LinearLayout helpButton = (LinearLayout)view.findViewById(R.id.help_button);
        if( helpButton != null ) {
            helpButton.setVisibility(View.VISIBLE);
            helpButton.setOnClickListener(v -> onHelpClick(v));
        }
        // Reset on every new view, so the checkbox stays disabled until a new page load is
        // reported.
        termsScrolled = false;
        viewCreated = true;
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared so focus changes after destruction skip the view-touching branch.
        viewCreated = false;
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
