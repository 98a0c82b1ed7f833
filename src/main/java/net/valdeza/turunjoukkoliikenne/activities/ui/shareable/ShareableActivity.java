/*
 * Lets the user enter a share code, optionally prefilled from the SHARECODE intent extra, checks
 * it with CouponValidator and submits it through ShareableViewModel. The view model's result
 * LiveData drives the screen: 3 shows progress, 4 shows success and closes the screen, and -1 and
 * -2 show errors. The submit button's text doubles as its mode, so handleResult and the text
 * watcher set what the next tap does by changing that text. The consumer session's stored share
 * code is cleared on success with a prefilled code, on some failures and on every back press.
 */
package net.valdeza.turunjoukkoliikenne.activities.ui.shareable;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import app.account.WalletSdk;
import app.model.ApiResponse;
import app.util.ErrorHelper;
import app.util.LocaleHelper;
import app.util.PicassoHelper;
import app.util.StatusBarHelper;

import validation.CouponValidator;

import com.google.android.material.textfield.TextInputLayout;
import com.squareup.picasso.NetworkPolicy;

import errors.ErrorUtils;

import net.valdeza.turunjoukkoliikenne.R;

import viewmodel.ShareableViewModel;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class ShareableActivity extends AppCompatActivity {
    private EditText codeInput;
    private TextView failedView;
    private TextView successView;
    private Button submitButton;
    private LinearLayout textsLayout;
    private TextView waitingView;
    private CouponValidator couponValidator;
    private TextInputLayout textLayout;

    private ProgressBar progressSpinner;
    /**
     * getStringExtra replaces this empty string with null when the extra is missing, which is why
     * later checks test both null and empty.
     */
    private String shareCode = "";

    private ShareableViewModel viewModel;

    /**
     * Updates the views for the current state of the share code request
     */
    private void handleResult() {
        hideProgress();
        // Reads the LiveData's current value rather than taking it as a parameter. Progress is
        // hidden before the null check, so even a null result leaves no spinner.
        Integer result = viewModel.getResultLiveData().getValue();
        if (result == null) {
            return;
        }
        switch (result.intValue()) {
            case -2:
                submitButton.setText(R.string.invalid_share_code);
                ApiResponse response = viewModel.getResponse();
                ErrorUtils.ErrorInfo errorInfo = response.getResponseHandler();
                hideProgress();
                String message = null;
                // Result code 2118 shows the error's own message directly; other codes get their
                // text from ErrorHelper.
                if(response.getResultCode() == 2118) {
                    message = errorInfo.getMessage();
                } else {
                    message = ErrorHelper.getValidationMessage(errorInfo, this);
                }
                if (message == null || message.isEmpty()) {
                    showError("");
                } else {
                    showError(message);
                }

                // The stored share code is cleared only when the screen was opened with a non-empty
                // SHARECODE extra.
                if(shareCode != null && !shareCode.isEmpty()) {

                    WalletSdk.getInstance().getConsumerSession().setShareCode("");
                }
                codeInput.setEnabled(true);
                submitButton.setEnabled(true);
                // Ends in exit mode, so the next tap calls onBackPressed. If the user edits the
                // code instead, the text watcher switches the button back to fetch mode.
                submitButton.setText(R.string.dlg_exit_title);
                break;
            case -1:
                response = viewModel.getResponse();
                hideProgress();
                codeInput.setEnabled(true);
                if (response != null) {
                    // Result code 1 is handled as no network: the error is shown and the button is
                    // re-enabled in fetch mode so the user can retry.
                    if (response.getResultCode() == 1) {
                        Log.e("ShareableAct", "onComplete. no net");
                        message = getResources().getString(R.string.web_page_error);
                        submitButton.setEnabled(true);
                        submitButton.setText(R.string.share_code_fetch_ticket);
                        showError(message);
                        if(shareCode != null && !shareCode.isEmpty()) {

                            WalletSdk.getInstance().getConsumerSession().setShareCode("");
                        }
                    } else {
                        // Other failures show the validation message and also pass the response to
                        // ErrorHelper.handleError with the fragment manager. If the response is
                        // null, only the input is re-enabled.
                        message = ErrorHelper.getValidationMessage(response.getResponseHandler(), this);
                        if (message == null || message.isEmpty()) {
                            showError("");
                        } else {
                            showError(message);
                        }
                        ErrorHelper.handleError(getSupportFragmentManager(), this, response);
                    }
                }
                break;
            case 4:
                hideProgress();
                showSuccess();
                // Overrides the RESULT_CANCELED set in onCreate, so the caller learns the code was
                // accepted.
                setResult(RESULT_OK);
                submitButton.setEnabled(true);
                submitButton.setText(R.string.show_ticket);
                if(shareCode != null) {
                    // When the screen was opened with a code, the stored code is cleared and the
                    // explanatory texts are hidden; with a typed code they stay visible. A null
                    // shareCode leaves them as they are.
                    if (shareCode.length() != 0) {
                        WalletSdk.getInstance().getConsumerSession().setShareCode("");
                        textsLayout.setVisibility(View.GONE);
                    }
                    else {
                        textsLayout.setVisibility(View.VISIBLE);
                    }

                }
                // Sent through LocalBroadcastManager on the SDK's context, so only receivers
                // registered in this process for that action get it.
                Intent intent = new Intent("WebShopFragment.ACTION_ON_PURCHASE_COMPLETED");
                intent.putExtra("WebShopFragment.PURCHASE_INTENT_ID", "WebShopFragment.PURCHASE_ID");
                LocalBroadcastManager.getInstance(WalletSdk.getInstance().getContext()).sendBroadcast(intent);
                codeInput.setEnabled(true);

                // Closes the screen 1500 ms later on the main thread, keeping the success message
                // visible meanwhile. Tapping show_ticket before then finishes it at once.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(() -> {
                    finish();
                }, 1500);
                break;
            // In-progress state: input is locked and the spinner shown until a later result
            // arrives.
            case 3:
                failedView.setVisibility(View.GONE);
                if (codeInput != null) {
                    codeInput.setEnabled(false);
                }
                showProgress();
                break;
            default:
                break;
        }
    }

    private void showSuccess() {
        failedView.setVisibility(View.GONE);
        successView.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        progressSpinner.setVisibility(View.GONE);
        waitingView.setVisibility(View.GONE);
    }

    private void onResultChanged(Integer result) {
        handleResult();
    }

    private void showError(String errorMessage) {
        // An empty or null message falls back to the generic invalid share code text.
        if (errorMessage == null || errorMessage.isEmpty()) {
            failedView.setText(R.string.invalid_share_code);
        } else {
            failedView.setText(errorMessage);
        }

        failedView.setVisibility(View.VISIBLE);
        successView.setVisibility(View.GONE);
    }

    private void showProgress() {
        progressSpinner.setVisibility(View.VISIBLE);
        waitingView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is wrapped with LocaleHelper before the activity uses it, so resources
        // such as the strings below load through the wrapped context.
        super.attachBaseContext(LocaleHelper.wrap(newBase));
    }

    @Override
    public void onBackPressed() {

        // Every back press clears the stored share code, including the one the dlg_exit_title button
        // triggers.
        WalletSdk.getInstance().getConsumerSession().setShareCode("");
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_shareable);
        StatusBarHelper.setStatusBarColor(this, R.color.statusBarColor);

        ImageView backgroundImage = (ImageView) findViewById(R.id.ticketCodeBackgroundImage);
        // NetworkPolicy.OFFLINE makes Picasso load the background only from its caches, never from
        // the network.
        PicassoHelper.load(this, backgroundImage, "background_main",
                NetworkPolicy.OFFLINE);

        Intent intent = getIntent();
        if (intent != null) {
            shareCode = intent.getStringExtra("SHARECODE");
        }
        couponValidator = new CouponValidator(getString(R.string.invalid_share_code),
                3);

        textLayout = (TextInputLayout) findViewById(R.id.coupon_textlayout);
        if(textLayout.getEditText() != null){
            codeInput = textLayout.getEditText();
        }

        successView = (TextView) findViewById(R.id.code_success_textview);
        waitingView = (TextView) findViewById(R.id.wait_for_loading);
        textsLayout = (LinearLayout) findViewById(R.id.texts);
        failedView = (TextView) findViewById(R.id.code_failed_textview);
        progressSpinner = (ProgressBar) findViewById(R.id.progressSpinner);
        progressSpinner.setVisibility(View.GONE);
        submitButton = (Button) findViewById(R.id.submit_code_button);
        // Typed letters are turned to upper case as they are entered.
        codeInput.setFilters(new InputFilter[] { new InputFilter.AllCaps() });

        waitingView.setVisibility(View.GONE);
        // Submission starts disabled and is enabled only once the code passes validation.
        submitButton.setEnabled(false);
        // The text watcher is added further down, so this setText doesn't trigger it, and the
        // prefilled code is validated explicitly instead.
        if(shareCode != null && !shareCode.isEmpty()) {
            if (codeInput != null) {
                codeInput.setText(shareCode);
                if (couponValidator.validate(textLayout)) {
                    failedView.setVisibility(View.GONE);
                    submitButton.setEnabled(true);
                }
            }
        }
        submitButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public synchronized void onClick(View view) {
                        String text = getResources().getString(R.string.show_ticket);
                        // The button's text selects the action: show_ticket closes the screen,
                        // dlg_exit_title acts like back and clears the stored code, and any other
                        // text validates and submits.
                        if (submitButton.getText().equals(text)) {
                            finish();
                        }else if (submitButton.getText().equals(getResources().getString(R.string.dlg_exit_title))) {
                            onBackPressed();
                        }else {
                            if (couponValidator.validate(textLayout)) {
                                failedView.setVisibility(View.GONE);
                                showProgress();
                                // Progress shows at once. handleResult hides it for every result,
                                // and state 3 shows it again.
                                viewModel.submit(codeInput.getText().toString());
                            }
                        }
                    }
                }
        );

        codeInput.addTextChangedListener(new TextWatcher() {

            @Override public void afterTextChanged(Editable s) {
                // Every edit re-validates the code. A valid code re-enables the button and puts it
                // back in fetch mode, leaving the exit or show-ticket mode set by an earlier
                // result.
                if (couponValidator.validate(textLayout)) {
                    submitButton.setEnabled(true);
                    submitButton.setText(R.string.share_code_fetch_ticket);
                } else {
                    // An invalid code disables the button and hides any earlier success message.
                    submitButton.setEnabled(false);
                    successView.setVisibility(View.GONE);
                }
            }
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        ViewModelProvider viewModelProvider = new ViewModelProvider(this);
        viewModel = viewModelProvider.get(ShareableViewModel.class);
        // Observed only after all views exist. LiveData delivers the latest value when the
        // activity becomes active, so a result kept by the view model shows again after
        // recreation.
        viewModel.getResultLiveData().observe(this, result -> onResultChanged(result));
        // Default result for the caller; only state 4 changes it.
        setResult(RESULT_CANCELED);
    }
}
