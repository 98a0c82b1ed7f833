/*
 * Lets the user request a password reset for an email address and reports the outcome on the same
 * screen. onCreate wires the views, sets up a validator with email and empty-field rules, and
 * prefills the address from the intent extras. OK validates the field, hides the form and sends
 * the reset through WalletSdk with a callback from createResponseCallback, which hides the spinner
 * and shows the result text. Only an accepted response rebinds the remaining button to
 * onDoneClick, which opens app start or returns the submitted address; otherwise that button still
 * cancels with RESULT_CANCELED.
 */
package net.valdeza.turunjoukkoliikenne.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.validation.EmailRule;
import app.validation.EmptyFieldRule;
import app.validation.FormValidator;

import com.google.android.material.textfield.TextInputLayout;
import com.squareup.picasso.NetworkPolicy;

import app.util.ErrorHelper;
import app.util.PicassoHelper;
import app.util.LocaleHelper;
import app.util.StatusBarHelper;

import net.valdeza.turunjoukkoliikenne.R;
import net.valdeza.turunjoukkoliikenne.activities.ui.appstart.AppStartActivity;

import app.model.ApiResponse;
import app.account.WalletSdk;
import app.api.ApiCallback;

public class LostPasswordActivity extends AppCompatActivity {

    /**
     * Holds the email and empty-field rules; submitEmail checks emailInput against it before any
     * request is sent.
     */
    private FormValidator validator;
    private TextInputLayout emailInput;
    private ProgressBar progressBar = null;
    private Button cancelButton;
    private Button okButton;
    private TextView descriptionText;
    private TextView messageText;
    /**
     * Prefill value from the "email" extra; stays "" when no extras are present.
     */
    private String email = "";
    /**
     * From the "goto_login" extra; decides whether a finished reset opens app start or returns a
     * result to the caller.
     */
    private Boolean gotoLogin = false;
    /**
     * Set just before the request goes out, so onDoneClick returns the address that was actually
     * sent.
     */
    private String submittedEmail = "";

    /**
     * A response that reaches onSuccess but is not accepted goes through onError, so rejected and
     * failed requests show the same kinds of message.
     */
    private ApiCallback createResponseCallback(final Context context) {

        return new ApiCallback() {

            // Bound only after an accepted reset; the cancel button, now labelled OK, then
            // finishes with this instead of with RESULT_CANCELED.
            private void onDoneClick(View view) {
                if (gotoLogin) {
                    openAppStart();
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("email", submittedEmail);
                    setResult(Activity.RESULT_OK, intent);
                }
                finish();
            }

            @Override
            public boolean onError(ApiResponse response) {
                progressBar.setVisibility(ProgressBar.GONE);
                String errorText = "";
                int errorCode = response.getResultCode();
                // 5: account not found, 1: connection problem
                if (errorCode == 5 ) {
                    errorText = getResources().getString(R.string.dlg_account_not_found_message);
                }
                else if (errorCode== 1) {
                    errorText = getResources().getString(R.string.dlg_bad_connection_message);
                } else {
                    ErrorHelper.handleError(getSupportFragmentManager(), LostPasswordActivity.this, response);
                    errorText = getResources().getString(R.string.lost_password_dlg_failed_message);
                }
                showResultMessage(errorText);
                return true;
            }

            @Override
            public boolean onSuccess(ApiResponse response) {
                progressBar.setVisibility(ProgressBar.GONE);
                if (response.isAccepted()) {
                    String message = getResources().getString(R.string.lost_password_dlg_success_message);
                    showResultMessage(message);
                    // Swapping the listener here is what turns the leftover button into a done
                    // button for the success case only.
                    cancelButton.setOnClickListener((view) -> onDoneClick(view));
                    return true;
                } else
                    return onError(response);
            }
        };
    }

    private void onCancelClick(View view) {
        finishWithCancel();
    }

    private void onOkClick(View view) {
        submitEmail();
    }

    /**
     * Hides every input control while the request runs so nothing can be submitted twice;
     * showResultMessage brings one button back when the callback fires.
     */
    private void sendResetRequest(String email) {
        progressBar.setVisibility(ProgressBar.VISIBLE);
        cancelButton.setVisibility(View.GONE);
        okButton.setVisibility(View.GONE);
        emailInput.setVisibility(View.GONE);
        descriptionText.setVisibility(View.GONE);

        showMessage(getResources().getString(R.string.app_loading));
        submittedEmail = email;
        WalletSdk.getInstance().resetPassword(createResponseCallback(this), email, null);
    }

    private void showMessage(String message) {
        messageText.setText(message);
        messageText.setVisibility(View.VISIBLE);
    }

    /**
     * Leaves the cancel button, relabelled OK, as the only visible control, whatever the outcome.
     */
    private void showResultMessage(String message) {
        showMessage(message);
        cancelButton.setText(R.string.dlg_common_button_ok);
        cancelButton.setVisibility(View.VISIBLE);
        okButton.setVisibility(View.GONE);
        emailInput.setVisibility(View.GONE);
        descriptionText.setVisibility(View.GONE);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.wrap(newBase));
    }

    /**
     * Passes a stage value and a lost-password flag to AppStartActivity; it does not finish
     * itself, onDoneClick calls finish after it.
     */
    public synchronized void openAppStart() {

        Intent intent = new Intent(this, AppStartActivity.class);
        intent.putExtra("appStartActivityNextStage", 13);
        intent.putExtra("loginLostPasswordUsed", true);
        startActivity(intent);
    }

    public void finishWithCancel() {
        // The result is set before the back press so the caller sees a cancel rather than a
        // default result.
        setResult(Activity.RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lost_password);
        StatusBarHelper.setStatusBarColor(this, R.color.statusBarColor);

        validator = new FormValidator();
        validator.addRule(new EmailRule(getResources().getString(R.string.text_validator_invalid_email)));
        validator.addRule(new EmptyFieldRule(getResources().getString(R.string.text_validator_field_empty)));
        emailInput = (TextInputLayout) findViewById(R.id.edEmailInput);

        PicassoHelper.init(this);
        // The OFFLINE policy keeps Picasso from going to the network for this background image.
        PicassoHelper.load(this,
                (ImageView) findViewById(R.id.appStartBackgroundImage),
                "background_login",
                NetworkPolicy.OFFLINE);

        progressBar = (ProgressBar) findViewById(R.id.progressSpinner);
        progressBar.setVisibility(ProgressBar.GONE);
        descriptionText = (TextView) findViewById(R.id.lostPasswordDesc);

        messageText = (TextView) findViewById(R.id.messageText);
        messageText.setVisibility(View.GONE);

        cancelButton = (Button) findViewById(R.id.buttonCancel);
        cancelButton.setOnClickListener((view) -> onCancelClick(view));
        okButton = (Button) findViewById(R.id.buttonOk);
        okButton.setOnClickListener((view) -> onOkClick(view));

        // try to fetch email and login flag from activity extras.
        try {
            email = getIntent().getExtras().getString("email", "");
            gotoLogin = getIntent().getExtras().getBoolean("goto_login", false);
        } catch (Exception ex) {
        }

        if (emailInput.getEditText() != null)
            emailInput.getEditText().setText(email);

        // In login mode the field is locked, so the reset can only go to the prefilled address.
        if (gotoLogin) {
            okButton.setText(R.string.relogin);
            emailInput.setEnabled(false);
        }
    }

    @Override
    protected void onDestroy() {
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

    /**
     * If validation fails nothing is sent and the form stays as it is.
     */
    public void submitEmail() {
        // Validate user input
        if (validator.validate(emailInput)) {
            if (emailInput.getEditText() != null) {
                String normalUser = emailInput.getEditText().getText().toString();
                sendResetRequest(normalUser);
            }
        }
    }
}
