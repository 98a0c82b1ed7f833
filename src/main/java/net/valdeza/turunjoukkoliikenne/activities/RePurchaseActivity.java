/*
 * Shows a previously bought product passed in the launching Intent and lets the user buy it again,
 * open its receipt or send feedback. onCreate reads the TRANSACTION_ID and PRODUCT extras, binds
 * views, fills the price and the validity/amount rows, enables buttons, and computes logoUrl,
 * which onResume then uses to load the merchant logo. Repurchase checks connectivity, shows a
 * progress dialog and asks the session store for the product by its title. The callback closes the
 * dialog and either opens the purchase, payment-method or travel-wizard screen or shows an error
 * dialog. The product, productJson and loadingDialog fields carry this state between the steps.
 */
package net.valdeza.turunjoukkoliikenne.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import app.account.WalletSdk;
import app.api.ResponseCache;
import app.auth.VirtualConsumerManager;
import app.dialogs.MessageDialog;
import app.dialogs.ProgressDialog;
import app.model.ApiResponse;
import app.model.BoughtProduct;
import app.model.PaymentRequest;
import app.model.Product2;
import app.security.JsonHelper;
import app.security.LocationFinder;
import app.util.ErrorHelper;
import app.util.FormatUtils;
import app.util.HistoryEntry;
import app.util.LocaleHelper;
import app.util.MerchantLogoCache;
import app.util.StatusBarHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.valdeza.turunjoukkoliikenne.R;
import net.valdeza.turunjoukkoliikenne.activities.ui.consumer_webview.ConsumerGetFileWebViewActivity;

import org.json.JSONObject;

import purchase.PurchaseObject;

import errors.ErrorUtils;

import androidx.core.text.HtmlCompat;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import config.FeatureFlags;

public class RePurchaseActivity extends AppCompatActivity {

    private ImageView leftIcon;
    private TableLayout historyTable;
    private ImageView validFromIcon;
    private ImageView validToIcon;
    private ImageView validityIcon;
    private ImageView amountIcon;
    private TextView validFromText;
    private TextView amountText;
    private TextView validToText;
    private TextView validityText;
    private TextView productDesc;
    private TextView shopDetailPrice;
    private TextView shopDetailVat;
    /**
     * Overwritten in onCreate by getStringExtra, which yields null when the extra is absent; the
     * value is forwarded unchanged as the "id" extra to the feedback screens.
     */
    private String transactionId = "";
    /**
     * Null means no progress dialog is showing. showProgressDialog only creates a dialog while
     * this is null, and dismissProgressDialog resets it, so repeated show calls do not stack
     * dialogs.
     */
    private DialogFragment loadingDialog = null;
    /**
     * Set once from the PRODUCT extra and null if that extra is missing or unreadable. Every
     * method that uses it checks for null first.
     */
    private BoughtProduct product = null;
    /**
     * Only set when product is non-null. showPrice and loadHistory read it, so both leave their
     * views untouched when it is null.
     */
    private JSONObject productJson = null;

    private MerchantLogoCache logoCache = null;
    /**
     * Stays empty unless the product has a product group. An empty value makes loadLogoImage skip
     * the cache and show the default icon.
     */
    private String logoUrl = "";

    /**
     * Passed to logoCache.loadLogo from onResume; its body is empty.
     */
    final MerchantLogoCache.LogoLoadedCallback logoCallback = () -> {
    };

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context before the activity resolves any resources, so getString and the
        // layout go through the context that LocaleHelper returns.
        super.attachBaseContext(LocaleHelper.wrap(newBase));
    }

    @Override
    public void onBackPressed() {
        // Replaces the RESULT_OK set at the end of onCreate, so only leaving with back reports a
        // cancel.
        setResult(Activity.RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_repurchase);
        StatusBarHelper.setStatusBarColor(this, R.color.statusBarColor);

        // If the PRODUCT extra is not a BoughtProduct, the exception is logged and product stays
        // null, which disables the product-dependent UI below.
        try {
            Intent intent = getIntent();
            transactionId = intent.getStringExtra("TRANSACTION_ID");

            product = (BoughtProduct) intent.getSerializableExtra("PRODUCT");

            if (product != null) {
                productJson = product.getJson();
            }

        } catch (Exception e) {
            Log.e("RePurchaseActivity", "Exception when getting Activity params", e);
        }

        leftIcon = findViewById(R.id.left_icon);
        historyTable = findViewById(R.id.historyTable);

        // Placeholder until onResume loads either the merchant logo or the default icon.
        leftIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.tickets_tab_icon) );

        TextView shop_detail_name = findViewById(R.id.shop_detail_name);
        if( product != null ) {
            // Flags 0 is legacy HTML mode, so markup inside the product name renders as styled
            // text rather than raw tags.
            shop_detail_name.setText(
                    HtmlCompat.fromHtml(product.getName(),
                            0), TextView.BufferType.SPANNABLE);
        }
        shopDetailPrice = findViewById(R.id.shop_detail_price);
        shopDetailVat = findViewById(R.id.shop_detail_vat);
        productDesc = findViewById(R.id.product_desc);

        if( product != null ) {
            // The product id string is what gets rendered here as HTML. The description field is
            // reserved for the receipt link read in onReceiptClick.
            setDescriptionHtml( product.getProductId() );
        }

        // Buttons
        LinearLayout repurchaseButton = findViewById(R.id.repurchase_button);
        ImageView repurchaseIcon = findViewById(R.id.repurchase_button_icon);
        repurchaseButton.setOnClickListener(this::onPurchaseClick);

        LinearLayout feedbackButton = findViewById(R.id.feedback_button);
        ImageView feedbackIcon = findViewById(R.id.feedback_button_icon);
        feedbackButton.setOnClickListener(this::onFeedbackClick);

        LinearLayout receiptButton = findViewById(R.id.open_receipt_button);
        ImageView receiptIcon = findViewById(R.id.open_receipt_button_icon);

        // The receipt button appears only for a known, accepted transaction with a
        // non-empty receipt id or URL. Both cases share one handler, which prefers the URL.
        if( product != null && product.getProductGroup()!=null) {

            // The receipt button is shown only when the product group is accepted and the product
            // has a subtitle (receipt id) or a description (receipt URL).
            if( product.getProductGroup().isAccepted()) {

                if( product.getSubtitle() != null
                        && product.getSubtitle().length() > 0 ) {

                    receiptButton.setVisibility(View.VISIBLE);
                    receiptButton.setEnabled(true);
                    receiptButton.setOnClickListener(this::onReceiptClick);

                } else if( product.getDescription() != null
                        && product.getDescription().length() >  0 ) {

                    receiptButton.setVisibility(View.VISIBLE);
                    receiptButton.setEnabled(true);
                    receiptButton.setOnClickListener(this::onReceiptClick);

                } else {
                    receiptButton.setVisibility(View.GONE);
                    receiptButton.setEnabled( false );
                }

            }  else {
                receiptButton.setVisibility(View.GONE);
                receiptButton.setEnabled( false );
            }

        } else {
            receiptButton.setVisibility(View.GONE);
            receiptButton.setEnabled( false );
        }

        // The title is the id that requestRepurchase sends to fetchProducts, so without one there
        // is nothing to fetch; onPurchaseClick repeats this check.
        if( product == null
                || product.getTitle() == null
                || product.getTitle().length() == 0 ) {
            // NO INFO AVAILABLE
            repurchaseButton.setEnabled(false);
        }

        FormatUtils.tintDrawable(repurchaseIcon.getDrawable(), ContextCompat.getColor(this, R.color.app_button_icon_color) );
        FormatUtils.tintDrawable(feedbackIcon.getDrawable(), ContextCompat.getColor(this, R.color.app_button_icon_color) );
        FormatUtils.tintDrawable(receiptIcon.getDrawable(), ContextCompat.getColor(this, R.color.app_button_icon_color) );

        // Must run before loadHistory, because showHistory writes to the views that bindViews
        // looks up and they would otherwise still be null.
        bindViews();

        loadHistory();
        // The cache must exist before onResume calls loadLogoImage with the logoCache field.
        ensureLogoCache(this);
        showPrice();

        if( product != null && product.getProductGroup() != null ) {
            // The cache key is built from the product group's subtitle and hint; it is computed
            // here, before onResume, which is the first place it is used.
            logoUrl = MerchantLogoCache.getCacheKey(product.getProductGroup().getSubtitle(), product.getProductGroup().getHint());
        }

        // Default result for every exit except back, including the finish() calls in
        // startPurchaseFlow.
        setResult(Activity.RESULT_OK);
    }

    @Override
    public void onDestroy() {
        Log.i("RePurchaseActivity", "onDestroy");
        super.onDestroy();
    }

    /**
     * Formats the amount and currency from productJson into the price view. For example, amount
     * "12.5" becomes formatMoney(this, 12.5, currency), and an empty amount is formatted as 0. VAT
     * text comes from the vat_string template with {vat} replaced by the percent string. It is
     * blanked when the percent is empty or the HIDE_VAT_ELEMENTS flag is on.
     */
    private void showPrice() {

        if( productJson != null ) {

            String vat = JsonHelper.getVatPercent(productJson);

            String currency = JsonHelper.getCurrency(productJson);
            String amount = JsonHelper.getAmount(productJson);

            String price = FormatUtils.formatMoney( RePurchaseActivity.this, amount.length() > 0 ? Double.valueOf(amount) : 0, currency);

            new StringBuilder().append("new price: ").append(price);
            shopDetailPrice.setText(price);

            if( vat.length() > 0 && !(FeatureFlags.getInstance().isEnabled("HIDE_VAT_ELEMENTS")) ) {
                String vatStr = getString(R.string.vat_string).replace("{vat}" , vat);
                shopDetailVat.setText(vatStr);
            } else {
                shopDetailVat.setText("");
            }
        }
    }

    private static void onConnectionDismiss(DialogInterface dialog) {
        // nothing
    }

    /**
     * Returns false whenever WalletSdk reports offline, even if showing the dialog fails (that
     * failure is only logged). Callers use the false result to stop before any network work.
     */
    private boolean checkConnection() {

        if(! WalletSdk.getInstance().isOnline()) {

            try {
                MessageDialog.showMessage(getSupportFragmentManager(), R.string.dlg_bad_connection_title,
                                R.string.dlg_bad_connection_message)
                        .setOnDismissListener(RePurchaseActivity::onConnectionDismiss);
            } catch (Exception e) {
                Log.e("RePurchaseActivity", e.getMessage());
            }

            return false;
        }

        return true;
    }

    private static void onNotBuyableDismiss(DialogInterface dialog) {
        // nothing
    }

    private static void onRejectedDismiss(DialogInterface dialog) {
        // nothing
    }

    /**
     * Chooses how to report a failed response from its result code. Code 1 re-runs
     * checkConnection, which shows the offline dialog only if the device is offline at that
     * moment. Code 5 is passed to ErrorHelper alone. Code 27 shows the server message under the
     * not_buyable_now title, and nothing at all when that message is empty. Any other code goes to
     * ErrorHelper and also shows ErrorHelper's error text when it is non-empty. Every path returns
     * true.
     */
    public boolean handleErrorResponse(ApiResponse response) {

        ErrorUtils.ErrorInfo responseInfo = response.getResponseHandler();
        final String TAG= "RePurchaseActivity";

        switch (response.getResultCode()) {

            case 1:

                Log.e(TAG, "No connection " + response.getResultCode());
                checkConnection();

                return true;

            case 5:
                ErrorHelper.handleError(getSupportFragmentManager(), this, response);

                return true;

            case 27:

                Log.e(TAG, "rejected with message");

                if( responseInfo.getMessage() != null
                        && ! "".equals( responseInfo.getMessage() ) ) {

                    String errorMsg = responseInfo.getMessage();

                    try {
                        MessageDialog.showStrings(getSupportFragmentManager(),
                                        getString(R.string.not_buyable_now),
                                        errorMsg)
                                .setOnDismissListener((DialogInterface di) -> {
                                    onRejectedDismiss(di);
                                });
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage());
                    }
                }

                return true;

            default:
                Log.e(TAG, "Error code " +  response.getResultCode() );

                try {
                    ErrorHelper.handleError(getSupportFragmentManager(), this, response);

                    String errorMsg = ErrorHelper.getErrorText(responseInfo, this);

                    if( errorMsg != null
                            && ! "".equals( errorMsg ) ) {

                        MessageDialog.showStrings(getSupportFragmentManager(),
                                        getString(R.string.not_buyable_now),
                                        errorMsg)
                                .setOnDismissListener((DialogInterface di) -> {
                                    onNotBuyableDismiss(di);
                                });
                    }

                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                }
        }

        return true;
    }

    /**
     * Invoked as the fetchProducts callback, so the progress dialog from requestRepurchase is
     * dismissed first on both paths. Status code 1 starts the purchase flow; anything else goes to
     * handleErrorResponse, which looks at the separate result code.
     */
    private boolean handleRepurchaseResponse(BoughtProduct product,
                                             PurchaseObject purchaseObject,
                                             ApiResponse response) {

        dismissProgressDialog();

        if(response.getStatusCode() == 1){

            // Carries the ticket of the earlier purchase over to the new purchase object before it
            // is handed to the next activity.
            purchaseObject.setTicket(product.getTicket() );
            startPurchaseFlow(purchaseObject, response);

        } else {
            handleErrorResponse(response);
        }

        return false;
    }

    /**
     * Sends a one-element list holding the product title as the id to fetch. The progress dialog
     * shown here is closed in handleRepurchaseResponse when the response arrives.
     */
    private synchronized void requestRepurchase(BoughtProduct product) {

        // 1. Show progress dialog
        showProgressDialog();

        List<String> productIdList = new ArrayList<>();
        productIdList.add(product.getTitle());

        WalletSdk.getInstance().getSessionStore()
                .fetchProducts(productIdList, (PurchaseObject purchaseObject, ApiResponse response) -> {

                    return handleRepurchaseResponse(product, purchaseObject, response);
                });
    }

    private static void onRetryDismiss(DialogInterface dialog) {
        // nothing
    }

    /**
     * The connectivity check comes first, so an offline user sees the dialog even when there is no
     * product to buy.
     */
    public synchronized void onPurchaseClick(View view) {

        if(!checkConnection()) {
            return;
        }

        if( product == null) {
            return;
        }

        if( product == null || product.getTitle() == null
                || product.getTitle().length() == 0 ) {
            // NO INFO AVAILABLE
            return;
        }

        requestRepurchase(product);

    }

    /**
     * A non-empty description is treated as a receipt URL and opened with ACTION_VIEW. Otherwise
     * the subtitle is used as a receipt id: subtitle "R1" becomes FILE_ID "receipt:R1" for the
     * in-app web view, with printing enabled.
     */
    public void onReceiptClick(View view) {

        if( product == null) {
            return;
        }

        if( product.getDescription() != null
                && product.getDescription().length() > 0) {

            // Open receipt link
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(product.getDescription()));
            startActivity(i);

            return;
        }

        String receiptId = "receipt:" + product.getSubtitle();

        Intent intent = new Intent(RePurchaseActivity.this, ConsumerGetFileWebViewActivity.class);
        intent.putExtra("WEB_FRAG_TAG_ID", "ExtHtmlReceipt");
        intent.putExtra("FILE_ID", receiptId);
        intent.putExtra("SHOW_PRINT_BUTTON", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /**
     * Starts CustomerFeedbackActivity by default. When the cached shop info yields a URL map
     * containing both "url" and "description" in the current language, a shop with several URLs
     * switches to CustomerMultiFeedbackActivity with both extras, while a single-URL shop keeps
     * the default activity and gets only the URL. The transaction id is added in every case.
     */
    public void onFeedbackClick(View view) {

        if(!checkConnection()) {
            return;
        }

        try {

            Intent intent = new Intent(RePurchaseActivity.this, CustomerFeedbackActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            PaymentRequest lastResponse = ResponseCache.getCachedShopInfo();
            String language = WalletSdk.getInstance().getCurrentLanguage();

            boolean singleUrl = JsonHelper.hasSingleUrl(lastResponse);
            HashMap<String, String> urlMap = JsonHelper.getFirstUrlMap(lastResponse, language);

            if( urlMap != null
                    && urlMap.containsKey("url")
                    && urlMap.containsKey("description") ) {

                if(!singleUrl) {

                    // This replacement intent does not carry the FLAG_ACTIVITY_SINGLE_TOP added to
                    // the first one.
                    intent = new Intent(RePurchaseActivity.this, CustomerMultiFeedbackActivity.class);
                    intent.putExtra("ext_url", urlMap.get("url"));
                    intent.putExtra("ext_description", urlMap.get("description"));
                } else {
                    intent.putExtra("ext_url", urlMap.get("url"));
                }
            }

            intent.putExtra("id", transactionId);

            startActivity(intent);

        } catch( Exception e ) {

        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.e("RePurchaseActivity", "onStart");
        LocationFinder.getInstance().resume();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the icon is re-resolved from the cache each time the screen
        // returns to the foreground.
        loadLogoImage(logoCache, logoCallback);
    }

    public void showProgressDialog() {

        if( loadingDialog == null) {

            try {
                loadingDialog = ProgressDialog.showProgress(getSupportFragmentManager());
            } catch (Exception e) {
                Log.e("RePurchaseActivity", "Exception with progressDialog", e);
            }
        }
    }

    /**
     * Resets the field even when nothing was showing, so the next showProgressDialog always
     * creates a fresh dialog.
     */
    public void dismissProgressDialog() {

        if( loadingDialog != null ) {
            loadingDialog.dismiss();
        }

        loadingDialog = null;
    }

    /**
     * Lazily fetches the shared MerchantLogoCache instance. If getInstance throws, the field stays
     * null and the next call tries again.
     */
    private MerchantLogoCache ensureLogoCache(Context context) {

        if( logoCache == null ) {

            Log.w("RePurchaseActivity", "MerchantLogoDownloader is not created, creating...");

            try {
                logoCache = MerchantLogoCache.getInstance(context);
            } catch (Exception e) {
                // Nothing
            }
        }

        return logoCache;
    }

    private void showDefaultIcon() {

        // use default icon
        Drawable defIcon = ContextCompat.getDrawable(RePurchaseActivity.this, R.drawable.ic_launcher);
        leftIcon.setImageDrawable(defIcon);
    }

    /**
     * From API 24 (N) on, the flagged overload is used with legacy mode. Older devices use the
     * single-argument overload, which exists only there.
     */
    private void setDescriptionHtml(String html) {

        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ) {
            productDesc.setText(
                    Html.fromHtml(html,
                            Html.FROM_HTML_MODE_LEGACY), TextView.BufferType.SPANNABLE);
        } else {
            setDescriptionHtmlLegacy(html);
        }
    }

    private void setDescriptionHtmlLegacy(String html) {
        productDesc.setText(
                Html.fromHtml(html), TextView.BufferType.SPANNABLE);
    }

    /**
     * Counts as success only when the cache returns a bitmap with positive width and height. An
     * empty logoUrl, a null bitmap or a zero-sized bitmap all fall back to the launcher icon.
     */
    public void loadLogoImage(MerchantLogoCache logoCache, MerchantLogoCache.LogoLoadedCallback callback) {

        boolean success = false;

        if( ! logoUrl.isEmpty() ) {

            Bitmap bitmap = logoCache.loadLogo(logoUrl, leftIcon, 0L, callback);

            if( bitmap != null
                    && bitmap.getWidth() > 0 && bitmap.getHeight() > 0 ) {

                leftIcon.setImageBitmap(bitmap);
                success = true;
            }
        }

        if( ! success ) {
            showDefaultIcon();
        }
    }

	/**
	 * Looks up the validity and amount row views and sets their icons. SRC_IN tinting keeps each
	 * icon's shape (its alpha) but paints it entirely in app_icons_tint_color.
	 */
	private void bindViews() {
		int tintColor = ContextCompat.getColor(this, R.color.app_icons_tint_color);
        historyTable = findViewById(R.id.historyTable);
        validFromIcon = findViewById(R.id.validFromIcon);
		validToIcon = findViewById(R.id.validToIcon);
		validityIcon = findViewById(R.id.validityIcon);
		amountIcon = findViewById(R.id.amountIcon);

		validFromIcon.setImageResource (R.drawable.validfrom);
		validToIcon.setImageResource (R.drawable.validto);
		validityIcon.setImageResource (R.drawable.validity);
		amountIcon.setImageResource (R.drawable.amount);

        validFromText = findViewById(R.id.validFromText);
        amountText = findViewById(R.id.amountText);
        validToText = findViewById(R.id.validToText);
        validityText = findViewById(R.id.validityText);

		validFromIcon.getDrawable().setColorFilter( new PorterDuffColorFilter(tintColor, PorterDuff.Mode.SRC_IN));
		validToIcon.getDrawable().setColorFilter( new PorterDuffColorFilter(tintColor, PorterDuff.Mode.SRC_IN));
		validityIcon.getDrawable().setColorFilter( new PorterDuffColorFilter(tintColor, PorterDuff.Mode.SRC_IN));
		amountIcon.getDrawable().setColorFilter( new PorterDuffColorFilter(tintColor, PorterDuff.Mode.SRC_IN));
    }

    /**
     * HistoryEntry derives the price, start, end and duration strings from the JSON and the
     * product. A null entry or any exception leaves the history table in its layout state.
     */
    private void loadHistory() {

		try {

		    HistoryEntry entry = HistoryEntry.fromProduct(this, productJson, product);

		    if( entry != null ) {
		        showHistory(entry.getPrice(), entry.getStartTime(), entry.getEndTime(), entry.getDuration());
            }

		} catch (Exception e) {

        }
	}

    /**
     * An empty expiresText hides both the valid-to and validity rows together, so an end time is
     * never shown without its duration. The valid-from and amount rows are only made visible when
     * their strings are non-empty and are never hidden here. A null argument throws inside the
     * try; the exception is logged and the rows already updated stay as they are.
     */
    public void showHistory(String amount, String activeFrom, String activeUntil, String expiresText) {

        historyTable.setVisibility(View.VISIBLE);

        try {

            if (expiresText.isEmpty()) {

                validToText.setVisibility(View.GONE);
                validityText.setVisibility(View.GONE);
                validToIcon.setVisibility(View.GONE);
                validityIcon.setVisibility(View.GONE);

            } else {

                validToText.setText(activeUntil);
                validityText.setText(expiresText);

                validToText.setVisibility(View.VISIBLE);
                validityText.setVisibility(View.VISIBLE);
                validToIcon.setVisibility(View.VISIBLE);
                validityIcon.setVisibility(View.VISIBLE);
            }

            if (!activeFrom.isEmpty()) {
                // validFrom
                validFromText.setText(activeFrom);
                validFromText.setVisibility(View.VISIBLE);
                validFromIcon.setVisibility(View.VISIBLE);
            }

            if (!amount.isEmpty()) {
                // Amount
                amountText.setText(amount);
                amountText.setVisibility(View.VISIBLE);
                amountIcon.setVisibility(View.VISIBLE);

            }

        } catch (Exception e) {
            Log.e("RePurchaseActivity", "Exception in showHistory", e);
        }
    }

    /**
     * A null or empty purchase object means the product can no longer be bought. It broadcasts
     * RELOAD_WEBSHOP so the shop list refreshes and shows the not_buyable_now dialog. Otherwise
     * the next screen is chosen, this activity is finished, and the chosen screen is started, so
     * returning does not land back here.
     */
    public void startPurchaseFlow(PurchaseObject purchaseObject, ApiResponse response) {

        // 2. Check response type (selector needed or direct buy)

        if( purchaseObject == null
                || purchaseObject.getItems().size() == 0 ) {

            // refresh products

            Intent intent = new Intent("RELOAD_WEBSHOP");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

            MessageDialog.showMessage(getSupportFragmentManager(), R.string.not_buyable_now, 0)
                    .setOnDismissListener(RePurchaseActivity::onRetryDismiss);

        } else {

            // For a virtual consumer the screen defaults to PurchaseActivity and switches to
            // SelectPaymentPrePurchaseActivity when no payment method is set. The VINKA check runs
            // last, so a VINKA product opens the travel wizard even when the payment method is
            // missing.
            if( VirtualConsumerManager.getInstance().isVirtualConsumerInUse() ) {

                Intent intent = new Intent();
                intent.setClass(this, PurchaseActivity.class);

                // If payment method is not set in virtual consumer,
                // start payment method activity
                if( purchaseObject.getPaymentMethod() == null ) {
                    intent.setClass( this, SelectPaymentPrePurchaseActivity.class );
                }

                if( purchaseObject.getProduct().getFlags().contains("VINKA") ) {
                    // Start travel wizard activity
                    intent.setClass(this, TravelOrderWizardActivity.class);
                }

                intent.putExtra("PURCHASEOBJECT", purchaseObject);
                intent.putExtra("MessageText", purchaseObject.getProduct().getMessageText());
                intent.putExtra("SELECTED_PRODUCTS", purchaseObject.getProduct());

                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                finish();
                startActivity(intent);

                return;
            }

            Intent intent = new Intent();
            intent.setClass(this, PurchaseActivity.class);

            intent.putExtra("PURCHASEOBJECT", purchaseObject);

            Product2 product = purchaseObject.getProduct();

            // Outside the virtual-consumer path only a VINKA product changes the target;
            // SELECTED_PRODUCTS is attached only for the wizard, while PurchaseActivity gets just
            // PURCHASEOBJECT.
            if( product != null ) {

                if( product.getFlags().contains("VINKA") ) {

                    // Start travel wizard activity
                    intent.setClass(this, TravelOrderWizardActivity.class);
                    intent.putExtra("SELECTED_PRODUCTS", purchaseObject.getProduct());
                }
            }

            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            finish();
            startActivity(intent);
        }
    }
}
