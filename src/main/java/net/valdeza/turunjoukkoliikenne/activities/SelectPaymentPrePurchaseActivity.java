/*
 * Shows the user's payment accounts, plus rows for adding payment types, for a product chosen
 * earlier, and then either hands the chosen account back to the caller or starts PurchaseActivity
 * with it. onCreate reads the product, purchase object and return flag from the intent extras, and
 * onStart rebuilds every row from the wallet session's consumers and the merchant's allowed types.
 * A row click goes to onAddClick, which either selects an existing account or starts an add flow:
 * a loan license screen, a phone-change prompt or AddPaymentMethodActivity. Results come back
 * through four launchers. The addInProgress flag holds off a second add flow, and purchaseStarted
 * holds off a second purchase launch.
 */
package net.valdeza.turunjoukkoliikenne.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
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
import androidx.fragment.app.DialogFragment;

import app.account.WalletSdk;
import app.api.NetworkStatus;
import app.auth.VirtualConsumerManager;
import app.api.ApiCallback;
import app.dialogs.MessageDialog;
import app.dialogs.ProgressDialog;
import app.model.PaymentMethod;
import app.model.ApiResponse;
import app.model.Credential2;
import app.model.PaymentAccount;
import app.model.Product2;
import purchase.PurchaseObject;
import app.util.ErrorHelper;
import app.util.FormatUtils;
import app.util.LocaleHelper;
import app.util.PaymentDisplayHelper;
import app.util.StatusBarHelper;
import app.util.ToastMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.valdeza.turunjoukkoliikenne.R;
import net.valdeza.turunjoukkoliikenne.activities.ui.appstart.AppStartActivity;
import net.valdeza.turunjoukkoliikenne.activities.ui.phonechange.PhoneChangeActivity;

import org.json.JSONObject;

public class SelectPaymentPrePurchaseActivity extends AppCompatActivity
    {
    /**
     * Set when an add flow starts in onAddClick. It is cleared when the operator launcher returns,
     * when the phone-change or loan screen returns without RESULT_OK, or when the operator dialog
     * is declined. While it is true, further "ADD" clicks are ignored.
     */
    private boolean addInProgress = false;
    /**
     * Null means isMethodAllowed accepts every type. onCreate replaces it with the keys of
     * productPrices.
     */
    private String[] allowedMethods = null;
    /**
     * Price of the product per payment type, read by getProductPrice. onCreate replaces it with
     * the product's extra amounts when those exist.
     */
    private HashMap<String, Number> productPrices = new HashMap<>();
    private String messageText = null;
    /**
     * True from launching PurchaseActivity until its result arrives. selectAccount does nothing
     * while it is set.
     */
    private boolean purchaseStarted = false;
    /**
     * From the "ReturnToCaller" extra. When true, the chosen account goes back through setResult
     * instead of starting a purchase.
     */
    private boolean returnToCaller = false;

    /**
     * Type whose add flow is running. The result callbacks and loanListener read it after the
     * launched screens return.
     */
    private String selectedType;
    private Product2 selectedProducts;
    private PurchaseObject purchaseObject;

    /**
     * Progress dialog shown during an add flow; null when none is showing.
     */
    private DialogFragment progressFragment;

    /**
     * Moves the first IQ_BONUS account to index 0 of the given list in place. The list is left
     * unchanged when it has fewer than two entries or has no such account.
     */
    private void moveIqBonusFirst(final ArrayList<PaymentAccount> accounts)
        {
        PaymentAccount foundAccount = null;
        for (PaymentAccount account : accounts)
            {
            if (account.getType().equals("IQ_BONUS"))
                {
                foundAccount = account;
                break;
                }
            }
        if (foundAccount != null && accounts.size() > 1)
            {
            accounts.remove(foundAccount);
            accounts.add(0, foundAccount);
            }
        }

    private LinearLayout addPaymentLayout;

    /**
     * Goes through operatorLauncher for every type, so the result lands in onOperatorResult, which
     * ends the add flow and on success selects the new account.
     */
    private void startAddPaymentMethod(final String aPaymentType)
        {
        final Intent addPaymentIntent = new Intent(this, AddPaymentMethodActivity.class);
        addPaymentIntent.putExtra("CARD_TYPE", aPaymentType);
        addPaymentIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        operatorLauncher.launch(addPaymentIntent);
        }

    private boolean containsString(final List<String> aStringList, final String aString)
        {
        for (final String currentString : aStringList)
            if (currentString.equals(aString))
                return true;
        return false;
        }

    /**
     * Returns the price for the type, or 0 when the map has no entry. For example, with prices
     * {CREDITCARD=2.5}, CREDITCARD gives 2.5 and OPERATOR gives 0.
     */
    private double getProductPrice(final String aPaymentType)
        {
        if (productPrices != null && productPrices.get(aPaymentType) != null)
            {
            final Number amout = productPrices.get(aPaymentType);
            if (amout != null)
                return amout.doubleValue();
            }
        return 0;
        }

    /**
     * Builds one list row. The synthetic "placeHolderForTxt" type gets a plain text layout; every
     * other type gets a logo, title, price, optional display name and type description. Returns
     * null when no inflater is available, and onStart then skips the row.
     */
    private View createAccountRow(final PaymentAccount aAccount)
        {
        final String type = aAccount.getType();

        View view = null;
        final LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (type.equals("placeHolderForTxt"))
            {
            view = inflater != null ? inflater.inflate(R.layout.tablerow_placeholder_for_account_text, addPaymentLayout, false) : null;
            if (view == null)
                return null;
            view.requestLayout();
            return view;
            }

        view = inflater != null ? inflater.inflate(R.layout.account_select_and_add_tablerow, addPaymentLayout, false) : null;
        if (view == null)
            return null;

        ImageView accountImage;
        TextView accountTitle;
        TextView priceText;
        accountImage = (ImageView) view.findViewById(R.id.account_image);

        accountTitle = (TextView) view.findViewById(R.id.account_title_text);
        priceText = (TextView) view.findViewById(R.id.account_price_text);

        final TextView accountDescription = (TextView) view.findViewById(R.id.account_description_text);
        final TextView accountLocalDescription = (TextView) view.findViewById(R.id.account_local_description);

        if (accountImage != null)
            accountImage.setImageDrawable(ContextCompat.getDrawable(this, PaymentDisplayHelper.getInstance().getPaymentLogo(type)));

        String title;

        title = PaymentDisplayHelper.getInstance().getAccountName(type, this);

        // An addable credit card row reads as the "add" string followed by the lowercased account
        // name.
        if (aAccount.getNumber().equals("ADD") && aAccount.getType().equals("CREDITCARD"))
            title = getString(R.string.add) + " " + title.toLowerCase();

        accountTitle.setText(title);

        // The price is always shown, as 0 for a type missing from productPrices.
        priceText.setText(getString(R.string.price) + " : " + FormatUtils.formatMoney(this, getProductPrice(type), ""));

        final String aDescription = aAccount.getDisplayName();
        if (aDescription != null && aDescription.length() > 0)
            accountDescription.setText(aDescription);
        else
            {
            // The description line is hidden when the account has no display name or an empty one.
            accountDescription.setVisibility(View.GONE);
            }

        accountLocalDescription.setText(PaymentDisplayHelper.getInstance().getPayTypeDescription(type, this));

        view.requestLayout();
        return view;
        }

    /**
     * Opens the add screen and then drops the progress dialog shown by onAddClick.
     */
    private void addPaymentMethodAndDismiss(String aSelectedType)
        {
        startAddPaymentMethod(aSelectedType);
        dismissAddDialog();
        }

    /**
     * The launchers are registered as field initializers, because the Activity Result API needs
     * registration before the activity reaches STARTED.
     */
    private final ActivityResultLauncher<Intent> purchaseLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> onPurchaseResult(result));
    private final ActivityResultLauncher<Intent> phoneChangeLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> onPhoneChangeResult(result));
    /**
     * Used only for LoanActivity, which loanListener starts.
     */
    private final ActivityResultLauncher<Intent> addPaymentLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> onAddPaymentResult(result));
    /**
     * Despite its name, this launcher serves AddPaymentMethodActivity for every payment type.
     */
    private final ActivityResultLauncher<Intent> operatorLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> onOperatorResult(result));

    /**
     * Clears purchaseStarted so another account can be chosen after a cancelled purchase. On
     * success it passes RESULT_OK to the caller and closes.
     */
    private void onPurchaseResult(final ActivityResult aResult)
        {
        purchaseStarted = false;
        if (aResult.getResultCode() == RESULT_OK)
            {
            setResult(RESULT_OK);
            finish();
            }
        }

    /**
     * After a successful phone change the add screen opens for the pending type; otherwise the add
     * flow ends.
     */
    private void onPhoneChangeResult(final ActivityResult aResult)
        {
        if (aResult.getResultCode() == RESULT_OK)
            addPaymentMethodAndDismiss(selectedType);
        else
            addInProgress = false;
        }

    /**
     * After LoanActivity succeeds, the flow moves on to the add screen for the same type.
     */
    private void onAddPaymentResult(final ActivityResult aResult)
        {
        if (aResult.getResultCode() == RESULT_OK)
            addPaymentMethodAndDismiss(selectedType);
        else
            addInProgress = false;
        }

    /**
     * On success, looks up the newly added account by type in the session. If none is found,
     * selectAccount logs the error and returns.
     */
    private void onOperatorResult(final ActivityResult aResult)
        {
        addInProgress = false;
        if (aResult.getResultCode() == RESULT_OK)
            selectAccount(findAccount(selectedType));
        }

    /**
     * Yes opens the phone-change screen and keeps addInProgress set until that screen returns.
     * Back closes the dialog and ends the add flow.
     */
    private void onOperatorDialogClick(final DialogInterface aDialog, final int aWhich)
        {
        switch (aWhich)
            {
            case DialogInterface.BUTTON_POSITIVE:
                final Intent phoneChangeIntent = new Intent(this, PhoneChangeActivity.class);
                phoneChangeIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                phoneChangeLauncher.launch(phoneChangeIntent);
                dismissAddDialog();
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                aDialog.dismiss();
                dismissAddDialog();
                addInProgress = false;
                break;
            }
        }

    private void showOperatorDialog()
        {
        MessageDialog.showMessageWithButtons(
            getSupportFragmentManager(),
            R.string.pay_type_choice_btn_operator,
            R.string.phone_for_operator_payments,
            R.string.dlg_common_button_yes,
            R.string.nav_common_button_back,
            (dialog, which) -> onOperatorDialogClick(dialog, which));
        }

    /**
     * Ignores a null account, "ADD" placeholder rows, and any call made while a purchase is
     * running. The intent carries the message text, the account, the purchase object and the
     * product JSON.
     */
    void selectAccount(final PaymentAccount account)
        {
        if (account == null)
            {
            Log.e("AddConsumerAccountA", "Account is NULL!");
            return;
            }
        if (!purchaseStarted && !account.getNumber().equals("ADD"))
            {
            Intent intent = new Intent();
            intent.putExtra("MessageText", messageText);
            intent.putExtra("SELECTED_ACCOUNT", account);
            intent.putExtra("PURCHASEOBJECT", purchaseObject);

            // selectedProducts is non-null here, since onCreate finishes the activity without it.
            final JSONObject productJSON = selectedProducts.getJson();

            if (productJSON != null)
                intent.putExtra("PRODUCTS", productJSON.toString());

            // Returning to the caller closes this screen with the filled intent; otherwise the
            // same intent is retargeted at PurchaseActivity.
            if (returnToCaller)
                {
                setResult(RESULT_OK, intent);
                finish();
                }
            else
                {
                intent.setClass(this, PurchaseActivity.class);
                // Set before the launch so that taps made before the result arrives are ignored.
                purchaseStarted = true;
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                purchaseLauncher.launch(intent);
                }
            }
        }

    // -----------------------------------------------------------------------------------------------------------------
    // CONFIGURATION CHANGED - ANOTHER LANGUAGE

    @Override
    protected void attachBaseContext(Context newBase)
        {
        // Wraps the base context with LocaleHelper before any resources are read, so the strings
        // loaded here come through the wrapped context.
        super.attachBaseContext(LocaleHelper.wrap(newBase));
        }

    /**
     * Accepts any type when allowedMethods is null; otherwise the type must be a key of
     * productPrices. With prices {CREDITCARD, OPERATOR}, IQ_BONUS is refused and its row is
     * disabled. An empty price map yields an empty array, which refuses every type.
     */
    boolean isMethodAllowed(final String aType)
        {
        if (allowedMethods == null)
            return true;
        for (String currentMethod : allowedMethods)
            {
            if (aType.equals(currentMethod))
                return true;
            }
        return false;
        }

    /**
     * Safe to call repeatedly; it always leaves progressFragment null.
     */
    public void dismissAddDialog()
        {
        if (progressFragment != null)
            progressFragment.dismiss();
        progressFragment = null;
        }

    /**
     * Handles the license-file fetch started for IQ_BILLING. Errors are passed to ErrorHelper.
     */
    final ApiCallback loanListener = new ApiCallback()
        {
        @Override
        public boolean onError(ApiResponse response)
            {
            return ErrorHelper.handleError(getSupportFragmentManager(), SelectPaymentPrePurchaseActivity.this, response);
            }

        @Override
        public boolean onSuccess(ApiResponse response)
            {
            dismissAddDialog();
            // On an accepted response with at least one credential, LoanActivity gets the first
            // credential and a key built from the type, for example "_IQ_BILLING_license".
            // Otherwise the flow goes straight to the add screen.
            if (response.isAccepted())
                {
                final List<Credential2> result = (List<Credential2>) response.getData();
                if (result.size() > 0)
                    {
                    final Credential2 credential = result.get(0);
                    final Intent intent = new Intent(SelectPaymentPrePurchaseActivity.this, LoanActivity.class);
                    intent.putExtra("ConsumerFile", credential);
                    intent.putExtra("LicenseKey", String.format("_%1$s_license", selectedType));
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    addPaymentLauncher.launch(intent);
                    return true;
                    }
                }

            addPaymentMethodAndDismiss(selectedType);
            return true;
            }
        };

    /**
     * Returns the first session consumer of the given type, or null for a null type, no consumers
     * or no match.
     */
    PaymentAccount findAccount(final String aType)
        {
        final ArrayList<PaymentAccount> accounts = WalletSdk.getInstance().getConsumerSession().getConsumers();
        if (accounts != null && aType != null)
            for (final PaymentAccount currentAccount : accounts)
                if (aType.equals(currentAccount.getType()))
                    return currentAccount;
        return null;
        }

    /**
     * The row tag is the PaymentAccount attached in onStart.
     */
    public void onAddClick(final View aView)
        {
        final PaymentAccount account = (PaymentAccount) aView.getTag();

        // "NO ADD" rows, the text placeholder row included, send a virtual consumer to
        // registration. Real accounts are selected at once, and "ADD" rows start an add flow
        // unless one is already running.
        if (VirtualConsumerManager.getInstance().isVirtualConsumerInUse() && account.getNumber().equals("NO ADD"))
            {
            startActivity(new Intent(this, RegisterForMorePaymentMethodsActivity.class));
            }
        else if (!account.getNumber().equals("ADD"))
            selectAccount(account);
        else if (!addInProgress)
            {
            showAddDialog();
            selectedType = account.getType();
            if (selectedType == null)
                return;
            // Set only after a non-null type is known, so that a null type does not lock out later
            // clicks.
            addInProgress = true;
            // If there is an import loan license then fetch it
            if (selectedType.equals("IQ_BILLING"))
                {
                // The license is fetched only while the session token for this type is valid;
                // otherwise the code falls through to the plain add screen.
                if (WalletSdk.getInstance().getConsumerSession().isTokenValid(selectedType))
                    {
                    WalletSdk.getInstance().getConsumerFile(loanListener, String.format("%1$s.license.html", selectedType), "force_skip_cache");
                    return;
                    }
                }
            else if (selectedType.equals("OPERATOR"))
                {
                // With an empty session token and no virtual consumer, the user is asked to change
                // phone first, and the add continues from onPhoneChangeResult.
                if (WalletSdk.getInstance().getConsumerSession().getState().getToken().isEmpty() && !VirtualConsumerManager.getInstance().isVirtualConsumerInUse())
                    {
                    showOperatorDialog();
                    return;
                    }
                }
            // Reached for every other type, and for IQ_BILLING or OPERATOR when the checks above
            // do not divert the flow.
            addPaymentMethodAndDismiss(selectedType);
            }
        }

    @Override
    protected void onCreate(Bundle savedInstanceState)
        {
        super.onCreate(savedInstanceState);
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null)
            {
            messageText = bundle.getString("MessageText");
            selectedProducts = (Product2) bundle.getSerializable("SELECTED_PRODUCTS");
            purchaseObject = (PurchaseObject) bundle.getSerializable("PURCHASEOBJECT");
            returnToCaller = bundle.getBoolean("ReturnToCaller", false);
            }
        // Calling finish inside onCreate makes Android skip onStart and onResume, so later code
        // can rely on selectedProducts being set.
        if (selectedProducts == null)
            {
            Log.e("AddConsumerAccountA", "onCreate: No selected product!");
            finish();
            return;
            }
        if (selectedProducts.getExtraAmounts() != null)
            productPrices = selectedProducts.getExtraAmounts();
        if (productPrices != null)
            {
            // Limits the allowed methods to the types that have a price for this product.
            allowedMethods = productPrices.keySet().toArray(new String[0]);
            }
        // Without server info, the app restarts through AppStartActivity at stage 3 in a fresh
        // task that replaces the current one.
        if (WalletSdk.getInstance().hasServerInfo())
            {
            setContentView(R.layout.activity_add_consumer_accounts);
            addPaymentLayout = (LinearLayout) findViewById(R.id.addPaymentMethodLayout);
            }
        else
            {
            final Intent appStartIntent = new Intent(this, AppStartActivity.class);
            appStartIntent.putExtra("appStartActivityNextStage", 3);
            appStartIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(appStartIntent);
            }
        StatusBarHelper.setStatusBarColor(this, R.color.statusBarColor);
        // This default result stands unless selectAccount or onPurchaseResult replaces it.
        setResult(RESULT_CANCELED);
        }

    @Override
    protected void onResume()
        {
        super.onResume();
        // Going offline while this screen is visible closes it after a toast.
        if (!NetworkStatus.isOnline(this))
            {
            ToastMessage.getInstance().toast(this, getString(R.string.no_network_message), -1, 0);
            finish();
            }
        }

    @Override
    protected void onStart()
        {
        super.onStart();
        // Rows are rebuilt on every start, so accounts added on the screens launched from here
        // appear on return.
        addPaymentLayout.removeAllViews();
        final PaymentMethod merchant = WalletSdk.getInstance().getMerchant();
        final ArrayList<PaymentAccount> accounts = WalletSdk.getInstance().getConsumerSession().getConsumers();
        if (accounts != null)
            {
            moveIqBonusFirst(accounts);
            final List<String> methods = merchant.getAllowedTypesList();
            List<String> specialConsumerMethods = new ArrayList<>();
            if (VirtualConsumerManager.getInstance().isVirtualConsumerInUse())
                specialConsumerMethods = merchant.getExcludedTypesList();
            // For a virtual consumer, excluded types move to the front in reverse order and a text
            // placeholder follows them. For example, methods [A,B,C] with excluded [C,A] become
            // [C,A,placeHolderForTxt,B].
            List<String> orderedMethods = new ArrayList<>(methods);
            if (VirtualConsumerManager.getInstance().isVirtualConsumerInUse() && specialConsumerMethods.size() > 0)
                {
                int specialConsumerMethodCount = 0;
                final List<String> reorderedMethods = new ArrayList<>();
                for (final String currentPayType : orderedMethods)
                    {
                    if (containsString(specialConsumerMethods, currentPayType))
                        {
                        specialConsumerMethodCount++;
                        reorderedMethods.add(0, currentPayType);
                        }
                    else
                        reorderedMethods.add(currentPayType);
                    }
                reorderedMethods.add(specialConsumerMethodCount, "placeHolderForTxt");
                orderedMethods = reorderedMethods;
                }
            // Existing non-primary accounts of listed types are listed first, and primary accounts
            // are never shown. A non-primary account numbered "0" also removes its type, so that
            // type gets no add row.
            final ArrayList<PaymentAccount> ordered = new ArrayList<>();
            for (final PaymentAccount currentAccount : accounts)
                {
                if (orderedMethods.contains(currentAccount.getType()))
                    {
                    if (!currentAccount.isPrimary())
                        ordered.add(currentAccount);
                    if (currentAccount.getNumber().equals("0") && !currentAccount.isPrimary())
                        orderedMethods.remove(currentAccount.getType());
                    }
                }
            // Each remaining type gets a synthetic account with status -1: "NO ADD" for a virtual
            // consumer's non-excluded types, and "ADD" otherwise.
            for (final String currentType : orderedMethods)
                {
                final PaymentAccount account = new PaymentAccount();
                account.setType(currentType);
                account.setStatus(-1);
                if (VirtualConsumerManager.getInstance().isVirtualConsumerInUse() && !containsString(specialConsumerMethods, currentType))
                    {
                    account.setNumber("NO ADD");
                    }
                else
                    {
                    account.setNumber("ADD");
                    }
                ordered.add(account);
                }
            for (final PaymentAccount ordAccount : ordered)
                {
                final View row = createAccountRow(ordAccount);
                if (row != null)
                    {
                    final String type = ordAccount.getType();
                    // An allowed type still follows the price map, but a limited account is judged
                    // only on whether its balance covers the price.
                    boolean allowed = isMethodAllowed(type);
                    final double price = getProductPrice(type);
                    if (ordAccount.isLimited())
                        allowed = ordAccount.hasEnoughBalance(price);
                    // IQ_BONUS is shown only as an existing account with a non-zero balance that
                    // covers the price.
                    if ((type.equals("IQ_BONUS") &&
                            (ordAccount.getNumber().equals("ADD") || ordAccount.getBalance() == 0.0 ||
                                !ordAccount.hasEnoughBalance(price))))
                        {
                        continue;
                        }
                    row.setTag(ordAccount);
                    row.setOnClickListener(this::onAddClick);
                    setRowEnabled(row, allowed);
                    addPaymentLayout.addView(row);
                    }
                }
            }
        }


    /**
     * Disabled rows keep their click listener, but a disabled view does not deliver touch clicks.
     * The background color marks the state.
     */
    void setRowEnabled(View aRow, boolean aEnabled)
        {
        aRow.setEnabled(aEnabled);
        View contentView = aRow.findViewById(R.id.account_content);
        contentView.setEnabled(aEnabled);
        contentView.setBackgroundColor(ContextCompat.getColor(this, aEnabled ?
            R.color.app_elevation_foreground : R.color.app_disabled_element));
        }

    // -----------------------------------------------------------------------------------------------------------------
    // DIALOG HANDLING

    public void showAddDialog()
        {
        // Keeps to a single progress dialog, even when called again before dismissAddDialog.
        if (progressFragment == null)
            progressFragment = ProgressDialog.showProgress(getSupportFragmentManager());
        }
    }
