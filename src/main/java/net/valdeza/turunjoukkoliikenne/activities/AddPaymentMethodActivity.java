/*
 * Drives the account-adding flow for one card type. onCreate starts
 * AddPaymentAccountHandler.startAddAccount, and every state change it reports comes back through
 * onPaymentState. That method loads URLs into the web view, opens LoanActivity when a license
 * payload arrives, shows error dialogs or finishes. Every exit other than the completion state
 * finishes without setting a result, so the caller sees the default RESULT_CANCELED. The handler
 * is shared through WalletSdk.getCache(), and back presses, page-ready events and loan results act
 * on that same handler and its session.
 */
package net.valdeza.turunjoukkoliikenne.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import app.account.WalletSdk;
import app.dialogs.MessageDialog;
import app.util.ErrorHelper;
import app.util.LoadingIndicator;
import app.util.LocaleHelper;
import app.util.PaymentDisplayHelper;
import app.util.StatusBarHelper;
import app.model.ApiResponse;
import app.model.Credential2;
import app.payment.account.AccountSession;
import app.payment.account.AddPaymentAccountHandler;

import net.valdeza.turunjoukkoliikenne.R;

/**
 * Runs the add-account flow for cardType in a web view, driven by the AddPaymentAccountHandler
 * from WalletSdk. Sets RESULT_OK only when that flow reports completion.
 */
public class AddPaymentMethodActivity extends WebViewActivity {
    /**
     * Started in onCreate; stopped when the page is ready or an error arrives.
     */
    private LoadingIndicator progressHelper;

    /**
     * Used when the intent carries no CARD_TYPE extra.
     */
    private String cardType = "CREDITCARD";

    final ActivityResultLauncher<Intent> loanLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onCardAddResult);

    /**
     * LicenseKey follows the same pattern as the account list screen; for "CREDITCARD" it is
     * "_CREDITCARD_license". The result arrives in onCardAddResult.
     */
    private void openLoan(Credential2 file) {
        final Intent intent = new Intent(this, LoanActivity.class);
        intent.putExtra("ConsumerFile", file);
        intent.putExtra("LicenseKey", String.format("_%s_license", cardType));
        loanLauncher.launch(intent);
    }

    /**
     * Maps the result code to a dialog whose dismissal finishes the activity. Code 6 finishes at
     * once. Code 27 prefers the handler's message, then the description. Any other code is passed
     * to ErrorHelper and returns before a dismiss listener is set.
     */
    private void handleError(ApiResponse response) {
        new StringBuilder().append("AddPaymentMethodActivity.handleError(").append(response.getDescription()).append(")");
        progressHelper.stop();
        MessageDialog dlg = null;
        DialogInterface.OnDismissListener dlgListener = null;
        switch (response.getResultCode()) {
            case 1:
                dlg = MessageDialog.showMessage(getSupportFragmentManager(),
                        R.string.dlg_bad_connection_title, R.string.dlg_bad_connection_message);
                dlgListener = this::onBadConnectionDismissed;
                break;
            case 10:
                dlg = MessageDialog.showMessage(getSupportFragmentManager(),
                        0, R.string.dlg_pin_invalid_message);
                dlgListener = this::onPinInvalidDismissed;
                break;
            case 18:
                dlg = MessageDialog.showMessage(getSupportFragmentManager(),
                        R.string.dlg_need_verify_email_title, R.string.dlg_need_verify_email_message);
                dlgListener = this::onVerifyEmailDismissed;
                break;
            case 27:
                response.getResponseHandler();
                if(response.getResponseHandler().getMessage() != null && !response.getResponseHandler().getMessage().isEmpty()) {
                    dlg = MessageDialog.showStrings(getSupportFragmentManager(),
                            null, response.getResponseHandler().getMessage());
                    dlgListener = this::onErrorDetailDismissed;
                }
                else {
                    response.getDescription();
                    if( !"".equals(response.getDescription())) {
                        dlg = MessageDialog.showStrings(getSupportFragmentManager(),
                                null, response.getDescription());
                        dlgListener = this::onErrorMessageDismissed;
                    }
                }
                break;
            case 6:
                finish();
                break;
            default:
                ErrorHelper.handleError(getSupportFragmentManager(), this, response);
                progressHelper.stop();
                return;
        }
        // dlg stays null for code 6 and when code 27 has no text, so no listener is attached; in
        // the second case the activity stays open.
        if(dlg != null)
            dlg.setOnDismissListener(dlgListener);
    }


    /**
     * Each of these dismiss handlers finishes the activity, so closing any handleError dialog ends
     * the flow without RESULT_OK.
     */
    private void onErrorDetailDismissed(DialogInterface dialog) {
        finish();
    }

    private void onErrorMessageDismissed(DialogInterface dialog) {
        finish();
    }

    private void onVerifyEmailDismissed(DialogInterface dialog) {
        finish();
    }

    private void onPinInvalidDismissed(DialogInterface dialog) {
        finish();
    }

    private void onBadConnectionDismissed(DialogInterface dialog) {
        finish();
    }

    /**
     * An accepted loan refreshes the shared session so the flow can move on and report its next
     * state; anything else ends the activity.
     */
    private void onCardAddResult(ActivityResult result) {
        if(result.getResultCode() == RESULT_OK) {
            WalletSdk.getInstance().getCache().getSession().refresh();
        }
        else {
            finish();
        }
    }

    /**
     * Receives every state from the handler started in onCreate. The handler is passed in so the
     * error path can cancel that same instance.
     */
    private void onPaymentState(final AddPaymentAccountHandler handler, int paymentState, final AccountSession session) {
        switch (paymentState) {
            case -1:
                // Error
                progressHelper.stop();
                final ApiResponse response = session.getError();
                // The handler is cancelled and the error shown only when the session state is not
                // 1; otherwise the error only stops the indicator.
                if(session.getState() != 1)
                {
                    handler.cancel();
                    if(response != null)
                        handleError(response);
                }
                break;
            case 2:
                // Card has been added, open loan in case it is needed for getting a file
                boolean handled = false;
                final Credential2 file = session.getLicense();
                // A null license, or a payload that is null or zero-length, skips the loan and
                // refreshes the session directly.
                if(file != null) {
                    final byte[] filedata = file.getPayload();
                    if(filedata != null && filedata.length > 0) {
                        // Loan file is required
                        handled = true;
                        openLoan(file);
                    }
                }
                if(!handled)
                    session.refresh();
                break;

            case 4:
                // Open URL
                new StringBuilder().append("AddPaymentAccountState.OpenUrl url:").append(session.getToken());
                // In this state the session token carries the URL to show in the web view.
                loadUrl(session.getToken());
                break;

            case 1:
                // Finishes without setResult, so the caller receives RESULT_CANCELED.
                finish();
                break;
            case 4369:
                // Completed
                setResult(RESULT_OK);
                finish();
                break;
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.wrap(base));
    }

    @Override
    public void onBackPressed() {
        // After the default back handling the shared handler is cancelled, so the flow started in
        // onCreate does not continue.
        super.onBackPressed();
        WalletSdk.getInstance().getCache().cancel();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView loadingImageView = findViewById(R.id.milafenProgress);
        StatusBarHelper.setStatusBarColor(this, R.color.statusBarColor);
        progressHelper = new LoadingIndicator(getApplicationContext(), loadingImageView);

        TextView titleView = findViewById(R.id.toolbar_title);

        Bundle args = getIntent().getExtras();
        // This local shadows the field; only a non-null extra replaces the "CREDITCARD" default.
        String cardType = null;
        if(args != null) {
            cardType = args.getString("CARD_TYPE");
            if(cardType != null)
                this.cardType = cardType;
        }

        if(titleView != null)
            titleView.setVisibility(View.INVISIBLE);

        if(this.cardType != null) {
            TextView addTitle = findViewById(R.id.add_payment_title);
            String nameString = getString(R.string.pay_accounts_adding_title);
            if(titleView != null)
                titleView.setText(nameString);
            String cardName = PaymentDisplayHelper.getInstance().getAccountName(this.cardType, this);
            // The on-screen title has two lines: the generic adding title, then the account's
            // display name.
            addTitle.setText(nameString + "\n" + cardName);
        }

        // The indicator runs from here until onPageReady or an error state stops it.
        progressHelper.start();

        final AddPaymentAccountHandler handler = WalletSdk.getInstance().getCache();
        handler.startAddAccount(this.cardType, (state, session) -> onPaymentState(handler, state, session));
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPageReady() {
        // Once the web view reports the page ready, the session's step is retried and the
        // indicator hidden.
        WalletSdk.getInstance().getCache().getSession().retry();
        progressHelper.stop();
    }
}
