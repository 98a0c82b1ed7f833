/*
 * Shows a license text from a Credential2 payload in a WebView and asks the user to agree to it
 * before continuing. OK is enabled only while the agree checkbox is checked. On OK, a progress
 * dialog is shown and the consumer is updated with the license key. The activity finishes with
 * RESULT_OK only when the response is accepted and the returned profile holds an extra for that
 * key; any other outcome shows an error dialog and leaves the screen open. Cancel and back finish
 * with RESULT_CANCELED.
 */
package net.valdeza.turunjoukkoliikenne.activities;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import app.account.WalletSdk;
import app.api.ApiCallback;
import app.dialogs.MessageDialog;
import app.dialogs.ProgressDialog;
import app.model.ApiResponse;
import app.model.Credential2;
import app.model.UserProfile;
import app.util.ErrorHelper;
import app.util.LocaleHelper;
import app.util.StatusBarHelper;

import java.util.HashMap;

import net.valdeza.turunjoukkoliikenne.R;

public class LoanActivity extends AppCompatActivity implements ApiCallback {

    private androidx.fragment.app.DialogFragment loadingDialog;
    /**
     * Taken from the "LicenseKey" extra. It is sent as the update parameter name and then looked
     * up as a profile extra to confirm acceptance.
     */
    private String licenseKey;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.wrap(newBase));
    }

    /**
     * Only the view's enabled state follows the checked flag.
     */
    private static void setViewEnabled(View view,
                                       CompoundButton cb,
                                       boolean enabled) {
        view.setEnabled(enabled);
    }

    private static void toggleCheckBox(CheckBox checkBox, View view) {
        checkBox.toggle();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_loan);
        StatusBarHelper.setStatusBarColor(this, R.color.statusBarColor);

        View okButton = findViewById(R.id.btnOk);
        okButton.setEnabled(false);

        CheckBox agreeLicense = findViewById(R.id.cbAgree);
        LinearLayout agreeLayout = findViewById(R.id.agreeLayout );

        // OK starts disabled and is switched on or off each time the checkbox changes.
        agreeLicense.setOnCheckedChangeListener((cb, checked) ->
                setViewEnabled(okButton, cb, checked)
        );

        // Tapping anywhere on the row toggles the checkbox, which fires the listener above and
        // updates OK.
        agreeLayout.setOnClickListener((view -> toggleCheckBox(agreeLicense, view)));

        licenseKey = getIntent().getExtras().getString("LicenseKey");
        Credential2 credential2 = (Credential2)getIntent().getExtras().getSerializable("ConsumerFile");

        WebView mWebView = (WebView) findViewById(R.id.webView);
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        mWebView.setBackgroundResource(R.color.app_back_color);

        byte[] html = credential2.getPayload();
        String s = (html != null) ? new String(html) : "";
        // The payload text is loaded with an empty base URL, and the credential's name is passed
        // as the MIME type.
        mWebView.loadDataWithBaseURL("",
                s,
                credential2.getName(),
                "UTF-8",
                "");

    }

    @Override
    public boolean onError(ApiResponse msg) {
        return handleFailure(msg);
    }

    @Override
    public void onBackPressed() {
        // After the default back handling, the result is explicitly set to cancelled and the
        // activity is finished.
        super.onBackPressed();
        onCancelClick(null);
    }

    public void onCancelClick(View view) {
        setResult(RESULT_CANCELED);
        finish();
    }

    public void onOkClick(View view) {
        showLoadingDialog();

        // A one-entry map from the license key to the literal "{timestamp}". It is sent with
        // "force_skip_cache" in the updateConsumer call below.
        HashMap params = new HashMap<>(1);
        params.put(licenseKey, "{timestamp}");

        WalletSdk.getInstance()
                .getConsumerSession()
                .updateConsumer(msg -> handleResult(msg), params, "force_skip_cache");
    }

    /**
     * Only successful responses go on to onSuccess.
     */
    private boolean handleResult(ApiResponse msg) {
        // Responses that are not accepted go to onError, which dismisses the progress dialog and
        // shows an error.
        if (msg.isAccepted()) {
            onSuccess(msg);
        } else {
            onError(msg);
        }
        return true;
    }

    private void showLoadingDialog() {
        // The null check keeps repeated OK taps from stacking progress dialogs.
        if (loadingDialog == null) {
            loadingDialog = ProgressDialog.showProgress(getSupportFragmentManager());
        }
    }

    private void dismissLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        // Cleared so that the next OK tap shows a fresh dialog.
        loadingDialog = null;
    }

    @Override
    public boolean onSuccess(ApiResponse msg) {
        dismissLoadingDialog();
        UserProfile profile = msg.getTypedData(UserProfile.class);
        // Success also needs the returned profile to carry an extra under licenseKey; without it,
        // the call is treated as an error.
        if (!msg.isAccepted() || profile.getExtra(licenseKey) == null) {
            return onError(msg);
        }

        setResult(RESULT_OK);
        finish();
        return true;
    }

    public boolean handleFailure(ApiResponse msg) {
        dismissLoadingDialog();
        // When ErrorHelper.handleError returns false, a generic loan error dialog is shown
        // instead, and the activity stays open so the user can try again.
        if (!ErrorHelper.handleError(getSupportFragmentManager(), this, msg)) {
            MessageDialog.showMessage(getSupportFragmentManager(),
                    R.string.loan_dlg_error_title,
                    R.string.loan_dlg_error_message);
        }
        return true;
    }
}
