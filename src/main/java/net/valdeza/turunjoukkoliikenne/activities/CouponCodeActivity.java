/*
 * Redeems a coupon code by writing it to the consumer field consumer_str_coupon through the wallet
 * session. Input is forced to upper case, and every edit re-runs CouponValidator, which enables
 * the submit button only for valid text. Submitting trims the code, hides earlier results and
 * shows a spinner until onCouponResponse shows success or failure. After success the button shows
 * the back label, and onSubmitClick then treats a press as back navigation.
 */
package net.valdeza.turunjoukkoliikenne.activities;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.account.WalletSdk;
import app.model.ApiResponse;
import app.util.ErrorHelper;
import app.util.KeyboardUtils;
import app.util.LocaleHelper;
import app.util.StatusBarHelper;

import validation.CouponValidator;

import com.google.android.material.textfield.TextInputLayout;

import net.valdeza.turunjoukkoliikenne.R;

public class CouponCodeActivity extends AppCompatActivity {


    private TextInputLayout couponLayout;
    private Button submitButton;
    private EditText couponInput;
    private TextView successText, failureText, loadingText;
    private ProgressBar progressBar;
    /**
     * Built in onCreate with the invalid-code message and 3. It is used both while typing and on
     * submit.
     */
    private CouponValidator couponValidator;

    private void showSuccessMessage() {
        failureText.setVisibility(View.GONE);
        successText.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        progressBar.setVisibility(View.GONE);
        loadingText.setVisibility(View.GONE);
    }

    private void onSubmitClick(View v) {
        String backString = getResources().getString(R.string.nav_common_button_back);
        // The label acts as state: after success the button shows the back text.
        if(submitButton.getText().equals(backString)){
            onBackPressed();
        } else if (couponValidator.validate(couponLayout)) {
            submitCoupon(couponInput.getText().toString());
        }
    }

    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // IME done or next, or an Enter key-down, only hides the keyboard; it does not submit. &&
        // binds tighter than ||, so the event checks apply only to the Enter case.
        if (actionId == EditorInfo.IME_ACTION_DONE ||
                actionId == EditorInfo.IME_ACTION_NEXT ||
                event != null &&
                        event.getKeyCode() == KeyEvent.KEYCODE_ENTER &&
                        event.getAction() == KeyEvent.ACTION_DOWN) {
            KeyboardUtils.hideKeyboard(this, couponInput);
            return true;
        }
        return false;
    }

    private boolean onCouponResponse(ApiResponse result) {
        hideLoading();
        if (result.isAccepted()) {
            CouponCodeActivity.this.showSuccessMessage();
            // Re-enabled only after success, now as a back button. On failure it stays disabled
            // until the next edit passes validation.
            submitButton.setEnabled(true);

            submitButton.setText(R.string.nav_common_button_back);
        } else {
            CouponCodeActivity.this.showFailureMessage();
            // Failure text is shown, and ErrorHelper may add its own handling. The reply is always
            // reported as handled.
            ErrorHelper.handleError(getSupportFragmentManager(),
                    CouponCodeActivity.this, result);
        }
        return true;
    }

    private void showFailureMessage() {
        failureText.setVisibility(View.VISIBLE);
        successText.setVisibility(View.GONE);
    }

    private void showLoading() {
        progressBar.setVisibility(View.VISIBLE);
        loadingText.setVisibility(View.VISIBLE);
    }

    private void submitCoupon(String couponcode) {
        // Trimmed so surrounding spaces are not sent; the validator checked the untrimmed text.
        couponcode = couponcode.trim();
        final String code = couponcode;
        CouponCodeActivity.this.submitButton
                .setEnabled(false);
        CouponCodeActivity.this.successText
                .setVisibility(View.GONE);
        CouponCodeActivity.this.failureText
                .setVisibility(View.GONE);
        CouponCodeActivity.this.showLoading();
        WalletSdk.getInstance().getConsumerSession().updateConsumerField("consumer_str_coupon",code,
                response -> CouponCodeActivity.this
                        .onCouponResponse(response));
    }


    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.wrap(newBase));
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_coupon_code);

        StatusBarHelper.setStatusBarColor(this, R.color.statusBarColor);


        couponLayout = findViewById(R.id.settings_coupon_textlayout);
        if (couponLayout.getEditText() != null) {
            couponInput = couponLayout.getEditText();
        }
        couponValidator = new CouponValidator(getString(R.string.invalid_coupon_code), 3);

        successText = findViewById(R.id.settings_coupon_success_textview);
        loadingText = findViewById(R.id.wait_for_loading);
        loadingText.setVisibility(View.GONE);
        failureText = findViewById(R.id.settings_coupon_failed_textview);

        progressBar = findViewById(R.id.progressSpinner);
        progressBar.setVisibility(View.GONE);

        submitButton = findViewById(R.id.coupon_code_button);
        // AllCaps turns typed letters to upper case before the validator sees them.
        couponInput.setFilters(new InputFilter[]{
                new InputFilter.AllCaps()
        });
        // Stays disabled until the first edit passes validation.
        submitButton.setEnabled(false);
        submitButton.setOnClickListener(this::onSubmitClick);

        couponInput.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                // Any edit that fails validation also hides an earlier success message.
                if (couponValidator.validate(couponLayout)) {
                    submitButton.setEnabled(true);
                } else {
                    submitButton.setEnabled(false);
                    successText.setVisibility(View.GONE);
                }
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });

        // Keyboard actions only close the keyboard. Submitting needs the button.
        couponInput.setOnEditorActionListener(this::onEditorAction);
    }
}
