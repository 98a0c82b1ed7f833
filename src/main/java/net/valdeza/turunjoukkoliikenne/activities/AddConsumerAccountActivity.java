/*
 * Lists the payment account types the merchant offers as tappable rows and, when one is tapped,
 * runs whatever step that type needs before it opens AddPaymentMethodActivity. onStart rebuilds
 * the rows each time and records which type each row view stands for in accountByView. onAddClick
 * reads that map, stores selectedAccount and sets busy. It then fetches a license file that leads
 * to LoanActivity, asks for a phone number through PhoneChangeActivity, or goes straight on. Each
 * launcher result either continues through proceedWithAccount or clears busy. The add-payment
 * result finishes this screen, opening MainActivity first when registration terms were required.
 */
package net.valdeza.turunjoukkoliikenne.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.api.ApiCallback;
import app.auth.VirtualConsumerManager;
import app.account.WalletSdk;
import app.dialogs.MessageDialog;
import app.dialogs.ProgressDialog;
import app.util.ErrorHelper;
import app.util.LocaleHelper;
import app.util.PaymentDisplayHelper;
import app.util.StatusBarHelper;
import app.util.ToastMessage;
import app.model.ApiResponse;
import app.model.Credential2;
import app.model.PaymentAccount;
import app.model.PaymentMethod;
import app.api.NetworkStatus;

import java.util.ArrayList;
import java.util.HashMap;

import net.valdeza.turunjoukkoliikenne.R;
import net.valdeza.turunjoukkoliikenne.activities.ui.MainActivity;
import net.valdeza.turunjoukkoliikenne.activities.ui.phonechange.PhoneChangeActivity;

public class AddConsumerAccountActivity extends AppCompatActivity {

    /**
     * Container for the generated rows; emptied and refilled on every onStart.
     */
    private LinearLayout accountListLayout;
    /**
     * At most one progress dialog at a time; null means none is shown, which lets showLoading
     * avoid stacking dialogs.
     */
    private androidx.fragment.app.DialogFragment loadingDialog;
    /**
     * Set by onAddClick and read later by the result callbacks and accountCallback, because the
     * launched activities do not hand the account type back.
     */
    private String selectedAccount;
    /**
     * Read from the "termsForRegistration" extra. On a successful add it chooses between opening
     * MainActivity and returning RESULT_OK to the caller.
     */
    private boolean requireTerms    = false;
    /**
     * Set when a row is tapped so further taps are ignored; cleared on error, on a cancelled phone
     * or loan step, and on any add-payment result.
     */
    private boolean busy            = false;
    /**
     * Keys are the row view instances themselves. The map is cleared together with the rows so old
     * views never resolve to a type.
     */
    private final HashMap<View,String> accountByView = new HashMap<>();
    /**
     * From the "ALLOWED_ACCOUNTS" extra; null allows every type, otherwise only the listed types
     * are enabled.
     */
    private String[] allowedAccounts = null;
    /**
     * Lets the single-row auto-tap happen only on the first onStart after onCreate, not when
     * returning from a launched activity.
     */
    private boolean firstLaunch = true;

    // Activity launchers
    private final ActivityResultLauncher<Intent> phoneChangeLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onPhoneChangeResult);
    /**
     * Launchers are registered in field initializers because registerForActivityResult must be
     * called before the activity reaches STARTED.
     */
    private final ActivityResultLauncher<Intent> loanLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onLoanResult);
    private final ActivityResultLauncher<Intent> addPaymentLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onAddPaymentResult);

    /**
     * Loading is dismissed once the next screen is launched; busy stays set until
     * onAddPaymentResult runs.
     */
    private void proceedWithAccount(String accountType) {
        openAddPaymentMethod(accountType);
        dismissLoading();
    }

    /**
     * The loading dialog was already dismissed when the phone screen opened. Success continues
     * with the same selectedAccount; any other result only re-enables taps.
     */
    private void onPhoneChangeResult(ActivityResult result) {
        if(result.getResultCode() == RESULT_OK) {
            proceedWithAccount(selectedAccount);
        }
        else {
            busy = false;
        }
    }

    /**
     * A successful loan step continues to the add-payment screen for the stored account; otherwise
     * taps are re-enabled.
     */
    private void onLoanResult(ActivityResult result) {
        if(result.getResultCode() == RESULT_OK) {
            proceedWithAccount(selectedAccount);
        }
        else {
            busy = false;
        }
    }

    /**
     * busy is cleared whatever the result. A non-OK result keeps this screen open so another type
     * can be picked.
     */
    private void onAddPaymentResult(ActivityResult result) {
        busy = false;
        if(result.getResultCode() == RESULT_OK) {
            if (requireTerms) {
                openMainScreen();
            } else {
                setResult(RESULT_OK);
            }
            finish();
        }
    }

    /**
     * The positive button opens the phone-change screen, whose result arrives in
     * onPhoneChangeResult. The negative button closes the dialog and re-enables taps.
     */
    private void onOperatorDialogClick(DialogInterface dialog, int button) {
        switch (button) {
            case DialogInterface.BUTTON_POSITIVE:
                Intent intent = new Intent(this, PhoneChangeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                phoneChangeLauncher.launch(intent);
                dismissLoading();
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                dialog.dismiss();
                dismissLoading();
                busy = false;

                break;
        }
    }

    private void showOperatorDialog() {
        MessageDialog.showMessageWithButtons(getSupportFragmentManager(), R.string.pay_type_choice_btn_operator, R.string.phone_for_operator_payments,
                R.string.dlg_common_button_yes, R.string.nav_common_button_back,
                this::onOperatorDialogClick);
    }

    /**
     * AddPaymentMethodActivity reads CARD_TYPE to choose its flow and falls back to "CREDITCARD"
     * without it.
     */
    private void openAddPaymentMethod(String type) {
        final Intent intent = new Intent(this, AddPaymentMethodActivity.class);
        intent.putExtra("CARD_TYPE", type);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        addPaymentLauncher.launch(intent);
    }

    private void openMainScreen() {
        Intent i = new Intent(AddConsumerAccountActivity.this, MainActivity.class);
        // NEW_TASK with CLEAR_TASK replaces the whole task with MainActivity, so Back cannot
        // return to the account screens.
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.wrap(base));
    }

    /**
     * Exact, case-sensitive match against the whitelist. With allowedAccounts {"OPERATOR"},
     * "IQ_BILLING" gives false and its row is drawn disabled.
     */
    boolean isAccountAllowed(String account) {
        if (allowedAccounts == null)
            return true;

        for (String allowedAccount : allowedAccounts) {
            if (account.equals(allowedAccount))
                return true;
        }
        return false;
    }

    /**
     * Does nothing to the UI when no dialog is shown. Nulling the field lets the next showLoading
     * create a fresh one.
     */
    public void dismissLoading() {
        if(loadingDialog != null)
            loadingDialog.dismiss();
        loadingDialog = null;
    }

    // Account button handler callback
    final ApiCallback accountCallback = new ApiCallback() {
        @Override
        public boolean onError(ApiResponse response) {
            // Clears busy so the user can try again, and passes through ErrorHelper's return
            // value.
            dismissLoading();
            busy = false;
            return ErrorHelper.handleError(getSupportFragmentManager(), AddConsumerAccountActivity.this, response);
        }

        @Override
        public boolean onSuccess(ApiResponse response) {
            // An accepted response carrying at least one Credential2 sends the first one to
            // LoanActivity. For selectedAccount "IQ_BILLING" the LicenseKey is
            // "_IQ_BILLING_license". busy stays set until onLoanResult.
            dismissLoading();
            if(response.isAccepted()) {
                final ArrayList<Credential2> files = (ArrayList<Credential2>)response.getData();
                if(files.size() > 0) {
                    final Credential2 file = files.get(0);
                    final Intent intent = new Intent(AddConsumerAccountActivity.this, LoanActivity.class);
                    intent.putExtra("ConsumerFile", file);
                    intent.putExtra("LicenseKey", String.format("_%1$s_license", selectedAccount));
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    loanLauncher.launch(intent);
                    return true;
                }
            }
            // No data or we don't handle the response, proceed
            proceedWithAccount(selectedAccount);
            return true;
        }
    };

    /**
     * Returns the first consumer account whose type equals type, or null when the session has no
     * list or nothing matches.
     */
    PaymentAccount findAccountInfo(String type) {
        PaymentAccount accountData = null;
        ArrayList<PaymentAccount> paymentAccounts = WalletSdk.getInstance().getConsumerSession().getConsumers();
        if(paymentAccounts != null) {
            for (PaymentAccount account : paymentAccounts) {
                if(type.equals(account.getType())) {
                    accountData = account;
                    break;
                }
            }
        }
        return accountData;
    }

    View createAccountRow(String accountType) {
        // "IQ_BONUS" never gets a row; a null return makes onStart skip the type entirely.
        if(accountType.equals("IQ_BONUS"))
            return null;

        final LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with attachToRoot false so the parent's layout params apply; onStart adds the
        // row itself after configuring it.
        View tableRow = inflater.inflate(R.layout.account_add_tablerow, accountListLayout, false);
        if(tableRow == null)
            return null;

        ImageView logo = tableRow.findViewById(R.id.add_account_imageView);
        TextView name = tableRow.findViewById(R.id.add_account_titleView);
        TextView description = tableRow.findViewById(R.id.add_account_descriptionView);

        // Only the logo is null-checked; the title and description views must exist in the row
        // layout.
        if(logo != null)
            logo.setImageDrawable(ContextCompat.getDrawable(this, PaymentDisplayHelper.getInstance().getPaymentLogo(accountType)));

        // Both texts come from PaymentDisplayHelper for the given type, using this activity as the
        // context.
        final String nameText = PaymentDisplayHelper.getInstance().getAccountName(accountType, this);
        name.setText(nameText);
        final String descriptionText = PaymentDisplayHelper.getInstance().getPayTypeDescription(accountType, this);
        description.setText(descriptionText);
        return tableRow;
    }

    // Account button handler
    public void onAddClick(View view) {
        if(view != null && !busy) {
            /*
             * Find out the account that is being added
             */
            selectedAccount = accountByView.get(view);
            // A view missing from the map returns before busy or loading is set, so nothing is
            // left blocked.
            if(selectedAccount == null)
                return; // Not found!?!

            // busy is set before any asynchronous call, so a second tap during the fetch is
            // dropped.
            busy = true;
            showLoading();

            // Billing accounts fetch their license file first
            if(selectedAccount.equals("IQ_BILLING")) {
                // The license is fetched only while the session token for this type is valid;
                // otherwise billing falls through to proceedWithAccount.
                final boolean isBilling = WalletSdk.getInstance().getConsumerSession().isTokenValid(selectedAccount);
                if (isBilling) {
                    // For "IQ_BILLING" this requests "IQ_BILLING.license.html"; accountCallback
                    // decides what happens next.
                    final String licenseName = String.format("%1$s.license.html", selectedAccount);
                    WalletSdk.getInstance().getConsumerFile(accountCallback, licenseName, "force_skip_cache");
                    return;
                }
            }
            else if(selectedAccount.equals("OPERATOR")
                    && WalletSdk.getInstance().getConsumerSession().getState().getToken().isEmpty()
                    && !VirtualConsumerManager.getInstance().isVirtualConsumerInUse()) {
                // Operator payments need a phone number first
                showOperatorDialog();
                // busy and the loading dialog stay set here; onOperatorDialogClick resolves them
                // when a button is pressed.
                return;
            }

            // Reached by every other type, and by billing or operator when their extra step is not
            // needed.
            proceedWithAccount(selectedAccount);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reset here so a recreated activity can auto-proceed again.
        firstLaunch = true;
        allowedAccounts = getIntent().getStringArrayExtra("ALLOWED_ACCOUNTS");
        setContentView(R.layout.activity_add_consumer_accounts);
        StatusBarHelper.setStatusBarColor(this, R.color.statusBarColor);

        /*
         * Find outer linear layout - where the rows are supposed to be added
         */
        accountListLayout = findViewById(R.id.addPaymentMethodLayout);

        // Without extras requireTerms stays false and a successful add just returns RESULT_OK.
        final Bundle extras = getIntent().getExtras();
        if(extras != null) {
            requireTerms = extras.getBoolean("termsForRegistration", false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onStart has already run at this point, so the rows are built before an offline check
        // closes the screen.
        if (!NetworkStatus.isOnline(this)) {
            ToastMessage.getInstance().toast(this, getString(R.string.no_network_message), -1, 0);
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Clear old rows
        accountListLayout.removeAllViews();
        // The map is cleared together with the views so stale rows cannot be looked up in
        // onAddClick.
        accountByView.clear();

        // Get the payment types
        final WalletSdk appCore = WalletSdk.getInstance();
        final PaymentMethod merchant = appCore.getMerchant();
        String[] paymentTypes = merchant.getAllowedTypes();

        if(VirtualConsumerManager.getInstance().isVirtualConsumerInUse()) {
            // With a virtual consumer in use the excluded type list is shown instead of the
            // allowed one.
            paymentTypes = merchant.getExcludedTypes();
        }

        View lastView = null;
        ArrayList<PaymentAccount> activeAccounts = new ArrayList<PaymentAccount>();
        for(String type : paymentTypes) {
            /*
             * Add row for each
             */
            View row = createAccountRow(type);
            if(row != null) {
                // A type missing from allowedAccounts, or a non-primary account whose number is
                // "0", is drawn disabled.
                boolean allowed = isAccountAllowed(type);
                PaymentAccount accountInfo = findAccountInfo(type);
                if(accountInfo != null) {
                    final String accountNumber = accountInfo.getNumber();
                    if(accountNumber.equals("0") && !accountInfo.isPrimary()) {
                        // Such accounts are shown disabled
                        allowed = false;
                    }
                }
                accountByView.put(row, type);
                // Disabled rows get the same listener, but styleAccountRow disables them, so
                // Android does not deliver their clicks.
                row.setOnClickListener(this::onAddClick);
                styleAccountRow(row, allowed);
                accountListLayout.addView(row);
                lastView = row;
                // accountInfo may be null; the list counts shown rows, so its size equals the
                // number of rows added.
                activeAccounts.add(accountInfo);
            }
        }
        // Automatically proceed when only one account type is offered
        if(firstLaunch && (activeAccounts.size() == 1) && lastView.isEnabled())
            onAddClick(lastView);
        // lastView is the only row when the auto-tap fires, and a disabled row is never
        // auto-tapped. Clearing the flag stops later onStart calls from repeating it.
        firstLaunch = false;
    }

    /**
     * Enables or disables both the row and its inner content view, and colours the content
     * background to match.
     */
    void styleAccountRow(View row, boolean enabled) {
        row.setEnabled(enabled);
        View content = row.findViewById(R.id.add_account_contentView);
        content.setEnabled(enabled);
        int bgColor = R.color.app_disabled_element;
        if(enabled)
            bgColor = R.color.app_elevation_foreground;
        int color = ContextCompat.getColor(this, bgColor);
        content.setBackgroundColor(color);
    }

    /**
     * Creates a dialog only when none is showing, so repeated calls leave a single dialog.
     */
    public void showLoading() {
        if(loadingDialog == null) {
            loadingDialog = ProgressDialog.showProgress(getSupportFragmentManager());
        }
    }
}
