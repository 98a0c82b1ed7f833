/*
 * Lets the consumer change their password through the wallet session, or set a new one when the
 * session holds a temporary password. onCreate reads the temporary-password flag once and hides
 * the old-password field in that case. Both the OK button and keys on the new-password field lead
 * to onSubmitClick, which validates, locks the inputs and calls updatePassword. The reply either
 * shows acceptance and turns OK into a back button, or goes to showError, which re-enables and
 * clears both fields. Replacing a temporary password also drops the PIN requirement and restarts
 * the app at AppStartActivity.
 */
package net.valdeza.turunjoukkoliikenne.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.account.WalletSdk;
import app.model.ApiResponse;
import app.util.ErrorHelper;
import app.util.LocaleHelper;
import app.util.OnKeyListener;
import app.util.StatusBarHelper;

import app.validation.InputValidator;

import com.google.android.material.textfield.TextInputLayout;

import net.valdeza.turunjoukkoliikenne.R;
import net.valdeza.turunjoukkoliikenne.activities.ui.appstart.AppStartActivity;

public class ChangePasswordActivity extends AppCompatActivity {

    private InputValidator validator;
    /**
     * Set in onCreate from the consumer session. While true, the old password is neither shown,
     * validated nor sent (it is passed as null). It is cleared once a change succeeds.
     */
    private boolean isTempPassword;
    private TextInputLayout oldPasswordLayout;
    private TextInputLayout newPasswordLayout;
    private Button btnOk;
    private TextView text_message;
    private ProgressBar progressBar;

    private void changePassword(String oldPassword, String newPassword) {

        progressBar.setVisibility(View.VISIBLE);
        disableInputs();
        btnOk.setEnabled(false);
        // The reply arrives in onPasswordChangeResponse, which re-enables the button. The inputs
        // stay disabled unless the change fails and showError runs.
        WalletSdk.getInstance().getConsumerSession().updatePassword(this::onPasswordChangeResponse,oldPassword,newPassword,"force_skip_cache");

    }

    /**
     * Localized back label loaded in onCreate. Putting it on the OK button is what makes
     * onSubmitClick treat the next press as back navigation.
     */
    private String backLabel;

    private boolean onPasswordChangeResponse(ApiResponse response) {
        progressBar.setVisibility(View.GONE);
        btnOk.setEnabled(true);
        if (response.isAccepted()) {
            text_message.setText(R.string.change_password_dlg_accept_message);
            text_message.setVisibility(View.VISIBLE);
            oldPasswordLayout.setEnabled(false);
            newPasswordLayout.setEnabled(false);
            // A temporary password has just been replaced, so the PIN is no longer required. The
            // flag is cleared so onStart stops showing the temporary-password notice, and the task
            // restarts at app start.
            if (isTempPassword) {
                WalletSdk.getInstance().getConsumerSession().setPinRequired(false);
                isTempPassword = false;
                goToAppStart();
            }
            // From here on the button's text marks the finished state that onSubmitClick checks.
            btnOk.setText(backLabel);
            return true;
        }
        return showError(response);
    }

    private void onSubmitClick(View v) {

        String oldPassword;
        String newPassword;


        String backString = getResources().getString(R.string.nav_common_button_back);
        // The button label doubles as state: after a successful change it reads the back text, so
        // a press leaves instead of submitting again.
        if(btnOk.getText().equals(backString)){
            onBackPressed();
        } else if(isTempPassword?validator.validate(newPasswordLayout):(validator.validate(oldPasswordLayout) && validator.validate(newPasswordLayout))) {
            // The old password is null for temporary passwords, or when the layout has no
            // EditText.
            oldPassword = isTempPassword || oldPasswordLayout.getEditText() == null ? null : oldPasswordLayout.getEditText().getText().toString();
            newPassword = newPasswordLayout.getEditText() == null ? null : newPasswordLayout.getEditText().getText().toString();
            text_message.setText(R.string.app_loading);
            text_message.setVisibility(View.VISIBLE);
            changePassword(oldPassword, newPassword);
        }
    }

    private void enableInputs() {
        oldPasswordLayout.setEnabled(true);
        newPasswordLayout.setEnabled(true);
    }
    private void disableInputs() {
        oldPasswordLayout.setEnabled(false);
        newPasswordLayout.setEnabled(false);
    }

    private void goToAppStart() {
        Intent appactivity = new Intent(this, AppStartActivity.class);
        appactivity.putExtra("appStartActivityNextStage", 6);
        // CLEAR_TASK together with NEW_TASK drops this activity and the rest of the back stack, so
        // back cannot return to this screen.
        appactivity.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(appactivity);
    }

    /**
     * Always returns true, so the reply counts as handled. Each path re-enables the inputs first.
     */
    public boolean showError(ApiResponse response) {
        enableInputs();
        // 8193: the old password was rejected
        if (response.getResultCode() == 8193) {
            String errorMsg = getResources().getString(R.string.change_password_dlg_invalid_message) + " " +
                    getResources().getString(R.string.startup_no_network_retry_button_text);
            text_message.setText(errorMsg);
            text_message.setVisibility(View.VISIBLE);
            if (oldPasswordLayout.getEditText() != null) oldPasswordLayout.getEditText().setText("");
            if (newPasswordLayout.getEditText() != null) newPasswordLayout.getEditText().setText("");

            return true;

        } else if (ErrorHelper.handleError(getSupportFragmentManager(), this, response)) {
            return true;
        }

        // Fallback for anything not handled above: generic failure text plus the retry hint, with
        // both fields cleared.
        String errorMsg = getResources().getString(R.string.change_password_dlg_failed_message) + " " +
                getResources().getString(R.string.startup_no_network_retry_button_text);
        text_message.setText(errorMsg);
        text_message.setVisibility(View.VISIBLE);
        if (oldPasswordLayout.getEditText() != null) oldPasswordLayout.getEditText().setText("");
        if (newPasswordLayout.getEditText() != null) newPasswordLayout.getEditText().setText("");
        return true;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.wrap(newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        validator = new InputValidator(getApplicationContext().getResources());

        setContentView(R.layout.activity_change_password);

        StatusBarHelper.setStatusBarColor(this, R.color.statusBarColor);
        oldPasswordLayout = findViewById(R.id.edOldPasswordInput);
        newPasswordLayout = findViewById(R.id.edNewPasswordInput);
        backLabel = getResources().getString(R.string.nav_common_button_back);

        text_message = findViewById(R.id.text_message);

        progressBar = findViewById(R.id.progressSpinner);
        progressBar.setVisibility(View.GONE);

        isTempPassword = WalletSdk.getInstance().getConsumerSession().isTempPassword();
        //Show/hide the old password field
        if(isTempPassword) {
            oldPasswordLayout.setEnabled(false);
            oldPasswordLayout.setVisibility(View.GONE);
            oldPasswordLayout.requestFocus();
        }else {
            oldPasswordLayout.setVisibility(View.VISIBLE);
        }


        btnOk = findViewById(R.id.buttonOk);

        View.OnClickListener submitListener = v -> {
            onSubmitClick(v);
        };
        btnOk.setOnClickListener(submitListener);
        // Key events on the new-password field submit the same way as tapping OK.
        newPasswordLayout.getEditText().setOnKeyListener(new OnKeyListener() {
            @Override
            public void onKey(View v) {
                submitListener.onClick(v);
            }
        });
    }

    @Override
    protected void onStart(){
        super.onStart();
        // Runs on every start, so the temporary-password notice reappears until a successful
        // change clears the flag.
        if (isTempPassword){
            text_message.setText(R.string.dlg_temp_password_message);
            text_message.setVisibility(View.VISIBLE);
        }
    }

}
