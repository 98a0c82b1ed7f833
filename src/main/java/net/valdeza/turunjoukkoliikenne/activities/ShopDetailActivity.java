/*
 * Shows one shop product passed as JSON in the "Product" extra and runs its purchase. onCreate
 * parses it and fills the name, the price for the current account type, the VAT line and the
 * detail rows. For virtual consumers it may also lock the buy button. Buying turns the JSON into
 * Product2 and branches in startPurchase: virtual consumers go to
 * SelectPaymentPrePurchaseActivity, consumers without an account are offered
 * AddConsumerAccountActivity, and the rest go to PurchaseActivity. When Product2 has no JSON,
 * product data is fetched first. Three launchers route the results: a purchase or
 * payment-selection return closes this screen, and an added account retries the purchase.
 */
package net.valdeza.turunjoukkoliikenne.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.util.ErrorHelper;
import app.util.FormatUtils;
import app.util.LocaleHelper;
import app.util.StatusBarHelper;

import app.account.WalletSdk;
import app.api.ResponseCache;
import app.auth.VirtualConsumerManager;
import app.dialogs.MessageDialog;
import app.dialogs.ProgressDialog;
import app.model.ApiResponse;
import app.model.PaymentAccount;
import app.model.Product2;
import app.security.JsonHelper;

import errors.ErrorUtils;

import config.FeatureFlags;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import net.valdeza.turunjoukkoliikenne.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShopDetailActivity extends AppCompatActivity {
    private final ActivityResultLauncher<Intent> purchaseLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result ->
            {
                onPurchaseResult(result);
            });
    private final ActivityResultLauncher<Intent> selectPaymentLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result ->
            {
                onSelectPaymentResult(result);
            });
    private final ActivityResultLauncher<Intent> addAccountLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result ->
            {
                onAddAccountResult(result);
            });
    /**
     * Stays null if the "Product" extra cannot be parsed in onCreate.
     */
    private JSONObject product = null;
    private Button buyButton = null;
    /**
     * Shared by showProgress and dismissProgress, so at most one progress dialog is tracked.
     */
    private DialogFragment progressDialog = null;

    /**
     * Dismiss listeners in this class take no action when their dialogs close.
     */
    private static void dismissBadConnectionDialog(DialogInterface dialog){}
    /**
     * Closes this screen whatever the result code.
     */
    private void onSelectPaymentResult(ActivityResult result) {
        finish();

    }


    private void onAddAccountResult(ActivityResult result) {

        // Only RESULT_OK retries. buyProduct rereads the consumer account, so the newly added one
        // is used.
        if(result.getResultCode()== RESULT_OK)
            buyProduct();
    }

    private void onHeadingClick(View view) {
        onBackPressed();
    }

    private void onBuyClick(View view) {
        buyProduct();
    }
     /**
      * The account screen is limited to the product's priced payment types through ALLOWED_ACCOUNTS. It
      * opens only on Yes.
      */
     private void onNoAccountDialogResult(Product2 product, DialogInterface dialog, int which) {

        Intent accountAddIntent = new Intent(this, AddConsumerAccountActivity.class);
        // The allowed types are the product's extra-amount keys, in the key set's iteration order.
        Set<String> keys = product.getExtraAmounts().keySet();
        String[] keyArray = keys.toArray(new String[keys.size()]);
        accountAddIntent.putExtra("ALLOWED_ACCOUNTS",keyArray);
        if(which == DialogInterface.BUTTON_POSITIVE)
            addAccountLauncher.launch(accountAddIntent);
    }
   /**
    * Queries the shop by product id. The PIN message and account travel through the lambda to
    * onPurchaseResponse, which dismisses the progress dialog.
    */
   private void fetchAndPurchase(ArrayList<String> idList, PaymentAccount account, String message) {
        showProgress();
        WalletSdk.getInstance().queryShopProductsWithPayment(
                null,
                idList,
                (response) -> onPurchaseResponse(this, message, account, response));
    }

    /**
     * Runs for virtual consumers only. Each allowed payment type except "IQ_BONUS" is checked for
     * a local price in the product. For example, allowed ["CARD","IQ_BONUS"] with prices
     * {IQ_BONUS: 2} finds none, so the button is disabled and relabelled.
     */
    private void updateBuyButtonState(JSONObject product) {
        if(VirtualConsumerManager.getInstance().isVirtualConsumerInUse()){

            HashMap<String, Number> prices = JsonHelper.getLocalPricePerTypeNumbers(product);
            String[] keys = ResponseCache.getCachedShopInfo().getMethod().getAllowedTypes();
            boolean canBuyTMTickets = false;
            for (String k : keys
            ) {
                if(k.equals("IQ_BONUS")) continue;
                Number price = prices.get(k);
                if (price != null)
                    canBuyTMTickets = true;
            }
            if (!canBuyTMTickets) {
                buyButton.setEnabled(false);
                buyButton.setText(getString(R.string.requires_login_registration));
            }
        }
    }

    private  synchronized void startPurchase(PaymentAccount account, Product2 product) {
        product.getIdList();
        // Built before branching so every path carries the same priced PIN text.
        String pinMessage = getPinReason();
        // The virtual-consumer check comes first, so that route is taken even when the account is
        // null.
        if(VirtualConsumerManager.getInstance().isVirtualConsumerInUse()){
            Intent selectPaymentPrePurchaseIntent = new Intent();
            selectPaymentPrePurchaseIntent.setClass(ShopDetailActivity.this, SelectPaymentPrePurchaseActivity.class);
            selectPaymentPrePurchaseIntent.putExtra("MessageText", pinMessage);
            selectPaymentPrePurchaseIntent.putExtra("SELECTED_ACCOUNT", account);
            selectPaymentPrePurchaseIntent.putExtra("SELECTED_PRODUCTS", product);
            selectPaymentLauncher.launch(selectPaymentPrePurchaseIntent);
            return;
        } else
        if (account == null) {
            MessageDialog.showMessageWithButtons(
                    getSupportFragmentManager(),
                    0, R.string.details_dlg_buy_no_accounts_message,
                    R.string.dlg_common_button_yes,
                    R.string.dlg_common_button_cancel,
                    (dialog, which) -> onNoAccountDialogResult(product, dialog, which)
            );
        } else {
            Intent intent = new Intent();
            intent.setClass(ShopDetailActivity.this, PurchaseActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("MessageText", pinMessage);
            intent.putExtra("SELECTED_ACCOUNT", account);
            JSONObject productJson = product.getJson();
            // Product2's own JSON is passed straight through; without it, the product is fetched
            // by id, and the fetch opens PurchaseActivity.
            if (productJson != null) {
                intent.putExtra("PRODUCTS", productJson.toString());
                purchaseLauncher.launch(intent);
            } else {
                ArrayList<String> queryParameter = new ArrayList<String>();
                queryParameter.add(product.getId());
                fetchAndPurchase(queryParameter, account, pinMessage);
            }
        }
    }

    private void buyProduct() {
        // Reads the current consumer account at click time rather than caching it.
        Product2 product2 = Product2.fromJson(product);
        startPurchase(WalletSdk.getInstance().getConsumerAccount(), product2);
    }

    /**
     * Adds up to three rows: the description when non-empty, the effective validity when it is 0
     * or more, and for combo products also the plain validity. A formatting failure is logged and
     * that row is skipped.
     */
    private void addDetailViews(LinearLayout layout, JSONObject product){
        String description = product.optString("description", "");
        if(description.length() > 0){
            View view = createDetailView(description, R.drawable.ic_info_black_24dp);
            layout.addView(view);
        }

        long effectiveValidity = JsonHelper.getEffectiveValiditySeconds(this.product);
        if(effectiveValidity >= 0){
            try {
                String effectiveValidityText=FormatUtils.formatDuration(this, effectiveValidity);

                View view = createDetailView(effectiveValidityText, R.drawable.validity);
                layout.addView(view);
            } catch (Exception e) {
                Log.e("ShopDetailActivity", "Exception parsing validitysecs");
            }
        }

        if(JsonHelper.hasCombo(product)){
            long validity = JsonHelper.getValiditySeconds(this.product);
            if(validity >= 0){
                try {
                    String validityText=FormatUtils.formatDuration(this, validity);
                    View view = createDetailView(validityText, R.drawable.ic_date_range);
                    layout.addView(view);
                } catch (Exception e) {
                    Log.e("ShopDetailActivity", "Exception parsing validitysecs");
                }
            }
        }
    }

    private boolean checkConnection() {
        // When offline, shows the bad-connection dialog and returns false; a failure to show it is
        // only logged.
        if (!WalletSdk.getInstance().isOnline()) {
            try {
                MessageDialog.showMessage(getSupportFragmentManager(),
                        R.string.dlg_bad_connection_title,
                        R.string.dlg_bad_connection_message)
                        .setOnDismissListener(dialog -> dismissBadConnectionDialog(dialog));
                } catch (Exception e) {
                Log.e("ShopDetailActivity", e.getMessage());
                    }
                return false;
        } else return true;
        }

    /**
     * Inflates a new detail row on each call and binds its text and icon.
     */
    private View createDetailView(String information, int iconId) {
        View view = getLayoutInflater().inflate(R.layout.list_item_shop_single_detail, null);
        TextView textView = (TextView) view.findViewById(R.id.shop_detail_description);
        ImageView imageView = (ImageView) view.findViewById(R.id.shop_detail_icon);
        textView.setText(information);
        imageView.setImageDrawable(ContextCompat.getDrawable(this, iconId));
        return view;
    }

    /**
     * Replaces "[price]" in the PIN reason with the local price for the current account. An empty
     * account type is used when there is no account.
     */
    private String getPinReason() {
        String reason = getString(R.string.pin_reason_purchase);
        PaymentAccount paymentAccount = WalletSdk.getInstance().getConsumerAccount();
        String accountNumber;
        if (paymentAccount != null) {
            accountNumber = paymentAccount.getType();
        } else {
            accountNumber = "";
        }
        String priceString = FormatUtils.formatPriceWithCurrency(
                JsonHelper.getLocalAmount(product, accountNumber), JsonHelper.getCurrency(product));
        reason = reason.replace("[price]", priceString);
        return reason;
    }

    private static void dismissNotBuyableNowDialog(DialogInterface dialog){}
    /**
     * Status 1 with a non-empty result opens PurchaseActivity with the returned "product" array.
     * An empty array instead reloads the web shop and shows the not-buyable message. This screen is
     * finished before the new activity starts, so it leaves the back stack. Any other outcome,
     * including a missing "product" key, goes to handleError.
     */
    private  boolean onPurchaseResponse(Context context, String message, PaymentAccount account, ApiResponse response) {

        // The progress dialog is dismissed before any branch, including the error path.
        dismissProgress();
        int status = response.getStatusCode();
        if (status == 1) {
            JSONObject result = response.getJson();
            result.toString();
            // An empty result object skips straight to handleError.
            if (result.length() > 0) {
                try {
                    JSONArray productJSON = result.getJSONArray("product");
                    if(productJSON.length() == 0){
                        try {
                            Intent intent=new Intent("RELOAD_WEBSHOP");
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                            MessageDialog.showMessage(
                                    getSupportFragmentManager(),
                                    R.string.not_buyable_now,
                                    0).setOnDismissListener(dialog -> dismissNotBuyableNowDialog(dialog));
                        } catch (Exception e) {
                            Log.e("ShopDetailActivity", e.getMessage());
                        }
                        // The empty-list case returns here, so handleError is not also called.
                        return true;
                    }
                    Intent intent = new Intent();
                    intent.setClass(context, PurchaseActivity.class);
                    intent.putExtra("PRODUCTS", productJSON.toString());
                    intent.putExtra("MessageText", message);
                    intent.putExtra("SELECTED_ACCOUNT", account);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    finish();
                    startActivity(intent);
                    return true;
                } catch (Exception e) {
                    Log.e("ShopDetailActivity", e.getMessage());
                }
            }
        }
        handleError(response);
        return false;
    }
    private static void dismissNotBuyableDialog(DialogInterface dialog){}
    private static void dismissRejectedDialog(DialogInterface dialog){}
    /**
     * Only RESULT_OK closes this screen; a cancelled purchase returns to the product details.
     */
    private void onPurchaseResult(ActivityResult result) {
        if(result.getResultCode() == RESULT_OK)
            finish();
    }

    /**
     * If showing the dialog throws, the field stays null, so the next call tries again.
     */
    public void showProgress() {
        if (progressDialog == null) {
            try {
                progressDialog = ProgressDialog.showProgress(getSupportFragmentManager());
            } catch (Exception ex) {
                Log.e("ShopDetailActivity", ex.getMessage());
            }
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_detail);
        StatusBarHelper.setStatusBarColor(this, R.color.statusBarColor);

        try {
            // Missing extras or invalid JSON are logged, and product stays null.
            String rawJSON = getIntent().getExtras().getString("Product", "");
            product = new JSONObject(rawJSON);

        } catch (Exception e) {
            Log.e("ShopDetailActivity", "error when parsing product!", e);
        }

        TextView nameView = (TextView) findViewById(R.id.shop_detail_name);
        TextView headingView = (TextView) findViewById(R.id.shop_details_heading);
        TextView priceView = (TextView) findViewById(R.id.shop_detail_price);
        TextView vatView = (TextView) findViewById(R.id.shop_detail_vat);
        LinearLayout headingLayout = findViewById(R.id.shop_details_heading_layout);
        headingLayout.setOnClickListener(click -> onHeadingClick(click));
        LinearLayout detailsLayout = (LinearLayout) findViewById(R.id.shop_product_details_layout);

        String name = product.optString("name", "");
        nameView.setText(name);
        headingView.setText(name);

        String price = JsonHelper.getAmount(product);
        String currency = JsonHelper.getCurrency(product);
        String vatPercentage = JsonHelper.getVatPercent(product);

        // getAmount only decides whether a price is shown. The shown price is the local amount for
        // the current account's type, or for an empty type when there is no account.
        if (price.length() > 0) {
            PaymentAccount paymentAccount = WalletSdk.getInstance().getConsumerAccount();
            String accountNumber;
            if (paymentAccount != null)
                accountNumber = paymentAccount.getType();
            else
                accountNumber = "";
            price = FormatUtils.formatPriceWithCurrency(JsonHelper.getLocalAmount(product, accountNumber), currency);
            priceView.setText(price);
        } else priceView.setText("");

        // The VAT line is blank when the percentage is empty or HIDE_VAT_ELEMENTS is on; otherwise
        // "{vat}" in the template is replaced by the percentage.
        if (vatPercentage.length() > 0&&!FeatureFlags.getInstance().isEnabled("HIDE_VAT_ELEMENTS")) {
            String vatText = getString(R.string.vat_string);
            vatText = vatText.replace("{vat}", vatPercentage);
            vatView.setText(vatText);
        } else vatView.setText("");

        buyButton = (Button) findViewById(R.id.shop_detail_buy_button);
        buyButton.setOnClickListener(oc->onBuyClick(oc));
        addDetailViews(detailsLayout, product);
        // Runs after the click listener is set, so it can disable the button for virtual
        // consumers.
        updateBuyButtonState(product);

    }




    public void dismissProgress() {
        if (progressDialog != null)
            progressDialog.dismiss();
        progressDialog = null;
    }

    /**
     * Branches on getResultCode, not on the getStatusCode that onPurchaseResponse checks. 1 runs
     * the connection check. 27 shows the server message under the not-buyable title, or nothing
     * when the message is empty.
     */
    public boolean handleError(ApiResponse response) {
        ErrorUtils.ErrorInfo errorInfo = response.getResponseHandler();
        int errorCode = response.getResultCode();
        switch (errorCode) {
            case 1:
                Log.e("ShopDetailActivity", "No connection " + errorCode);
                checkConnection();
                break;
            case 27:
                Log.e("ShopDetailActivity", "rejected with message");
                if (errorInfo.getMessage() != null && !"".equals(errorInfo.getMessage())) {
                    try {
                        MessageDialog.showStrings(getSupportFragmentManager(),
                                        getString(R.string.not_buyable_now),
                                        errorInfo.getMessage()).setOnDismissListener(dialog -> dismissRejectedDialog(dialog));
                    } catch (Exception e) {
                        Log.e("ShopDetailActivity", e.getMessage());
                    }
                }
                break;
            default:
                Log.e("ShopDetailActivity", "Error code " + errorCode);

                try {
                    // In the default case, ErrorHelper handles the response first. When a message
                    // exists, a second not-buyable dialog with that message follows.
                    ErrorHelper.handleError(getSupportFragmentManager(), this, response);
                    if (errorInfo.getMessage() != null && !"".equals(errorInfo.getMessage())) {
                        MessageDialog.showStrings(getSupportFragmentManager(), getString(R.string.not_buyable_now), errorInfo.getMessage()).setOnDismissListener(dialog -> dismissNotBuyableDialog(dialog));
                    }
                } catch (Exception e) {
                    Log.e("ShopDetailActivity", e.getMessage());
                }

                break;
        }

        // Returns true for every code.
        return true;
    }

}
