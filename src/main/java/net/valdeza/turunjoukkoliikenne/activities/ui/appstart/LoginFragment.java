/*
 * Shows the email and password login form of the start flow and reports where to go next by
 * posting codes to the shared AppStartViewModel's navigation target. onCreateView builds the
 * validators, binds the buttons and works out the selected region file. Each activation clears the
 * password and refills the login field from the view model, the stored pin or locale, or the saved
 * identity. A valid submit stores an AuthResult in the view model. If a properties asset matches
 * the username, WalletSdk is reconfigured and navigation waits for the server reply; otherwise
 * navigation happens at once.
 */
package net.valdeza.turunjoukkoliikenne.activities.ui.appstart;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.material.textfield.TextInputLayout;

import app.account.WalletSdk;
import app.auth.VirtualConsumerManager;
import app.dialogs.MessageDialog;
import app.model.ApiResponse;
import app.util.AssetsPropertyReader;
import app.util.ErrorHelper;
import app.util.FormatUtils;
import app.util.KeyboardUtils;
import app.util.OnKeyListener;

import app.validation.EmailRule;
import app.validation.EmptyFieldRule;
import app.validation.FormValidator;
import app.validation.InputValidator;

import config.FeatureFlags;

import java.util.ArrayList;
import java.util.Properties;

import base.AuthResult;
import base.BaseFragment;

import net.valdeza.turunjoukkoliikenne.R;
import net.valdeza.turunjoukkoliikenne.activities.LostPasswordActivity;
import net.valdeza.turunjoukkoliikenne.activities.ui.help.HelpActivity;
import net.valdeza.turunjoukkoliikenne.views.GoogleSignInView;

public class LoginFragment extends BaseFragment {
    /**
     * Built only when a context exists at view creation; attemptLogin uses it to check the
     * password layout.
     */
    private InputValidator fieldValidator;
    /**
     * Holds the email rule and then the empty-field rule, both applied to the login field.
     */
    private FormValidator validatorChain;
    private Button loginButton;

    private EditText loginInput;
    private TextInputLayout loginInputLayout;

    private EditText passwordInput;
    private TextInputLayout passwordInputLayout;
    private TextView reloginMessage;

    private AppStartViewModel viewModel;
    /**
     * Region properties filename: it starts empty, takes the stored region, and the region list in
     * onCreateView may overwrite it.
     */
    private String selectedFilename = "";
    /**
     * Gates onVisibilityChanged so that field setup runs only after onCreateView has bound the
     * views.
     */
    private boolean viewCreated = false;

    public static LoginFragment newInstance() {
        LoginFragment fragment = new LoginFragment();
        Bundle args = new Bundle();
        args.putString("name", "login");
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Focuses the login field when it is empty and the password field otherwise, opening the
     * keyboard on the one chosen.
     */
    private void focusEmptyField() {
        if (loginInput.getText().toString().isEmpty()) {
            loginInput.requestFocus();
            KeyboardUtils.showKeyboard(getActivity(), loginInput);
        }else {
            passwordInput.requestFocus();
            KeyboardUtils.showKeyboard(getActivity(), passwordInput);
        }
    }

    /**
     * Passes the asset's api_url, shop_id and shop_password to WalletSdk, then reloads server and
     * shop info with the cache skipped. The reply reaches handleLoginResult, so navigation waits
     * for it.
     */
    private void applyConfig(Properties props) {
        AssetsPropertyReader.getInstance().logProperties(props);
        final String apiUrlParams = props.getProperty("api_url");
        final String shopIdParams = props.getProperty("shop_id");
        final String shopPasswordParams = props.getProperty("shop_password");
        WalletSdk.getInstance().configure(apiUrlParams, shopIdParams, shopPasswordParams);
        WalletSdk.getInstance().loadServerAndShopInfo(respons -> handleLoginResult(respons), "force_skip_cache");
    }

    /**
     * Accepted responses continue as a normal login and others go to showLoginError; the returned
     * boolean is always false.
     */
    private boolean handleLoginResult(ApiResponse response) {
        if (response.isAccepted()) {
            proceedAfterLogin();
        } else {
            showLoginError(response);
        }
        return false;
    }

    private void proceedAfterLogin() {
        KeyboardUtils.hideKeyboard(getActivity(), passwordInputLayout);
        viewModel.getNavigationTarget().setValue(6);
    }

    /**
     * Result code 5 gets a fixed login-failed dialog and any other code goes to ErrorHelper.
     * Nothing is shown while the fragment has no activity.
     */
    private void showLoginError(ApiResponse response) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            if (response.getResultCode() == 5) {
                MessageDialog.showMessage(activity.getSupportFragmentManager(), R.string.dlg_login_failed_title, R.string.dlg_login_failed_message);
            } else {
                ErrorHelper.handleError(activity.getSupportFragmentManager(), activity, response);
            }
        }
    }

    /**
     * The Google account is handed to the view model as it is; this fragment posts no navigation
     * for it.
     */
    private void onGoogleAccount(GoogleSignInAccount account) {
        viewModel.handleSignInResult(account);
    }

    /**
     * Opens the login help topic with the SINGLE_TOP and CLEAR_TASK flags.
     */
    private void openHelpButton(View v) {
        Intent intent = new Intent(getActivity(), HelpActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("HELP_TOPIC", "login");
        startActivity(intent);
    }

    /**
     * Starts the same intent as openHelpButton, from the help icon.
     */
    private void openHelpIcon(View v) {
        Intent intent = new Intent(getActivity(), HelpActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("HELP_TOPIC", "login");
        startActivity(intent);
    }

    /**
     * The button is disabled first so that repeated taps or Enter presses cannot submit twice. It
     * is re-enabled here only when validation fails; after a successful submit,
     * onVisibilityChanged re-enables it. Because of the && short circuit, an invalid login field
     * skips the password check.
     */
    private synchronized void attemptLogin(View view) {
        loginButton.setEnabled(false);
        boolean loginEnabled = validatorChain.validate(loginInputLayout) && fieldValidator.validate(passwordInputLayout);
        if (loginEnabled) {
            String username = "";
            if (loginInput != null) {
                username = loginInput.getText().toString();
            }
            String password = "";
            if (passwordInput != null) {
                password = passwordInput.getText().toString();
            }
            // Stores the credentials in the view model with type 1; ConsumerLoginFragment treats a
            // stored result of non-zero type as not eligible for its virtual-consumer shortcut.
            AuthResult authResult = AuthResult.create(username, password, 1);
            viewModel.getAuthResult().setValue(authResult);
            Context context = getContext();
            if (context != null) {
                // Region specific configuration is looked up by the entered login
                Properties props = AssetsPropertyReader.getInstance().loadPropertiesByName(context.getAssets(), username);
                // Without a matching asset the current configuration is kept and navigation
                // follows at once. With no context nothing further happens and the button stays
                // disabled.
                if (props != null) {
                    applyConfig(props);
                    return;
                }
                proceedAfterLogin();
            }
        } else {
            loginButton.setEnabled(true);
        }
    }

    /**
     * Passes a non-empty login text as the "email" extra. The screen is started through the
     * activity with request code 819, so the result goes to the activity rather than to this
     * fragment.
     */
    private void openLostPassword(View v) {
        Activity activity = getActivity();
        if (activity != null) {
            Intent intent = new Intent(getContext(), LostPasswordActivity.class);
            if (loginInputLayout.getEditText() != null) {
                String email = loginInput.getText().toString();
                if (!email.isEmpty()) {
                    intent.putExtra("email", email);
                }
            }
            activity.startActivityForResult(intent, 819);
        }
    }

    private synchronized void openRegistration(View c) {
        viewModel.getNavigationTarget().setValue(9);
    }

    /**
     * With a virtual consumer, a non-empty stored locale fills the login field. Otherwise, if
     * terms are not accepted, the relogin message is hidden and prefillLogin chooses the text. If
     * they are accepted, the message is shown and a non-empty saved login identity is used. Empty
     * values leave the field as it was.
     */
    private void fillSavedLogin() {
        if (VirtualConsumerManager.getInstance().isVirtualConsumerInUse()) {
            String savedLocale = WalletSdk.getInstance().getConsumerLocale();
            if (savedLocale == null || savedLocale.isEmpty()) {
                return;
            }
            loginInput.setText(savedLocale);
        } else {
            Object obj = viewModel.getTermsAccepted().getValue();
            boolean termsAccepted = obj == Boolean.TRUE;
            if (!termsAccepted) {
                reloginMessage.setVisibility(View.GONE);
                prefillLogin();
                return;
            }
            reloginMessage.setVisibility(View.VISIBLE);
            String savedLogin = WalletSdk.getInstance().getConsumerSession().getLoginIdentity();
            if (savedLogin.isEmpty()) {
                return;
            }
            loginInput.setText(savedLogin);
        }
    }

    /**
     * Uses the view model's user id if it is non-empty. Otherwise it uses the consumer locale,
     * which a stored pin replaces when the pin is not a virtual login. Example: with no user id,
     * locale "x" and a non-virtual pin "y", the field gets "y"; a virtual pin keeps "x", or ""
     * when the locale is null.
     */
    private void prefillLogin() {
        String viewModelUserId = viewModel.getUserId();
        String loginText = viewModelUserId;
        if (viewModelUserId == null || viewModelUserId.isEmpty()) {
            String localeId = WalletSdk.getInstance().getConsumerLocale();
            loginText = localeId;
            String pin = WalletSdk.getInstance().getConsumerPin();
            if (pin != null) {
                if (!VirtualConsumerManager.getInstance().isVirtualLogin(pin)) {
                    loginText = pin;
                } else if (loginText == null) {
                    loginText = "";
                }
            }
        }
        loginInput.setText(loginText);
    }

    @Override
    public void onVisibilityChanged(boolean activated) {
        StringBuilder sb = new StringBuilder();
        sb.append("activate ");
        sb.append(activated);
        if (activated && viewCreated) {
            viewModel.getConnectionBlocked().setValue(false);
            passwordInput.getText().clear();
            loginButton.setEnabled(true);
            prefillLogin();
            focusEmptyField();
            fillSavedLogin();
            focusEmptyField();
        }
    }

    @Override
    public void onBackPressed() {
        if (FeatureFlags.getInstance().isEnabled("HIDE_VIRTUAL_LOGIN")) {
            AppStartViewModel appStartViewModel = viewModel;
            if (appStartViewModel != null) {
                appStartViewModel.getConnectionBlocked().setValue(true);
            }
        }
        viewModel.getConsumerFound().setValue(Boolean.valueOf(false));
        Object obj = viewModel.getTermsAccepted().getValue();
        boolean termsAccepted = obj == Boolean.TRUE;
        viewModel.getTermsAccepted().setValue(Boolean.valueOf(false));
        int step = 7;
        if (termsAccepted) {
            step = 18;
        } else if (getActivity() != null && getActivity().getIntent() != null) {
            Bundle bundle = getActivity().getIntent().getExtras();
            if (bundle != null && bundle.containsKey("loginLostPasswordUsed")) {
                step = -2;
            }
        }
        viewModel.getNavigationTarget().setValue(step);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        FragmentActivity activity = getActivity();
        if (activity != null) {
            viewModel = new ViewModelProvider(activity).get(AppStartViewModel.class);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View inflate = inflater.inflate(R.layout.fragment_login, container, false);
        Context context = getContext();
        if (context != null) {
            this.fieldValidator = new InputValidator(context.getResources());
        }
        this.validatorChain = new FormValidator();
        this.validatorChain.addRule(new EmailRule(getResources().getString(R.string.text_validator_invalid_email)));
        this.validatorChain.addRule(new EmptyFieldRule(getResources().getString(R.string.text_validator_field_empty)));
        // Read early so that the region selector is hidden for virtual consumers at the end,
        // whatever the region list holds.
        boolean blockConnections = VirtualConsumerManager.getInstance().isVirtualConsumerInUse();
        String consumerId = WalletSdk.getInstance().getRegion();
        // A non-empty stored region filename becomes the initial selected filename, which is used
        // for the region display name.
        if (consumerId.length() > 0) {
            this.selectedFilename = consumerId;
        }
        Button forgotPasswordButton = (Button) inflate.findViewById(R.id.btnLostPassword);
        forgotPasswordButton.setOnClickListener(view -> openLostPassword(view));
        this.loginButton = (Button) inflate.findViewById(R.id.btnLogin);
        this.loginButton.setOnClickListener(view -> attemptLogin(view));
        Button registerButton = (Button) inflate.findViewById(R.id.btnRegistration);
        registerButton.setOnClickListener(view -> openRegistration(view));
        if (context != null) {
            // Tints the drawables of the three buttons with the app button icon color.
            FormatUtils.tintDrawables(forgotPasswordButton.getCompoundDrawablesRelative(), ContextCompat.getColor(context, R.color.app_button_icon_color));
            FormatUtils.tintDrawables(this.loginButton.getCompoundDrawablesRelative(), ContextCompat.getColor(context, R.color.app_button_icon_color));
            FormatUtils.tintDrawables(registerButton.getCompoundDrawablesRelative(), ContextCompat.getColor(context, R.color.app_button_icon_color));
        }
        GoogleSignInView googleSignInView = (GoogleSignInView) inflate.findViewById(R.id.googleSignInView);
        // Google sign-in is wired and shown only when SHOW_GOOGLE_LOGIN is enabled; the activity
        // result registry lets the sign-in flow return its account.
        if (FeatureFlags.getInstance().isEnabled("SHOW_GOOGLE_LOGIN")) {
            googleSignInView.setOnGoogleSignInCompleteListener(account -> onGoogleAccount(account));
            googleSignInView.setResultRegistry(requireActivity().getActivityResultRegistry());
            googleSignInView.prepareSignIn();
            googleSignInView.setVisibility(View.VISIBLE);
        } else {
            googleSignInView.setVisibility(View.GONE);
        }
        this.loginInputLayout = (TextInputLayout) inflate.findViewById(R.id.edLoginInput);
        // The rest of the class reads and writes these EditTexts taken from the layouts.
        this.loginInput = this.loginInputLayout.getEditText();
        this.passwordInputLayout = (TextInputLayout) inflate.findViewById(R.id.edPasswordInput);
        this.passwordInput = this.passwordInputLayout.getEditText();
        LinearLayout helpLayout = (LinearLayout) inflate.findViewById(R.id.help_button);
        if (helpLayout != null) {
            helpLayout.setVisibility(View.VISIBLE);
            helpLayout.setOnClickListener(view -> openHelpButton(view));
        }
        ImageView helpIcon = (ImageView) inflate.findViewById(R.id.milafen_help);
        if (helpIcon != null) {
            helpIcon.setOnClickListener(view -> openHelpIcon(view));
        }
        forgotPasswordButton.setEnabled(true);
        String hint = this.getResources().getString(R.string.login_title_password);
        passwordInputLayout.setHint(hint);
        loginInput.setEnabled(true);
        loginInput.setTextColor(ContextCompat.getColor(this.getActivity(), R.color.primaryTextColor));
        this.reloginMessage = inflate.findViewById(R.id.message_relogin_txt);
        TextView regionButton = inflate.findViewById(R.id.txtRegion);

        // Enter in the password field submits the same way the login button does.
        passwordInputLayout.getEditText().setOnKeyListener(new OnKeyListener() {
            @Override
            public void onKey(View view) {
                attemptLogin(view);
            }
        });

        // With zero or one region the selector is hidden. selectedFilename then comes from the
        // single region's filename, or from the default properties when the list is empty; it is
        // left unchanged if those are null. With several regions, the selector shows the stored
        // region's display name in the current language.
        ArrayList<Properties> vec = AssetsPropertyReader.getInstance().getRegionProperties();
        if (vec.size() <= 1) {
            regionButton.setVisibility(View.GONE);
            Properties selectedItem;
            if (vec.size() == 1) {
                selectedItem = vec.get(0);
                selectedFilename = selectedItem.getProperty("filename");
            } else {
                selectedItem = AssetsPropertyReader.getInstance().getProperties();
                if (selectedItem != null) {
                    selectedFilename = selectedItem.getProperty("filename");
                }
            }
        } else {
            String lang = WalletSdk.getInstance().getCurrentLanguage();

            if (selectedFilename.length() > 0) {
                regionButton.setText(AssetsPropertyReader.getInstance().getRegionDisplayName(getContext(), selectedFilename, lang));
            }
        }

        if (blockConnections) {
            regionButton.setVisibility(View.GONE);
        }
        // Set last, so that onVisibilityChanged touches no field before all of them are bound.
        viewCreated = true;
        return inflate;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.viewCreated = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
