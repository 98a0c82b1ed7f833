/*
 * Shows one purchasable product, lets the user pick a variant and a payment account, and hands the
 * purchase first to an acceptance screen and then to a payment processing screen. The product
 * arrives in the launching intent, either as a serialized PurchaseObject or as JSON text. onCreate
 * and every accepted server refresh run it through the same chain: default account choice, payment
 * row, product details, variant option views and variant resolution. Variant choices live in
 * selectedOptions and are narrowed against the product's variant list to one sub-product, whose
 * extra amounts drive account selection and the shown price. A delayed main-thread refresh
 * refetches the product when its price validity ends. Payment results come back either as an
 * activity result or as a local broadcast, and handlePurchaseResult handles both.
 */
package net.valdeza.turunjoukkoliikenne.activities;

import app.ui.OptionDialogFragment;

import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import display.DisplayItem;

import app.util.ErrorHelper;
import app.util.FormatUtils;
import app.util.LocaleHelper;
import app.util.MerchantLogoCache;
import app.util.NetworkUtils;
import app.util.PaymentDisplayHelper;
import app.util.StatusBarHelper;

import app.account.WalletSdk;

import api.request.ApiRequest;

import purchase.PurchaseObject;

import app.model.ApiResponse;
import app.model.PaymentAccount;
import app.model.Product2;

import app.auth.VirtualConsumerManager;

import app.security.JsonHelper;
import app.security.LocationFinder;
import app.security.TimeProvider;

import config.FeatureFlags;

import app.dialogs.MessageDialog;
import app.dialogs.ProgressDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.valdeza.turunjoukkoliikenne.R;
import net.valdeza.turunjoukkoliikenne.activities.ui.help.HelpActivity;
import net.valdeza.turunjoukkoliikenne.activities.ui.processingpayment.ProcessingPaymentActivity;
import net.valdeza.turunjoukkoliikenne.fragments.displayitems.DisplayImageLayout;
import net.valdeza.turunjoukkoliikenne.fragments.displayitems.DisplayLineLayout;
import net.valdeza.turunjoukkoliikenne.fragments.displayitems.DisplayTextLayout;
import net.valdeza.turunjoukkoliikenne.views.OptionView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The three result launchers are registered in field initializers, before onCreate runs, as the
 * activity result API requires registration before the activity is started; their results arrive
 * in onAccountSelected, onProcessPaymentResult and onAcceptPurchaseResult.
 */
public class PurchaseActivity extends AppCompatActivity {

    /**
     * getProduct() supplies the JSON holding variant options and the variant list, while
     * getProducts() supplies the sub-products that a resolved variant is matched to by id;
     * replaced wholesale by each accepted refresh.
     */
    private PurchaseObject purchaseObject;
    private ScrollView scrollView;
    private Button purchaseButton;
    private ImageView leftIcon;
    private TextView shopDetailName;
    private TextView shopDetailPrice;
    private TextView shopDetailVat;
    private TextView productDesc;
    private LinearLayout validityLayout;
    private ImageView validFromIcon;
    private TextView validFromText;
    private ImageView usesIcon;
    private LinearLayout display_extras_layout;
    private LinearLayout usesLayout;
    private LinearLayout durationLayout;
    private TextView durationText;
    /**
     * Starts null; showText and hideText skip null views, so these can be passed before or without
     * binding.
     */
    private TextView paymentMethodTitle = null;
    private ImageView paymentMethodIcon = null;
    private TextView paymentMethodDescription = null;
    private TextView notBuyableMessage;
    /**
     * Account the purchase is charged to; may be a placeholder numbered "ADD" from
     * loadAccountFromExtras, and refreshPaymentUi clears it when prices has no amount for its
     * type.
     */
    private PaymentAccount selectedAccount = null;
    /**
     * Message passed to the account chooser; taken from the launch extra, or built by
     * buildPinReason while still null.
     */
    private String messageText = null;
    /**
     * Sub-product actually being bought; null while the variant choices do not narrow to exactly
     * one variant.
     */
    private Product2 selectedProduct = null;
    /**
     * Set to true only in the branch of refreshPaymentUi where account, product and buyable all
     * hold; onPurchaseClick stops while it is false.
     */
    private boolean paymentReady = false;
    /**
     * Guards the acceptance step: set in onPurchaseClick and cleared when AcceptPurchaseActivity
     * returns, whatever its result.
     */
    private boolean purchaseInProgress = false;
    /**
     * Guards the processing step: set in startPayment and cleared in handlePurchaseResult, so the
     * user can try again after a failure.
     */
    private boolean paymentStarted = false;
    /**
     * Non-null while a progress dialog is shown, so showProgressDialog does not stack a second
     * one.
     */
    private DialogFragment progressDialog = null;
    /**
     * JSON of selectedProduct; updateProductUi does nothing while it is null, and
     * updateSelectedOptions nulls it when no single variant is selected.
     */
    private JSONObject productJson = null;
    /**
     * While true, selectDefaultAccount may replace the account with the wallet's consumer for the
     * product's kind; turned off once the user or the launch extras name an account.
     */
    private boolean autoSelectAccount = true;
    private MerchantLogoCache merchantLogoDownloader = null;
    /**
     * Cache key built from the product's merchant id and logo; starts empty, which
     * loadMerchantLogo checks before doing anything.
     */
    private String merchantInfo = "";
    /**
     * Time of the last product load, in TimeProvider's units; scheduleRefresh uses it to pick the
     * retry delay when the validity time has already passed.
     */
    private long lastRefreshTime = 0;
    /**
     * Amount per payment account type for selectedProduct, taken from its extra amounts; an
     * account whose type has no entry here cannot pay for the product.
     */
    private HashMap<String, Number> prices;
    /**
     * Copied from the product JSON's "buyable" flag, which counts as false when missing; it starts
     * true, so before updateProductUi runs the payment row is not held back by it.
     */
    private boolean buyable = true;
    private LinearLayout variantOptionsLayout;
    /**
     * One view per non-null variant option, created by buildOptionViews and searched by option key
     * in updateSelectedOptions to show the new value.
     */
    private final ArrayList<OptionView> optionViews = new ArrayList<>();
    // Track selection of options by key
    private final HashMap<String, JSONObject> selectedOptions = new HashMap<>();
    /**
     * Bound to the main looper so the delayed product refresh runs on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Last Runnable posted by scheduleRefresh, kept so cancelScheduledRefresh can remove it; only
     * the most recent post is held here.
     */
    private Runnable pendingRefresh;
    /**
     * Set once the first scroll animation has started, so onStart does not scroll again when the
     * screen comes back.
     */
    private boolean scrollAnimationDone = false;

    final MerchantLogoCache.LogoLoadedCallback logoCallback = () -> noOp();
    // Launchers for the started activities
    private final ActivityResultLauncher<Intent> selectPaymentLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onAccountSelected);
    /**
     * The processing screen's result goes to handlePurchaseResult, the same handler the
     * purchase-completed broadcast uses.
     */
    private final ActivityResultLauncher<Intent> processPaymentLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onProcessPaymentResult);
    /**
     * Result of AcceptPurchaseActivity; only RESULT_OK continues into startPayment.
     */
    private final ActivityResultLauncher<Intent> acceptPurchaseLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onAcceptPurchaseResult);

    // Listens for the purchase completed event
    private BroadcastReceiver purchaseCompletedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter already limits the action, but it is checked again, with a null check,
            // before the broadcast is treated as a payment result.
            if (intent.getAction() != null
                    && intent.getAction().equals("WebShopFragment.ACTION_ON_PURCHASE_COMPLETED")) {
                handlePurchaseResult(intent);
            }
        }
    };

    /**
     * Used as the dismiss listener of the no-connection dialog, so closing that dialog also closes
     * this screen.
     */
    private void finishOnDismiss(DialogInterface dialog) {
        finish();
    }

    /**
     * Click handler set on every OptionView; opens the value chooser for that view's option with
     * its current value preselected.
     */
    private void onOptionClick(View v) {
        OptionView ov = (OptionView) v;
        showOptionDialog(ov.option, ov.selectedValue);
    }

    private static void noOp() {
    }

    /**
     * Handles the return from the account chooser. A successful pick turns auto-selection off and
     * re-reads messageText from this activity's own launch extras; if that extra was absent,
     * messageText becomes null and the next openSelectPaymentActivity rebuilds the PIN message
     * with the new account's price.
     */
    private void onAccountSelected(ActivityResult result) {
        if (result.getData() != null && result.getResultCode() == RESULT_OK) {
            Bundle b = result.getData().getExtras();
            if (b != null) {
                // The chosen account comes back under the same "SELECTED_ACCOUNT" key used to send
                // the current one.
                PaymentAccount acc = (PaymentAccount) b.getSerializable("SELECTED_ACCOUNT");
                autoSelectAccount = false;
                messageText = getIntent().getStringExtra("MessageText");
                selectedAccount = acc;
            }
        } else if (selectedAccount == null) {
            selectDefaultAccount();
        }

        // Runs in every case, so the payment row shows whatever account is now held, including
        // none.
        refreshPaymentUi();
    }

    private void onProcessPaymentResult(ActivityResult result) {
        // data is null when the processing screen sets no result intent; handlePurchaseResult then
        // treats it as no result.
        Intent data = result.getData();
        handlePurchaseResult(data);
    }

    private void onAcceptPurchaseResult(ActivityResult result) {
        // Cleared before the result is checked, so a cancelled acceptance lets the user press buy
        // again.
        purchaseInProgress = false;
        if (result.getResultCode() == RESULT_OK) {
            startPayment();
        }
    }

    /**
     * Opens help on the "purchase" topic; FLAG_ACTIVITY_SINGLE_TOP reuses the help screen when it
     * is already on top.
     */
    private void openHelp(View v) {
        Intent i = new Intent(this, HelpActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.putExtra("HELP_TOPIC", "purchase");
        startActivity(i);
    }

    private void onPaymentMethodClick(View v) {
        openSelectPaymentActivity();
    }

    /**
     * Animates scrollY to the scroll view's bottom coordinate over one second; the flag is set as
     * the animation starts, not when it ends.
     */
    private void animateScrollToBottom() {
        int y = scrollView.getBottom();

        ObjectAnimator animator = ObjectAnimator.ofInt(scrollView, "scrollY", y);
        animator.setDuration(1000);
        animator.start();
        scrollAnimationDone = true;
    }

    /**
     * Selection callback from OptionDialogFragment; overwrites any earlier value for the option's
     * key, then re-resolves the variant and refreshes the screen.
     */
    private void putSelectedOption(JSONObject option, JSONObject value) {
        String key = option.optString("key");
        selectedOptions.put(key, value);
        // Update all option views
        updateSelectedOptions();
    }

    /**
     * Callback of fetchProducts. On acceptance it replaces purchaseObject, reruns the onCreate
     * sequence and schedules the next refresh, so refreshes form a loop paced by each price's
     * validity. selectedOptions is not cleared, so buildOptionViews and updateSelectedOptions
     * reapply the user's earlier choices to the new data. On rejection only the error is shown and
     * no further refresh is scheduled.
     */
    private boolean onPurchaseObjectLoaded(PurchaseObject purchases, ApiResponse response) {

        if (response.isAccepted()) {
            purchaseObject = purchases;
            // Recorded before scheduleRefresh, so its expired-validity branch measures from this
            // load.
            lastRefreshTime = TimeProvider.getInstance().getCurrentTime();

            selectDefaultAccount();
            refreshPaymentUi();
            updateProductUi();
            buildOptionViews();
            updateSelectedOptions();
            scheduleRefresh();
            dismissProgressDialog();
        } else {
            dismissProgressDialog();
            ErrorHelper.handleError(getSupportFragmentManager(), this, response);
        }

        // Returns true for both outcomes.
        return true;
    }

    /**
     * Shows the progress dialog and asks the session store for the given product ids; the answer
     * arrives in onPurchaseObjectLoaded, which dismisses the dialog.
     */
    private void refreshProducts(ArrayList products) {
        showProgressDialog();
        WalletSdk.getInstance().getSessionStore().fetchProducts(products, this::onPurchaseObjectLoaded);
    }

    /**
     * Show option selection dialog.
     *
     * @param option Option we are selecting value to.
     */
    private void showOptionDialog(JSONObject option, JSONObject selectedValue) {

        // The dialog gets the variants still compatible with the other selected options, from
        // getAvailableOptions, and reports the chosen value to putSelectedOption.
        OptionDialogFragment dlg = new OptionDialogFragment();
        dlg.setOptions(option, selectedValue, getAvailableOptions(option.optString("key")));
        dlg.setSelectionListener(this::putSelectedOption);
        dlg.show(getSupportFragmentManager(), "options");
    }

    /**
     * Posts one delayed refetch of the current product. The delay is the time left until
     * purchaseObject's validity end, in milliseconds as postDelayed takes them. When that time has
     * passed, the last load time decides: a load 45 s ago gives 2 s, a load 10 s ago gives 30 s,
     * and no recorded load gives 2 s. A reply that is already expired on arrival is therefore
     * refetched after 30 s, not immediately.
     */
    private synchronized void scheduleRefresh() {
        if (purchaseObject != null) {
            // Refresh when the price validity ends
            long timeout = purchaseObject.getValidUntil();
            long timeNow = TimeProvider.getInstance().getCurrentTime();
            long delta = timeout - timeNow;
            // If delta is not positive, we may have been asleep
            if (delta <= 0) {
                // Check if last refresh time is something meaningful
                if (lastRefreshTime > 0) {
                    long sinceLastRefresh = timeNow - lastRefreshTime;
                    // If we are still at the same point, but some time has elapsed
                    if (sinceLastRefresh > 30000) {
                        delta = 2000;
                    } else {
                        delta = 30000;
                    }
                } else {
                    delta = 2000;
                }
            }
            StringBuilder sb = new StringBuilder();
            sb.append("Product refresh in ");
            sb.append(delta);
            Product2 product = purchaseObject.getProduct();

            // The refresh id is the first listed product's id, replaced by getProduct()'s id when
            // that product exists; with neither, a single empty id is requested.
            ArrayList<Product2> products = purchaseObject.getProducts();
            String id = "";
            if (purchaseObject != null && products != null && products.size() > 0) {
                id = products.get(0).getId();
            }
            if (product != null && purchaseObject != null && purchaseObject.getProduct() != null) {
                id = purchaseObject.getProduct().getId();
            }
            ArrayList<String> ids = new ArrayList<>();
            ids.add(id);
            // The id list is captured now, so the refresh asks for the product as it stands when
            // the refresh is scheduled.
            pendingRefresh = () -> refreshProducts(ids);
            mainHandler.postDelayed(pendingRefresh, delta);
        }
    }

    private void noOpPlaceholder() {
    }

    // Display the buy failed dialog
    private void showBuyFailedDialog(String errorMessage) {
        // The title comes from resources; the body is the message the payment step put in its
        // result, which is null when that extra is absent.
        String title = getString(R.string.details_dlg_buy_failed_message);
        MessageDialog.showStrings(getSupportFragmentManager(), title, errorMessage);
    }

    // Turn on the text so the user can notice it
    private void showText(TextView view, String text) {
        // Null views are skipped, so optional layout elements can be passed without checks.
        if (view != null) {
            view.setText(text);
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts the processing payment activity, or opens the payment
     * method selection when no account has been selected
     */
    private synchronized void startPayment() {
        // Runs after AcceptPurchaseActivity returns RESULT_OK. paymentStarted lets it launch
        // payment once until handlePurchaseResult clears the flag; with no account it opens the
        // account chooser instead of paying.
        StringBuilder sb = new StringBuilder();
        sb.append("startPayment ");
        sb.append(paymentStarted);
        if (!paymentStarted) {
            if (selectedAccount == null) {
                openSelectPaymentActivity();
            } else {
                // Disable the purchase button
                purchaseButton.setEnabled(false);
                paymentStarted = true;

                // open processing payment activity
                Intent intent = new Intent();
                intent.setClass(this, ProcessingPaymentActivity.class);
                intent.putExtra("SELECTED_ACCOUNT", selectedAccount);
                intent.putExtra("SELECTED_PRODUCTS", selectedProduct);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                processPaymentLauncher.launch(intent);
            }
        }
    }

    // Cleanup the old refresh
    private void cancelScheduledRefresh() {
        // Removes only the Runnable last stored by scheduleRefresh, then forgets it; called before
        // a purchase starts and when leaving with back.
        if (pendingRefresh != null) {
            mainHandler.removeCallbacks(pendingRefresh);
            pendingRefresh = null;
        }
    }


    // Update product details
    private void updateProductUi() {
        // Applies productJson and selectedProduct to the screen: buyable state, merchant logo key,
        // price table, name and description, then reruns the account choice and the payment row.
        // It reads both fields, so selectedProduct must be the product that productJson came from.
        if (productJson == null) {
            return;
        }
        // A missing "buyable" key counts as not buyable and disables purchase.
        buyable = productJson.optBoolean("buyable", false);
        if (!buyable) {
            purchaseButton.setEnabled(false);
            String reason = productJson.optString("buyable_reason", "");
            // Without a reason code the button is disabled with no message shown.
            if (!reason.isEmpty()) {
                String message = PaymentDisplayHelper.getInstance().getErrorMessage(reason, this);
                showText(notBuyableMessage, message);
            }
        } else {
            hideText(notBuyableMessage);
            purchaseButton.setEnabled(true);
        }
        JSONObject json = selectedProduct.getJson();
        StringBuilder sb = new StringBuilder();
        sb.append("mSelectedProduct; ");
        sb.append(json.toString());
        String merchant_id = JsonHelper.getMerchantId(json);
        String merchant_logo = JsonHelper.getMerchantLogo(json);
        merchantInfo = MerchantLogoCache.getCacheKey(merchant_id, merchant_logo);

        // prices is refreshed here, after updateSelectedOptions has already run
        // selectDefaultAccount and refreshPaymentUi with the previous product's amounts; the two
        // calls at the end of this method redo both with the new amounts.
        prices = selectedProduct.getExtraAmounts();
        sb = new StringBuilder();
        sb.append("mProductDesc: ");
        sb.append(productJson.toString());

        loadMerchantLogo(merchantLogoDownloader, logoCallback);

        // Format long name and description
        if (productJson != null) {
            PaymentDisplayHelper.setHtmlText(productJson.optString("name", ""), shopDetailName);
            String desc = JsonHelper.getDescription(productJson);
            if (desc.length() > 0) {
                productDesc.setVisibility(View.VISIBLE);
                // Newlines become <br/> because the text is rendered as HTML, where plain newlines
                // do not break lines.
                PaymentDisplayHelper.setHtmlText(desc.replace("\n", "<br/>"), productDesc);
            } else {
                hideText(productDesc);
            }
            // We should auto select default account
            selectDefaultAccount();
            refreshPaymentUi();
        }
    }

    /**
     * Rebuilds the extra display rows from the product's "payment_display" array. Each element's
     * "type" picks a layout: "line", "image" or "text"; other types and non-object entries add
     * nothing. Image and text rows are bound to the element and the logo cache, text rows also to
     * selectedProduct, and each added row then shows or hides itself according to its own
     * shouldShow result.
     */
    private void renderPaymentDisplay(JSONObject product) {
        // Cleared first, so repeated price updates do not stack rows.
        display_extras_layout.removeAllViews();
        JSONArray paymentDisplay = product.optJSONArray("payment_display");

        if (paymentDisplay != null) {
            // Create display items
            View sub = null;
            DisplayItem item;
            LayoutInflater mInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            display_extras_layout.setVisibility(View.VISIBLE);
            for (int i = 0; i < paymentDisplay.length(); i++) {
                item = null;
                JSONObject c = paymentDisplay.optJSONObject(i);
                if (c != null && mInflater != null) {
                    String type = c.optString("type", "");
                    switch (type) {
                        case "line":
                            sub = mInflater.inflate(R.layout.display_line, display_extras_layout, false);
                            item = (DisplayLineLayout) sub;
                            break;
                        case "image":
                            sub = mInflater.inflate(R.layout.display_image, display_extras_layout, false);
                            DisplayImageLayout image = (DisplayImageLayout) sub;
                            item = image;
                            image.bindContent(c, merchantLogoDownloader, null);
                            break;
                        case "text":
                            sub = mInflater.inflate(R.layout.display_text, display_extras_layout, false);
                            DisplayTextLayout ti = (DisplayTextLayout) sub;
                            item = ti;
                            ti.bind(c, selectedProduct, merchantLogoDownloader, null);
                            break;
                    }
                    if (item != null) {
                        // Layout params are set explicitly because the rows were inflated without
                        // being attached to the parent.
                        sub.setLayoutParams(new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT));
                        display_extras_layout.addView(sub);
                        if (item.shouldShow()) item.show(); else item.hide();
                    }
                }
            }
        } else {
            // No payment display content
            display_extras_layout.setVisibility(View.GONE);
        }
    }

    // Update pricing information in all different views
    private void updatePriceViews() {
        // Resets price, VAT, validity and duration texts, then shows what productJson supports.
        // The price is the product's local amount for the selected account's type, so switching
        // accounts can change the shown price; with no account the price stays hidden and the
        // payment title shows the choose-a-method prompt instead.
        hideText(shopDetailPrice);
        hideText(shopDetailVat);
        hideText(validFromText);
        hideText(durationText);

        hideText(shopDetailPrice);
        hideText(shopDetailVat);
        if (productJson != null) {
            String price = JsonHelper.getAmount(productJson);
            String currency = JsonHelper.getCurrency(productJson);
            String vat = JsonHelper.getVatPercent(productJson);
            // An empty amount means no price is known: all detail layouts and display rows are
            // hidden instead.
            if (price.length() > 0) {
                // Get price from selected account
                if (selectedAccount != null) {
                    String typeName = selectedAccount.getType();
                    price = FormatUtils.formatPriceWithCurrency(JsonHelper.getLocalAmount(productJson, typeName), currency);
                    StringBuilder sb = new StringBuilder();
                    sb.append("new price: ");
                    sb.append(price);
                    showText(shopDetailPrice, price);

                    // VAT is shown only when the product has a VAT percent and the
                    // HIDE_VAT_ELEMENTS flag is off; the percent replaces "{vat}" in the resource
                    // text.
                    if (vat.length() > 0 && !FeatureFlags.getInstance().isEnabled("HIDE_VAT_ELEMENTS")) {
                        String vatText = getString(R.string.vat_string).replace("{vat}", vat);

                        showText(shopDetailVat, vatText);
                    } else {
                        hideText(shopDetailVat);
                    }
                } else {
                    // Do not show the price if no account has been selected
                    String payAccTitle = getString(R.string.pay_type_choice_title);
                    showText(paymentMethodTitle, payAccTitle);
                    hideText(shopDetailPrice);
                    hideText(shopDetailVat);
                }

                // Update validity field
                if (!JsonHelper.hasCombo(productJson)) {
                    long validity = JsonHelper.getEffectiveValiditySeconds(productJson);
                    if (validity > 0) {
                        String validText = FormatUtils.formatDuration(this, validity);
                        showText(validFromText, validText);
                        validityLayout.setVisibility(View.VISIBLE);
                    }
                }
                // The extra display rows are rebuilt on every price update, with or without an
                // account.
                renderPaymentDisplay(productJson);
            } else {
                // Hide the display extras completely
                display_extras_layout.removeAllViews();
                hideText(shopDetailPrice);
                hideText(shopDetailVat);
                validityLayout.setVisibility(View.GONE);
                usesLayout.setVisibility(View.GONE);
                durationLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Resolves selectedOptions to one sub-product. Starting from the variant list in
     * getProduct()'s JSON, each selected key keeps only the variants whose field under that key
     * equals the selected "value". For example, variants a{zone:AB, age:adult}, b{zone:AB,
     * age:child} and c{zone:ABC, age:adult}, with zone=AB and age=adult selected, narrow to a
     * alone. Each step is an intersection, so the HashMap's iteration order does not change the
     * result.
     */
    private void updateSelectedOptions() {
        // Find the relative sub-product when selecting option
        // The idea is that we filter list of product variants by the selected option values
        JSONArray filteredVariants = null;

        // Without a product, variant options or a variant list there is nothing to resolve, and
        // selectedProduct is left as it was.
        Product2 purchaseProduct = purchaseObject.getProduct();
        if (purchaseProduct == null) {
            return;
        }
        JSONObject productJson = purchaseProduct.getJson();
        JSONArray options = JsonHelper.getVariantOptions(productJson);
        JSONArray variants = JsonHelper.getVariantProducts(productJson);
        if (options == null) {
            return;
        }
        if (variants == null) {
            return;
        }

        Product2 sub_product = null;
        for (String key : selectedOptions.keySet()) {
            JSONObject o = selectedOptions.get(key);
            if (o != null) {
                String selectedValue = o.optString("value");
                // Find the option view referring to the key and update it
                for (OptionView v : optionViews) {
                    String vKey = v.option.optString("key");
                    if (key.equals(vKey)) {
                        v.selectedValue = o;
                        v.refresh();
                        break;
                    }
                }

                if (filteredVariants == null) {
                    filteredVariants = filterOptionsByValue(key, selectedValue, variants);
                } else {
                    // We filter this down
                    filteredVariants = filterOptionsByValue(key, selectedValue, filteredVariants);
                }
            }
        }

        /**
         * This checks if filteredVariants has exactly 1 element
         * this is used to ensure that we have a unique selected option
         */
        if (filteredVariants != null && filteredVariants.length() == 1) {
            JSONObject selected = filteredVariants.optJSONObject(0);
            String id = selected.optString("id");
            ArrayList<Product2> sub_products = purchaseObject.getProducts();
            // The variant's "id" is matched against the product list to get the Product2 that will
            // be bought.
            for (Product2 p : sub_products) {
                if (p.getId().equals(id)) {
                    sub_product = p;
                    break;
                }
            }
            // No sub-product matches the selection
            if (sub_product == null) {
                // If no listed product has that id, nothing changes and the previous selected
                // product and JSON stay in place.
                return;
            }
            // Set this as the selected product
            purchaseObject.setSelectedProduct(sub_product);
            this.productJson = sub_product.getJson();
        } else {
            // Set this as the selected product
            purchaseObject.setSelectedProduct(null);
            // Make sure not to use stale data
            this.productJson = null;
        }
        // In the ambiguous case sub_product is still null here, so selectedProduct becomes null
        // and the calls below show the no-product state.
        selectedProduct = sub_product;
        // We need to update fields based on the new choice.
        selectDefaultAccount();
        refreshPaymentUi();
        // Update the payment values
        updateProductUi();
    }

    /* Exclude iq bonus by default */
    private void selectDefaultAccount() {
        // First we only auto-select anything if set by the flags
        int doBalanceChecks = 1;
        // Chooses the account in three steps, each needing selectedProduct and an amount for the
        // account's type. First, with auto-selection on, the wallet's consumer for the product's
        // kind is taken if it reports enough balance and is not primary. Next, an existing account
        // is kept if it can pay, is not primary and is not IQ_BONUS, and is dropped if any of
        // these fails. Otherwise the first wallet account passing the same tests is taken.
        if (autoSelectAccount && selectedProduct != null) {
            PaymentAccount acceptedAccount = WalletSdk.getInstance().getConsumerSession().getConsumer(selectedProduct.getKind());
            if (acceptedAccount != null) {
                // Check the balance health
                Number point = prices.get(acceptedAccount.getType());
                // Only a non-null amount for the type can be checked; without one, the later steps
                // decide.
                if (point != null && acceptedAccount.hasEnoughBalance(point.doubleValue())) {
                    if (!acceptedAccount.isPrimary()) {
                        selectedAccount = acceptedAccount;
                        return;
                    }
                }
            }
        }
        // If we are not doing default selection, check if previous is enough
        if (selectedAccount != null && selectedProduct != null) {
            // An account whose type has no amount is neither kept nor dropped here; the loop below
            // may replace it, and if nothing does, refreshPaymentUi clears it.
            if (prices.containsKey(selectedAccount.getType())) {
                // get the amounts for the payment type
                Number point = prices.get(selectedAccount.getType());
                if (point != null) {
                    double price = point.doubleValue();
                    if (selectedAccount.hasEnoughBalance(price) && !selectedAccount.isPrimary() && !"IQ_BONUS".equals(selectedAccount.getType())) {
                        // A valid existing account ends the search, so a manual choice survives
                        // price refreshes.
                        doBalanceChecks = 0;
                    } else {
                        // Select a new account, remove this one
                        selectedAccount = null;
                    }
                }
            }
        }
        // If the user has not selected an account, and we have selected product
        if (doBalanceChecks != 0) {
            if (selectedProduct != null) {
                ArrayList<PaymentAccount> accounts = WalletSdk.getInstance().getConsumerSession().getConsumers();
                if (accounts != null) {
                    // Take the first account that can pay for the product
                    for (PaymentAccount a : accounts) {
                        if (prices.containsKey(a.getType()) && !"IQ_BONUS".equals(a.getType())) {
                            Number point = prices.get(a.getType());
                            if (point != null) {
                                double price = point.doubleValue();
                                if (a.hasEnoughBalance(price)) {
                                    if (!a.isPrimary()) {
                                        this.selectedAccount = a;
                                        return;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns false when the wallet reports being offline, after showing a dialog that closes the
     * activity when it is dismissed.
     */
    private boolean checkConnection() {
        if (!WalletSdk.getInstance().isOnline()) {
            // If no connection, show dialog to user
            MessageDialog.showMessage(
                    getSupportFragmentManager(),
                    R.string.dlg_bad_connection_title,
                    R.string.dlg_bad_connection_message).setOnDismissListener(this::finishOnDismiss);
            return false;
        } else {
            return true;
        }
    }

    // Hide the text from the field
    private void hideText(TextView view) {
        // The text is cleared as well as hidden, so an old value does not reappear if only the
        // visibility is changed later.
        if (view != null) {
            view.setText("");
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Lazily takes the shared logo cache; if getting it throws, the exception is dropped and the
     * field stays null, and the display rows then receive null.
     */
    private MerchantLogoCache getMerchantLogoDownloader(Context context) {
        if (merchantLogoDownloader == null) {
            Log.w("PurchaseActivity", "MerchantLogoDownloader is not created, creating...");
            try {
                merchantLogoDownloader = MerchantLogoCache.getInstance(context);
            } catch (Exception e) {
            }
        }
        return merchantLogoDownloader;
    }

    /**
     * Builds the message shown with the PIN prompt: the purchase reason string with "[price]"
     * replaced by the product's local amount and currency for the paying account type. That type
     * comes from the selected account, else the wallet's consumer account, else an empty type.
     * Without a product or its JSON it returns an empty string.
     */
    private String buildPinReason() {
        String messageText = "";
        if (selectedProduct != null) {
            JSONObject productJson = selectedProduct.getJson();
            if (productJson != null) {
                messageText = getString(R.string.pin_reason_purchase);
                PaymentAccount payingAccount = selectedAccount;
                if (payingAccount == null) {
                    payingAccount = WalletSdk.getInstance().getConsumerAccount();
                }
                String typeName = "";
                if (payingAccount != null) {
                    typeName = payingAccount.getType();
                }
                String amountText = JsonHelper.getLocalAmount(productJson, typeName);
                String currency = JsonHelper.getCurrency(productJson);

                String formattedAmount = FormatUtils.formatPriceWithCurrency(amountText, currency);
                messageText = messageText.replace("[price]", formattedAmount);
            }
        }
        return messageText;
    }

    /**
     * Sets the initial account from the launch extras. A given IQ_BONUS account is kept but leaves
     * auto-selection on, so selectDefaultAccount can still replace it; any other given account
     * turns auto-selection off.
     */
    private void loadAccountFromExtras() {
        try {
            // Try to read if an account is given
            Bundle args = getIntent().getExtras();
            if (args != null) {
                PaymentAccount a = (PaymentAccount) args.getSerializable("SELECTED_ACCOUNT");
                selectedAccount = a;
                // We ignore the own type of payment for the default account
                // Because it needs special handling
                if (selectedAccount != null) {
                    if (selectedAccount.getType().equals("IQ_BONUS")) {
                        // ignore
                    } else {
                        autoSelectAccount = false;
                    }
                } else {
                    // With no account given, a placeholder is built when the merchant allows one
                    // type, or two types one of which is IQ_BONUS, and no virtual consumer is in
                    // use. Its type skips IQ_BONUS, so ["IQ_BONUS", "TYPE_A"] and ["TYPE_A",
                    // "IQ_BONUS"] both give TYPE_A.
                    List<String> merchantTypes = WalletSdk.getInstance().getMerchant().getAllowedTypesList();

                    // If merchant types contains exactly 1 type and this type or iq_bonus, then we can just add it. Otherwise, no.
                    if (merchantTypes.size() == 1 || (merchantTypes.size() == 2 && merchantTypes.contains("IQ_BONUS"))) {
                        if (!VirtualConsumerManager.getInstance().isVirtualConsumerInUse()) {
                            // Create an "ADD" account object of the merchant's type
                            PaymentAccount ad = new PaymentAccount();
                            String type = merchantTypes.get(0);
                            if (merchantTypes.size() == 2 && "IQ_BONUS".equals(type)) {
                                type = merchantTypes.get(1);
                            }
                            ad.setType(type);
                            ad.setNumber("ADD");
                            selectedAccount = ad;
                            autoSelectAccount = false;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure here, including a failed cast of the extra, falls back to the wallet's
            // consumer account.
            Log.e("PurchaseActivity", "exception when loading extras", e);
            selectedAccount = WalletSdk.getInstance().getConsumerAccount();
        }
    }

    /**
     * Recreates one OptionView per variant option of getProduct(). Preselection comes from
     * purchaseObject's variant id: the variant with that id supplies, for each option key, the
     * value entry whose "value" equals the variant's field. These defaults are used only if every
     * option found its value; otherwise createOptionView falls back to each option's first value.
     * Values already in selectedOptions take precedence over both.
     */
    public void buildOptionViews() {
        Product2 product = purchaseObject.getProduct();
        if (product == null) {
            return;
        }
        JSONObject productJson = product.getJson();
        JSONArray options = JsonHelper.getVariantOptions(productJson);
        JSONArray products = JsonHelper.getVariantProducts(productJson);
        // Views and the list are cleared before the early returns, so a product without variants
        // leaves no old selectors on screen.
        variantOptionsLayout.removeAllViews();
        optionViews.clear();
        if (options == null) {
            return;
        }
        if (products == null) {
            return;
        }
        // Default selected option map
        JSONObject variant = null;
        String variantId = purchaseObject.getVariantId();
        if (variantId != null && !variantId.isEmpty()) {
            // There is no break, so with duplicate ids the last matching variant is used.
            for (int i = 0; i < products.length(); i++) {
                JSONObject c = products.optJSONObject(i);
                if (c != null && variantId.equals(c.optString("id"))) {
                    variant = c;
                }
            }
        }
        boolean allFound = true;
        HashMap<String, JSONObject> defaultSelectedOptions = new HashMap<>();
        if (variant != null) {
            // check all the variants and match the products
            for (int j = 0; j < options.length(); j++) {
                JSONObject a = options.optJSONObject(j);
                if (a != null) {
                    boolean found = false;
                    String key = a.optString("key");
                    JSONArray vs = a.optJSONArray("values");
                    if (vs != null) {
                        // For example, option {key:"zone", values:[{value:"AB"}, {value:"ABC"}]}
                        // and variant {id:"v2", zone:"ABC"} map zone to the {value:"ABC"} entry.
                        String vvalue = variant.optString(key);
                        if (!vvalue.isEmpty()) {
                            for (int k = 0; k < vs.length(); k++) {
                                JSONObject b = vs.optJSONObject(k);
                                String value = b.optString("value");
                                if (!value.isEmpty() && value.equals(vvalue)) {
                                    found = true;
                                    defaultSelectedOptions.put(key, b);
                                    break;
                                }
                            }
                        }
                    }
                    if (!found) {
                        allFound = false;
                        break;
                    }
                }
            }
        }
        // A partial match is discarded entirely, and createOptionView then uses first values for
        // every option not already selected.
        if (!allFound) {
            defaultSelectedOptions.clear();
        }
        // Create a selector for each option
        for (int j = 0; j < options.length(); j++) {
            JSONObject option = options.optJSONObject(j);
            if (option != null) {
                OptionView v = createOptionView(option, defaultSelectedOptions);
                variantOptionsLayout.addView(v);
                optionViews.add(v);
            }
        }
    }

    public void loadMerchantLogo(MerchantLogoCache downloader, MerchantLogoCache.LogoLoadedCallback callback) {
        if (!merchantInfo.isEmpty()) {
            noOpPlaceholder();
        }
    }

    /**
     * A failure to show the dialog is logged and leaves progressDialog null, so a later call tries
     * again.
     */
    public void showProgressDialog() {
        if (progressDialog == null) {
            try {
                progressDialog = ProgressDialog.showProgress(getSupportFragmentManager());
            } catch (Exception e) {
                Log.e("PurchaseActivity", "Exception with progressDialog", e);
            }
        }
    }

    /**
     * Opens the account chooser with the current account, product, purchase object and PIN
     * message; its result arrives in onAccountSelected. Nothing opens while no single product is
     * selected, though the message is built before that check.
     */
    void openSelectPaymentActivity() {
        if (messageText == null) {
            messageText = buildPinReason();
        }
        if (selectedProduct == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setClass(this, SelectPaymentPrePurchaseActivity.class);
        intent.putExtra("ReturnToCaller", true);
        intent.putExtra("MessageText", messageText);
        intent.putExtra("SELECTED_ACCOUNT", selectedAccount);
        intent.putExtra("SELECTED_PRODUCTS", selectedProduct);
        intent.putExtra("PURCHASEOBJECT", purchaseObject);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        selectPaymentLauncher.launch(intent);
    }

    /**
     * Syncs the payment row, purchase button and prices with selectedAccount, selectedProduct and
     * buyable. It can clear selectedAccount itself, so an account just chosen is dropped when the
     * product has no amount for its type.
     */
    public void refreshPaymentUi() {

        loadMerchantLogo(merchantLogoDownloader, logoCallback);

        if (selectedAccount != null && selectedProduct != null) {
            String nameText = FormatUtils.getAccountText(this, selectedAccount);
            showText(paymentMethodTitle, nameText);

            // If we have an account, let's check the payable state
            Number point = prices.get(selectedAccount.getType());
            // For example, prices {TYPE_A: 3.0} with a TYPE_B account drops the account, and the
            // else branch below then shows the empty wallet state.
            if (point == null) {
                // This account does not contain the payment type for this product
                // It is unpayable
                selectedAccount = null;
            }
        }
        if (selectedAccount != null && selectedProduct != null && buyable) {
            Drawable icon = null;
            // A type with no logo resource gives id 0 and a null drawable, which clears the icon.
            int iconId = PaymentDisplayHelper.getInstance().getPaymentLogo(selectedAccount.getType());
            if (iconId != 0) {
                icon = ContextCompat.getDrawable(this, iconId);
            }
            paymentMethodIcon.setImageDrawable(icon);
            paymentMethodIcon.clearColorFilter();
            showText(paymentMethodTitle, FormatUtils.localizeText(this, selectedAccount.getType()));
            String detail = FormatUtils.getAccountDetail(this, selectedAccount);
            if (detail.isEmpty()) {
                hideText(paymentMethodDescription);
            } else {
                showText(paymentMethodDescription, detail);
            }
            // paymentReady is set to true in this branch alone, and onPurchaseClick requires it.
            paymentReady = true;
            purchaseButton.setEnabled(true);

            updatePriceViews();
        } else {
            // The generic wallet icon is tinted, while the branch above clears any tint from the
            // account logo.
            Drawable w = ContextCompat.getDrawable(this, R.drawable.ic_wallet);
            paymentMethodIcon.setImageDrawable(w);
            paymentMethodIcon.setColorFilter(ContextCompat.getColor(this, R.color.app_icons_tint_color));
            // The title is hidden before updatePriceViews, which puts the choose-a-method prompt
            // in it when no account is set.
            hideText(paymentMethodTitle);
            hideText(paymentMethodDescription);
            purchaseButton.setEnabled(false);
            paymentReady = false;

            updatePriceViews();

            // Here the button follows buyable alone, so with an account but no product it may be
            // enabled; paymentReady stays false and onPurchaseClick still stops.
            if (!buyable) {
                purchaseButton.setEnabled(false);
                String reason = productJson.optString("buyable_reason", "");
                if (!reason.isEmpty()) {
                    String message = PaymentDisplayHelper.getInstance().getErrorMessage(reason, this);
                    showText(notBuyableMessage, message);
                }
            } else {
                notBuyableMessage.setVisibility(View.GONE);
                purchaseButton.setEnabled(true);
            }
        }
        // Without an account the button ends up disabled, whatever the branches above set.
        if (selectedAccount == null) {
            purchaseButton.setEnabled(false);
        }
    }

    /**
     * Without a dialog nothing is dismissed, and the reference is cleared in either case.
     */
    public void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    /**
     * Use to filter out options from product view options.
     */
    public JSONArray filterOptionsByValue(String key, String value, JSONArray options) {
        // Returns a new array holding the objects whose string field under key equals value; a
        // missing field reads as "" and non-object entries are dropped. For example, key "zone"
        // and value "AB" over [{zone:"AB"}, {zone:"ABC"}, {}] give [{zone:"AB"}]. The input array
        // is not changed.
        JSONArray retval = new JSONArray();
        for (int i = 0; i < options.length(); i++) {
            JSONObject o = options.optJSONObject(i);
            if (o != null) {
                if (o.optString(key, "").equals(value)) {
                    retval.put(o);
                }
            }
        }
        return retval;
    }

    /**
     * Get the next available options for given key.
     * Will take selected options into account.
     *
     * @param key Option key we are filtering for.
     * @return A JSONArray containing all options.
     */
    public JSONArray getAvailableOptions(String key) {
        // Returns variant product objects, not option values: the variants compatible with every
        // selected option other than key. For example, with zone=AB and age=adult selected, asking
        // for age ignores age and filters by zone AB, giving variants a and b from the earlier
        // example, so the dialog can offer adult and child.
        Product2 product = purchaseObject.getProduct();
        if (product == null) {
            return new JSONArray();
        }
        JSONObject productJson = product.getJson();
        JSONArray products = JsonHelper.getVariantProducts(productJson);
        JSONArray options = JsonHelper.getVariantOptions(productJson);
        JSONArray selectedSubProducts = null;
        // With a single option there is nothing else to filter by, and every variant is returned.
        if (options.length() > 1) {
            // A copy is filtered, so the key can be removed without touching selectedOptions.
            HashMap<String, JSONObject> allByThis = new HashMap<>(selectedOptions);
            // Leave out the key we are choosing for
            allByThis.remove(key);
            // Filter with all others
            for (String oKey : allByThis.keySet()) {
                JSONObject o = allByThis.get(oKey);
                if (o != null) {
                    String selectedValue = o.optString("value");
                    if (selectedSubProducts == null) {
                        selectedSubProducts = filterOptionsByValue(oKey, selectedValue, products);
                    } else {
                        // We filter this down
                        selectedSubProducts = filterOptionsByValue(oKey, selectedValue, selectedSubProducts);
                    }
                }
            }
            products = selectedSubProducts;
        }
        return products;
    }

    /**
     * Create option view.
     *
     * @param option          Object containing all option key-value combinations.
     * @param defaultSelected HashMap with default options, ie, when we have prefilled option values from cache or intents.
     * @return The option view, or null if it could not be inflated.
     */
    OptionView createOptionView(JSONObject option, HashMap<String, JSONObject> defaultSelected) {
        // Inflates an OptionView for one option and fixes its shown value: an existing entry in
        // selectedOptions, otherwise the variant default for this key, otherwise the option's
        // first value. A default picked here is also written to selectedOptions, so
        // updateSelectedOptions can resolve the variant right after buildOptionViews.
        OptionView view = null;
        LayoutInflater mInflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (mInflater != null) {
            view = (OptionView) mInflater.inflate(R.layout.view_variant_option, variantOptionsLayout, false);
        }
        if (view == null) {
            return null;
        }
        view.option = option;
        String key = option.optString("key");
        JSONObject selected = null;
        if (!selectedOptions.containsKey(key)) {
            // Create a default selected
            // Use the default mapped for this key when all keys matched the variant,
            // otherwise the first value
            JSONArray defaultList = option.optJSONArray("values");
            if (defaultList != null && defaultList.length() > 0) {
                selected = null;
                // When defaults exist, a key missing from them gets no selection at all rather
                // than the first value.
                if (defaultSelected.size() > 0) {
                    selected = defaultSelected.get(key);
                } else {
                    // Default to the first value
                    selected = defaultList.optJSONObject(0);
                }
                if (selected != null) {
                    view.selectedValue = selected;
                    // Set this default
                    selectedOptions.put(key, selected);
                }
            }
        } else {
            view.selectedValue = selectedOptions.get(key);
        }
        view.refresh();
        view.setOnClickListener(this::onOptionClick);
        return view;
    }

    /* handle payment result */
    public void handlePurchaseResult(Intent intent) {
        // Reads "PurchaseResultState" from the result extras, with -123 when the state, the extras
        // or the intent is missing. RESULT_OK passes the whole intent back to the caller and
        // finishes. A state of -666 reads PURCHASE_RESPONSE and PURCHASE_MESSAGE: result codes 5
        // and 30 go to the shared error handler, others show the buy-failed dialog with the
        // message, and without a response no dialog appears.
        int performingResultCode = -123;
        if (intent != null) {
            Bundle args = intent.getExtras();
            if (args != null) {
                performingResultCode = args.getInt("PurchaseResultState", -123);
            }
        }
        if (performingResultCode == RESULT_OK) {
            setResult(RESULT_OK, intent);
            finish();
        }
        if (performingResultCode == -666) {
            ApiResponse response = (ApiResponse) intent.getSerializableExtra("PURCHASE_RESPONSE");
            String errorMessage = intent.getStringExtra("PURCHASE_MESSAGE");
            if (response != null) {
                if (response.getResultCode() == 5
                        || response.getResultCode() == 30) {
                    ErrorHelper.handleError(getSupportFragmentManager(), this, response);
                } else {
                    showBuyFailedDialog(errorMessage);
                }
            }
        }
        // Reset for every outcome, including after finish(), so a failed or unknown result lets
        // startPayment run again.
        paymentStarted = false; // Enable re-payments

    }


    /**
     * Wraps the base context with LocaleHelper before the activity uses it, so resources and
     * getString calls here resolve through the wrapped context.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.wrap(newBase));
    }

    /**
     * Cancels the pending product refresh, so it does not fire for a closing screen, and reports
     * RESULT_CANCELED to the caller.
     */
    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        cancelScheduledRefresh();
        super.onBackPressed();
    }

    /**
     * Parsing of the extras sits in one try block: a failure keeps whatever was set before it, and
     * the screen is still built, with the product-dependent setup skipped when productJson or
     * purchaseObject is missing.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase);
        StatusBarHelper.setStatusBarColor(this, R.color.statusBarColor);
        try {
            lastRefreshTime = TimeProvider.getInstance().getCurrentTime();
            messageText = getIntent().getStringExtra("MessageText");
            loadAccountFromExtras();
            purchaseObject = (PurchaseObject) getIntent().getSerializableExtra("PURCHASEOBJECT");
            String productsText = getIntent().getStringExtra("PRODUCTS");
            // PURCHASEOBJECT takes precedence, and PRODUCTS is parsed only when it is absent. Text
            // starting with "[" is read as an array of products and anything else as one product
            // object, so "{...}" becomes a one-element list.
            if (purchaseObject == null && productsText != null) {
                // ShopDetailActivity passes the product, or the reply's "product" array, as JSON
                JSONArray productList = productsText.startsWith("[") ? new JSONArray(productsText)
                        : new JSONArray().put(new JSONObject(productsText));
                ArrayList<Product2> products = new ArrayList<>();
                for (int n = 0; n < productList.length(); n++) {
                    products.add(Product2.fromJson(productList.getJSONObject(n)));
                }
                purchaseObject = new PurchaseObject(products, selectedAccount, 0);
            }
            if (purchaseObject != null) {
                // selectedProduct comes from the purchase object's own selection and can be null,
                // which leaves productJson and prices unset.
                selectedProduct = purchaseObject.getSelectedProduct();
                if (purchaseObject.getProduct() != null) {
                    purchaseObject.getProduct().getJson();
                }
            }
            if (selectedProduct != null) {
                productJson = selectedProduct.getJson();
            }
        } catch (Exception e) {
            Log.e("PurchaseActivity", "Exception parsing params", e);
        }
        // Get references to UI components
        scrollView = findViewById(R.id.scrollView);
        purchaseButton = findViewById(R.id.purchaseButton);
        purchaseButton.setOnClickListener(this::onPurchaseClick);
        paymentMethodTitle = findViewById(R.id.paymentMethodTitle);
        leftIcon = findViewById(R.id.left_icon);
        shopDetailName = findViewById(R.id.shop_detail_name);
        LinearLayout toggleButton = findViewById(R.id.help_button);
        if (toggleButton != null) {
            toggleButton.setVisibility(View.VISIBLE);
            toggleButton.setOnClickListener(this::openHelp);
        }
        LinearLayout secondaryProductLayout = findViewById(R.id.secondaryProductLogo);
        if (FeatureFlags.getInstance().isEnabled("SHOW_PARTNER_LOGO")) {
            secondaryProductLayout.setVisibility(View.VISIBLE);
        } else {
            secondaryProductLayout.setVisibility(View.GONE);
        }
        leftIcon.setVisibility(View.GONE);
        shopDetailName.setGravity(Gravity.CENTER);
        // Set autosizing for the shopDetailName TextView
        TextViewCompat.setAutoSizeTextTypeWithDefaults(shopDetailName, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
        shopDetailPrice = findViewById(R.id.shop_detail_price);
        shopDetailVat = findViewById(R.id.shop_detail_vat);
        productDesc = findViewById(R.id.product_desc);
        // Valid from field
        validityLayout = findViewById(R.id.validityLayout);
        validFromIcon = findViewById(R.id.validFromIcon);
        validFromText = findViewById(R.id.validFromText);
        display_extras_layout = findViewById(R.id.display_extras_layout);
        // Uses field
        usesLayout = findViewById(R.id.usesLayout);
        TextView usesText = findViewById(R.id.usesText);
        // Duration field
        durationLayout = findViewById(R.id.durationLayout);
        durationText = findViewById(R.id.durationText);
        ImageView durationIcon = findViewById(R.id.durationIcon);
        // Not buyable message
        notBuyableMessage = findViewById(R.id.not_buyable_message);
        // Variant Options Layout
        variantOptionsLayout = findViewById(R.id.variantOptionsLayout);
        // product description
        productDesc.setLinksClickable(true);
        productDesc.setMovementMethod(LinkMovementMethod.getInstance());
        if (validFromIcon != null) {
            validFromIcon.setColorFilter(new PorterDuffColorFilter(
                    ContextCompat.getColor(this, R.color.app_icons_tint_color),
                    PorterDuff.Mode.SRC_IN));
        }
        if (usesIcon != null) {
            usesIcon.setColorFilter(new PorterDuffColorFilter(
                    ContextCompat.getColor(this, R.color.app_icons_tint_color),
                    PorterDuff.Mode.SRC_IN));
        }
        if (durationIcon != null) {
            durationIcon.setColorFilter(new PorterDuffColorFilter(
                    ContextCompat.getColor(this, R.color.app_icons_tint_color),
                    PorterDuff.Mode.SRC_IN));
        }
        validityLayout.setVisibility(View.GONE);
        usesLayout.setVisibility(View.GONE);
        durationLayout.setVisibility(View.GONE);

        // prices must be set before the setup calls below read it.
        if (selectedProduct != null) {
            prices = selectedProduct.getExtraAmounts();
        }

        View selectPaymentMethod = findViewById(R.id.accountLayout);
        paymentMethodIcon = findViewById(R.id.paymentMethodIcon);
        paymentMethodDescription = findViewById(R.id.paymentMethodDescription);

        // Built after loadAccountFromExtras, so the PIN message prices the product for the launch
        // account's type.
        if (messageText == null) {
            messageText = buildPinReason();
        }
        selectPaymentMethod.setOnClickListener(this::onPaymentMethodClick);

        // The result is kept in merchantLogoDownloader, which the display rows read.
        getMerchantLogoDownloader(this);

        // Same sequence as in onPurchaseObjectLoaded; buildOptionViews must come before
        // updateSelectedOptions so the default choices are in selectedOptions before the variant
        // is resolved.
        if (productJson != null && purchaseObject != null) {
            merchantInfo = MerchantLogoCache.getCacheKey(JsonHelper.getMerchantId(productJson), JsonHelper.getMerchantLogo(productJson));
            selectDefaultAccount();
            refreshPaymentUi();
            updateProductUi();
            buildOptionViews();
            updateSelectedOptions();
        }

        // register a listener for receiving PURCHASE COMPLETED event
        LocalBroadcastManager.getInstance(this).registerReceiver(purchaseCompletedReceiver,
                new IntentFilter("WebShopFragment.ACTION_ON_PURCHASE_COMPLETED"));
    }

    @Override
    public void onDestroy() {
        // Unregistered once and then nulled, pairing with the registration at the end of onCreate.
        if (purchaseCompletedReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(purchaseCompletedReceiver);
            purchaseCompletedReceiver = null;
        }
        Log.i("PurchaseActivity", "onDestroy");
        super.onDestroy();
    }

    /**
     * Starts a purchase only after every guard passes: online, account chosen, payment ready, no
     * payment running, operator network check, and no acceptance already open. It then cancels the
     * scheduled refresh so the product does not change while the user accepts, stamps a fresh
     * request id on the product as its session code, and opens AcceptPurchaseActivity;
     * startPayment follows when that screen returns RESULT_OK.
     */
    public synchronized void onPurchaseClick(View v) {
        // If no connection, show dialog to user
        if (!checkConnection()) {
            return;
        }
        // Check if payment method is null
        if (selectedAccount == null) {
            return;
        }
        // payment not possible, since details missing
        if (!paymentReady) {
            return; // just in case if button enabling/disabling misbehaves
        }
        // When start payment is done, we cannot enter again
        if (paymentStarted) {
            return;
        }
        // Operator payments also need a device network connection checked with NetworkUtils,
        // beyond the wallet's own online state.
        if ("OPERATOR".equals(selectedAccount.getType())) {
            // Check loan network and condition
            if (!NetworkUtils.isNetworkConnected(PurchaseActivity.this)) {
                MessageDialog.showMessage(
                        getSupportFragmentManager(),
                        R.string.loan_dlg_error_title,
                        R.string.dlg_operator_bad_network_message);
                return; // network is bad, can not process with the payment
            }
        }
        // Once only
        if (purchaseInProgress) {
            return;
        }
        purchaseInProgress = true;

        cancelScheduledRefresh();

        // Generate a new request id when requesting for this product
        ApiRequest.buildRequestId();
        String requestId = ApiRequest.getRequestId();
        selectedProduct.setSessionCode(requestId);

        // then open the acceptation activity which will accept and start purchase
        Intent intent = new Intent();
        intent.setClass(this, AcceptPurchaseActivity.class);
        intent.putExtra("SELECTED_ACCOUNT", selectedAccount);
        intent.putExtra("PURCHASEOBJECT", purchaseObject);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        acceptPurchaseLauncher.launch(intent);
    }

    /**
     * refreshPaymentUi runs in both onStart and onResume, so it must tolerate being called again
     * with unchanged state.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Refresh balance and fetch payment details
        refreshPaymentUi();
    }

    /**
     * Each start resumes the location finder, refreshes the payment row and schedules a product
     * refresh. The first start also scrolls to the bottom after 200 ms, once the scroll view has
     * had time to be laid out.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Log.e("PurchaseActivity", "onStart");
        LocationFinder.getInstance().resume();
        // Refresh balance and fetch payment details
        refreshPaymentUi();
        // Refresh products after this instant
        scheduleRefresh();
        if (!scrollAnimationDone) {
            scrollView.postDelayed(() -> {
                animateScrollToBottom();
            }, 200);
        }
    }

}
