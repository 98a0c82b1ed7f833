/*
 * Drives the payment screen: it reads the selected account and products from the launching intent,
 * builds a SettlePaymentViewModel through PaymentViewModelFactory, and reacts to that view model's
 * LiveData. State codes redraw the progress view through showState. Query results open either an
 * external payment app or a WebPaymentFragment. A pending PaymentResult goes to finishPayment,
 * which animates a mark, sets the activity result, broadcasts a completion intent and finishes.
 * Flags such as paymentStarted and handledUrl are saved across recreation, so a rebuilt screen
 * does not start the purchase again or relaunch the same URL.
 */
package net.valdeza.turunjoukkoliikenne.activities.ui.processingpayment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;

import com.squareup.picasso.NetworkPolicy;

import api.request.ProductQuantity;

import app.account.WalletSdk;
import app.dialogs.MessageDialog;
import app.model.ApiResponse;
import app.model.PaymentAccount;
import app.model.Product2;
import app.security.LocationFinder;
import app.util.LocaleHelper;
import app.util.NetworkUtils;
import app.util.PicassoHelper;
import app.util.StatusBarHelper;

import errors.ErrorUtils;

import java.util.ArrayList;
import java.util.List;

import net.valdeza.turunjoukkoliikenne.R;

import payment.PaymentViewModelFactory;
import payment.WebPaymentFragment;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class ProcessingPaymentActivity extends AppCompatActivity {

    private static final String TAG = "ProcessingPayment";
    /**
     * Used as the activity result code, not a request code, whenever the purchase fails or is
     * abandoned; success reports -1, which equals RESULT_OK.
     */
    private static final int MOVE_AND_DISSOLVE_REQUEST_CODE = -666;

    /**
     * Keys into the saved-instance Bundle, written in onSaveInstanceState and read back in
     * onCreate.
     */
    private static final String mPaymentStarted_KEY = "mPaymentStarted";
    private static final String mPaymentStatusAccept_KEY = "mPaymentStatusAccept";
    private static final String mState_KEY = "mState";
    private static final String isCheckingSign_KEY = "isCheckingSign";
    private static final String handledUrl_KEY = "handledUrl";
    /**
     * Extra keys used both on the activity result and on the completion broadcast.
     */
    private static final String PURCHASE_RESPONSE = "PURCHASE_RESPONSE";
    private static final String PURCHASE_MESSAGE = "PURCHASE_MESSAGE";

    private SettlePaymentViewModel viewModel;
    private LinearLayout progressLayout;
    private LinearLayout webContainer;


    private TextView progressText;
    private TextView checkMark;
    private Animation moveAnimation;
    private Animation fadeAnimation;

    private PaymentAccount selectedAccount = null;
    private List<ProductQuantity> purchaseItems = null;
    private String productName = null;
    private String purchaseProductId = null;

    /**
     * Mirrors the view model's loading state only so that it can be saved and restored.
     */
    private boolean isCheckingSign = false;
    /**
     * Guards startPayment against running twice; showState sets it for any non-negative state, and
     * finishPayment clears it.
     */
    private boolean paymentStarted = false;
    /**
     * Set in onStart and cleared only in onDestroy; query results are acted on only while it is
     * true.
     */
    private boolean resumed = false;
    private ProgressBar progressSpinner;
    /**
     * Keeps the first non-empty query code received; later codes are ignored.
     */
    private String queryCode = "";

    private ApiResponse purchaseResponse = null;
    private boolean paymentStatusAccept = false;
    /**
     * State code restored from the Bundle, used when the view model has no state yet.
     */
    private int savedState = 0;
    /**
     * Makes finishPayment act once, even though several observers and lifecycle callbacks can all
     * deliver the same pending result.
     */
    private boolean resultSent = false;
    /**
     * URL last handed to an external payment app; it is saved, so returning to a recreated screen
     * does not launch that app again.
     */
    private String handledUrl = null;

    @Override
    protected void attachBaseContext(Context base) {
        // Strings and resources are resolved through the context returned by LocaleHelper.wrap.
        super.attachBaseContext(LocaleHelper.wrap(base));
    }

    /**
     * Only records the result for the caller; the activity keeps running until something finishes
     * it.
     */
    private void setPurchaseResult(ApiResponse msg, String message) {
        Intent result = new Intent();
        result.putExtra(PURCHASE_RESPONSE, msg);
        result.putExtra(PURCHASE_MESSAGE, message);
        setResult(MOVE_AND_DISSOLVE_REQUEST_CODE, result);
    }

    @Override
    public void onBackPressed() {
        // Before the payment starts, back leaves the screen, reporting a failure first unless the
        // status was accepted.
        if (!paymentStarted) {
            if (!paymentStatusAccept) {
                showProgressLayout();
                setPurchaseResult(purchaseResponse, getString(R.string.details_dlg_buy_failed_message));
            }
            super.onBackPressed();
        } else {
            // Once the payment has started, back is swallowed. It has an effect only in state 2
            // while the web container is visible, where it asks the view model to begin the cancel
            // query.
            if (viewModel != null) {
                // 2: waiting for the external payment app
                if (viewModel.getStateCode().getValue() == 2) {
                    if (webContainer.getVisibility() == View.VISIBLE) {
                        viewModel.startQuery(getString(R.string.cancel_purchase_message));
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e(TAG, "onCreate");

        // This runs before setContentView, so the layout fields are still null and no views change
        // here; it takes effect only from onNewIntent.
        handleIntent(getIntent());

        if (savedInstanceState != null) {
            paymentStarted = savedInstanceState.getBoolean(mPaymentStarted_KEY, false);
            paymentStatusAccept = savedInstanceState.getBoolean(mPaymentStatusAccept_KEY, false);
            isCheckingSign = savedInstanceState.getBoolean(isCheckingSign_KEY, false);
            handledUrl = savedInstanceState.getString(handledUrl_KEY, null);
            savedState = savedInstanceState.getInt(mState_KEY, 0);
        } else {
            isCheckingSign = false;
        }

        setContentView(R.layout.activity_processing_payment);

        StatusBarHelper.setStatusBarColor(this, R.color.statusBarColor);

        ImageView backgroundImageView = findViewById(R.id.processingPaymentBackgroundImage);
        PicassoHelper.load(this, backgroundImageView, "background_main", NetworkPolicy.OFFLINE);

        selectedAccount = (PaymentAccount) getIntent().getSerializableExtra("SELECTED_ACCOUNT");

        Product2 products = (Product2) getIntent().getSerializableExtra("SELECTED_PRODUCTS");

        // setProducts fills purchaseItems, productName and purchaseProductId, which onStart needs
        // before it calls startPayment.
        if (products != null) {
            setProducts(products);
            products.getSessionCode();
        }
        progressLayout = findViewById(R.id.progressLayout);
        progressText = findViewById(R.id.progressText);
        checkMark = findViewById(R.id.checkMark);
        webContainer = findViewById(R.id.webContainer);

        moveAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.move);
        fadeAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade);
        progressSpinner = findViewById(R.id.progressSpinner);


        String serverUri = getString(R.string.mobilepay_call_uri);
        PaymentViewModelFactory factory = new PaymentViewModelFactory(selectedAccount, products, serverUri);
        // ViewModelProvider returns the same view model across configuration changes, so its state
        // codes and results outlive this activity instance; the factory is used only on first
        // creation.
        viewModel = new ViewModelProvider(this, factory).get(SettlePaymentViewModel.class);

        // Acted on only in state 2 and after onStart has set resumed, so a result delivered too
        // early is dropped.
        viewModel.getQueryResult().observe(ProcessingPaymentActivity.this, queryResult -> {
            try {
                if (viewModel != null) {
                    if (viewModel.getStateCode().getValue() == 2) {
                        if (queryResult != null && resumed) {

                            String queryCode = queryResult.optString("queryCode", "");
                            String url = queryResult.optString("url", "");

                            showWebPayment(queryCode, url);

                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "onChanged exception", e);
            }
        });

        // IQ_BILLING payment URLs are posted to purchaseUrlData; they are shown the same way.
        viewModel.getPurchaseUrlData().observe(ProcessingPaymentActivity.this, viewModel.getQueryResult()::setValue);

        // On failure, the response is turned into ErrorInfo and mapped to a user-facing message
        // before the payment is finished.
        viewModel.getPendingResultState().observe(ProcessingPaymentActivity.this, result -> {
            try {
                purchaseResponse = result.purchaseResponse;
                boolean b = result.success;

                String error = "";
                if (!b) {
                    ErrorUtils.ErrorInfo errInfo = ErrorUtils.fromResponse(result.purchaseResponse);
                    error = errorMessage(errInfo);
                }
                finishPayment(b, purchaseResponse, error);


            } catch (Exception e) {
                Log.e(TAG, " ", e);
            }
        });

        // Each state change redraws the progress text without any extra detail.
        viewModel.getStateCode().observe(ProcessingPaymentActivity.this, state -> {
            try {
                showState(state, null);

            } catch (Exception e) {
                Log.e(TAG, " ", e);
            }
        });

        viewModel.getLoadingState().observe(ProcessingPaymentActivity.this, checkingSig -> {
            try {
                isCheckingSign = checkingSig;
            } catch (Exception e) {
                Log.e(TAG, " ", e);
            }
        });
        // Replays the current state right away after the observers are set up, for a view model
        // that already holds values from before recreation.
        try {
            if (viewModel.getStateCode().getValue() != null)
                showState(viewModel.getStateCode().getValue(), null);

            // For example, live state 0 makes showState set paymentStarted, but this line resets
            // it to savedState >= 1, so a saved state of 2 keeps the payment from starting again
            // in onStart.
            if (viewModel.getStateCode().getValue() != null && viewModel
                    .getStateCode().getValue() >= 1)
                paymentStarted = true;
            else
                paymentStarted = savedState >= 1;
            // A result already waiting is finished at once; resultSent stops the observers from
            // finishing it a second time.
            PaymentResult result = viewModel.getPendingResultState().getValue();
            if (result != null) {
                purchaseResponse = result.purchaseResponse;
                boolean b = result.success;

                ErrorUtils.ErrorInfo errInfo = ErrorUtils.fromResponse(result.purchaseResponse);
                String error = errorMessage(errInfo);
                finishPayment(b, purchaseResponse, error);
            }

        } catch (Exception e) {
            Log.e(TAG, " " + e);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "onDestroy");
        // resumed stays true through onStop, so query results can still be handled while the
        // screen is in the background.
        resumed = false;
    }


    /**
     * Handles a deep link back from a payment app: an ACTION_VIEW whose data contains both
     * "SessionToken" and "PH_MOBILEPAY" swaps the web container for the progress view, if the
     * views exist yet.
     */
    private void handleIntent(Intent intent) {
        if (intent != null) {
            try {
                Log.e(TAG, "handleIntent");
                String action = intent.getAction();

                if (action != null && action.equals(Intent.ACTION_VIEW)) {
                    String data = intent.getDataString();
                    if (data != null && data.contains("SessionToken")) {
                        if (data.contains("PH_MOBILEPAY")) {
                            if (webContainer != null && progressLayout != null) {
                                webContainer.setVisibility(View.GONE);
                                progressLayout.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            } catch (Exception exception) {
                Log.e(TAG, "Exception handling intent!", exception);
            }
        }
    }

    private void finishPayment(boolean purchaseSucceeded, ApiResponse msg, final String message) {
        int delay = 1000;
        int status = -1;
        // paymentStarted is cleared even when the result was already sent.
        paymentStarted = false;
        if (resultSent) {
            return;
        }
        resultSent = true;
        final Intent resultIntent = new Intent("WebShopFragment.ACTION_ON_PURCHASE_COMPLETED");
        // On success, shows state 3 and sends -1 with the product id. On failure, logs the
        // message, sends -666 and shows state 4 with the message; the screen then stays up 4000 ms
        // after the animation instead of 1000.
        if (purchaseSucceeded) {
            showState(3, null);
            resultIntent.putExtra("WebShopFragment.PURCHASE_PRODUCT_ID", purchaseProductId);
            resultIntent.putExtra("WebShopFragment.PURCHASE_INTENT_ID", "WebShopFragment.PURCHASE_ID");

        } else {
            WalletSdk.getInstance().getRequestManager().log("payment_error", message);
            status = MOVE_AND_DISSOLVE_REQUEST_CODE;
            delay = 4000;

            showState(4, message);

            resultIntent.putExtra(PURCHASE_RESPONSE, msg);
            resultIntent.putExtra(PURCHASE_MESSAGE, message);

        }
        // The status is also copied into the broadcast extras, because broadcast receivers cannot
        // see the activity result.
        resultIntent.putExtra("PurchaseResultState", status);
        setResult(status, resultIntent);

        AnimationSet set;
        set = new AnimationSet(true);
        set.addAnimation(moveAnimation);
        set.addAnimation(fadeAnimation);
        final int finalDelay = delay;
        // The spinner gives way to the check or X mark as the animation starts. After it ends, the
        // handler waits the chosen delay, then broadcasts and finishes.
        set.setAnimationListener(new Animation.AnimationListener() {


            @Override
            public void onAnimationStart(Animation animation) {
                if (progressSpinner != null) {
                    progressSpinner.setVisibility(View.GONE);
                }
                checkMark.setVisibility(View.VISIBLE);
            }


            @Override
            public void onAnimationEnd(Animation animation) {
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    LocalBroadcastManager.getInstance(WalletSdk.getInstance().getContext()).sendBroadcast(resultIntent);
                    finish();
                }, finalDelay);

            }


            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        checkMark.startAnimation(set);
    }


    /**
     * If any activity can handle the URL, it is launched, unless it equals handledUrl. With no
     * handler, a non-http URL brings up a dialog offering the store page. An http URL with no
     * handler starts the cancel query.
     */
    private void openPaymentApp(String url) {
        Uri uri = Uri.parse(url);
        final Intent paymentAppIntent = new Intent(Intent.ACTION_VIEW, uri);

        PackageManager manager = getPackageManager();

        @SuppressLint("QueryPermissionsNeeded")
        List<ResolveInfo> infos = manager.queryIntentActivities(paymentAppIntent, PackageManager.MATCH_DEFAULT_ONLY);
        if (infos.size() > 0) {
            if (!url.equals(handledUrl)) {
                handledUrl = url;
                startActivity(paymentAppIntent);
            }
        } else {
            if (!url.startsWith("http") && !url.startsWith("https")) {
                // the payment app is missing: offer its store page
                int msgId = R.string.danske_bank_mobilepay_not_installed_install_now;
                String storeUrl = "http://play.google.com/store/search?q=mobilepay&c=apps";
                // A "PIVO" account gets the Pivo message and store search; every other type gets
                // the MobilePay ones.
                if ("PIVO".equals(selectedAccount.getType())) {
                    msgId = R.string.pivo_not_installed_install_now;
                    storeUrl = "http://play.google.com/store/search?q=pivo&c=apps";
                }
                final String url1 = storeUrl;
                MessageDialog.showMessageWithListener(getSupportFragmentManager(),
                        R.string.pay_operator_add_dlg_accept_title,
                        msgId,
                        (dialog, which) -> openStoreLink(url1, dialog, which));

                // The dialog's listener takes over from here, so the waiting fragment is not
                // shown.
                return;
            } else {
                showProgressLayout();
                viewModel.startQuery(getString(R.string.cancel_purchase_message));
            }
        }

        webContainer.removeAllViews();
        String msg = getString(R.string.waiting_for_mobilepay_app);
        // The waiting message depends on the account type; an "FPS_" prefix is checked last and
        // wins.
        if ("PIVO".equals(selectedAccount.getType())) {
            msg = getString(R.string.waiting_for_pivo);
        }
        if (selectedAccount.getType().startsWith("FPS_")) {
            msg = getString(R.string.waiting_for_payment_FPS);
        }
        CancelPaymentTimeoutFragment fragment = new CancelPaymentTimeoutFragment(msg);
        progressLayout.setVisibility(View.GONE);
        getSupportFragmentManager().beginTransaction().replace(R.id.webContainer, fragment).commit();

        // commit() only schedules the transaction, so arguments set right after it are in place
        // when the fragment's onCreate runs.
        fragment.setArguments(getIntent().getExtras());
        webContainer.setVisibility(View.VISIBLE);
        progressLayout.setVisibility(View.GONE);

        // The fragment's cancel button goes to cancelPurchase.
        fragment.setCancelListener(this::cancelPurchase);

    }

    /**
     * Only the positive button opens the store page, but any button then starts the cancel query.
     */
    private void openStoreLink(String url, DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            startActivity(intent);
        }
        viewModel.startQuery(getString(R.string.cancel_purchase_message));
    }


    /**
     * Maps the ErrorInfo code to a message string; unlisted codes get the generic failure text.
     */
    private String errorMessage(ErrorUtils.ErrorInfo errInfo) {
        Log.e(TAG, "error:" + errInfo.getMessage() + " error code: " + errInfo.getCode());
        String msg = "";
        switch (errInfo.getCode()) {
            case 19:
                msg = getString(R.string.details_dlg_buy_merchant_mismatch_message);
                break;
            case 20:
                msg = getString(R.string.details_dlg_buy_account_no_reservation_message);
                break;
            case 14:
                msg = getString(R.string.details_dlg_buy_no_money_message);
                break;
            case 30:
                msg = getString(R.string.dlg_bad_connection_title);
                break;
            case 15:
                msg = getString(R.string.details_dlg_invalid_product_message);
                // Code 15 also makes WalletSdk reload the shop products, skipping its cache.
                WalletSdk.getInstance().getShopProducts(null, "force_skip_cache");
                break;
            case -1:
            case 8194:
                // For -1 and 8194, the server's own message is shown when it is non-empty;
                // otherwise the no-network text is used.
                if (errInfo.getMessage() != null && !errInfo.getMessage().isEmpty())
                    msg = errInfo.getMessage();
                else
                    msg = getString(R.string.startup_no_network_no_user_msg);
                break;
            case 23:
                msg = getString(R.string.error_in_payment_method);
                break;
            case 27:
                // Code 27 passes the server message through unchanged, so it may be null.
                msg = errInfo.getMessage();
                break;
            case 1:
                msg = getString(R.string.startup_no_network_no_user_msg);
                break;
            default:
                msg = getString(R.string.details_dlg_buy_failed_message);
        }
        return msg;
    }

    /**
     * Sets the progress text for a state code; any other code, including 0, keeps the generic
     * failure text. Extra text is appended on a new line; for example, state 4 with "X" shows the
     * failure message, a newline, then "X".
     */
    private void showState(int state, String text) {
        String message = getString(R.string.details_dlg_buy_failed_message);
        if (state >= 0)
            paymentStarted = true;

        switch (state) {
            case 1:
            case 2:
                // payment in progress
                message = getString(R.string.processing_payment_text);
                progressSpinner.setVisibility(View.VISIBLE);
                break;
            case 3:
                // payment succeeded
                showProgressLayout();
                message = getString(R.string.payment_successful_text);
                String str = getString(R.string.Check_mark);
                checkMark.setText(str);

                break;
            case 4:
                // payment failed
                showProgressLayout();
                message = getString(R.string.details_dlg_buy_failed_message);
                str = getString(R.string.X_mark);
                // Red is set only here and is never reset to another color.
                checkMark.setTextColor(ContextCompat.getColor(this, R.color.red));
                checkMark.setText(str);

                break;
            case 5:
                // connection error
                showProgressLayout();
                message = getString(R.string.dlg_bad_connection_title);

                break;
        }

        if (text != null && !text.isEmpty()) {
            message = message + "\n" + text;
        }

        progressText.setText(message);
    }

    /**
     * Clears whatever fragment views the web container held and returns to the progress view.
     */
    private void showProgressLayout() {
        webContainer.removeAllViews();
        webContainer.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);
    }

    private void showWebPayment(String code, String url) {
        if (queryCode == null || queryCode.isEmpty())
            queryCode = code;

        // PH_MOBILEPAY, PIVO and FPS_ accounts pay in an external app; every other type loads the
        // URL in a WebPaymentFragment inside webContainer.
        if ("PH_MOBILEPAY".equals(selectedAccount.getType()) ||
                "PIVO".equals(selectedAccount.getType()) ||
                selectedAccount.getType().startsWith("FPS_")) {
            openPaymentApp(url);
        } else {
            webContainer.removeAllViews();
            WebPaymentFragment fragment = new WebPaymentFragment();


            progressLayout.setVisibility(View.GONE);
            getSupportFragmentManager().beginTransaction().replace(R.id.webContainer, fragment).commit();

            fragment.setArguments(getIntent().getExtras());


            webContainer.setVisibility(View.VISIBLE);
            progressLayout.setVisibility(View.GONE);

            fragment.loadUrl(url);
        }


    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.e(TAG, "onNewIntent");

        handleIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.e(TAG, "onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e(TAG, "onResume");
    }


    /**
     * Retries stay off while the screen is stopped; onStart turns them back on.
     */
    @Override
    public void onStop() {
        super.onStop();
        Log.e(TAG, "onStop");
        if (viewModel != null) {
            viewModel.setRetryEnabled(false);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(mPaymentStarted_KEY, paymentStarted);
        outState.putBoolean(mPaymentStatusAccept_KEY, paymentStatusAccept);
        outState.putBoolean(isCheckingSign_KEY, isCheckingSign);
        outState.putString(handledUrl_KEY, handledUrl);
        try {
            if (viewModel != null) {
                // If the view model has no state code, unboxing throws; the exception is caught,
                // no value is saved, and the state is restored as 0.
                outState.putInt(mState_KEY, viewModel.getStateCode().getValue());
            }
        } catch (Exception e) {
            Log.e(TAG, " " + e);
        }
    }


    /**
     * Starts the payment once all of its inputs are present and it has not started yet. In state 2
     * it resumes the view model's query and returns before any pending result is checked;
     * otherwise it finishes a result that arrived while the screen was stopped.
     */
    @Override
    protected synchronized void onStart() {
        super.onStart();
        Log.e(TAG, "onStart");
        resumed = true;
        LocationFinder.getInstance().resume();
        if (!paymentStarted) {
            if (purchaseItems != null && selectedAccount != null && productName != null)
                startPayment();
        }
        if (viewModel != null) {
            viewModel.setRetryEnabled(true);
            try {
                if (viewModel.getStateCode().getValue() == 2) {
                    viewModel.resumeQuery();
                    return;
                }
            } catch (Exception e) {
                Log.e(TAG, " " + e);
            }
            PaymentResult result = viewModel.getPendingResultState().getValue();
            if (result != null) {
                try {
                    purchaseResponse = result.purchaseResponse;
                    boolean b = result.success;
                    ErrorUtils.ErrorInfo errInfo = ErrorUtils.fromResponse(result.purchaseResponse);
                    String error = errorMessage(errInfo);
                    finishPayment(b, purchaseResponse, error);
                } catch (Exception e) {
                    Log.e(TAG, " ", e);
                }
            }
        }
    }

    /**
     * Synchronized, and guarded by paymentStarted, so it runs once. An OPERATOR account with no
     * network fails at once, showing state 1 and then finishing with the bad-network message.
     */
    private synchronized void startPayment() {
        if (paymentStarted)
            return;
        paymentStarted = true;
        if ("OPERATOR".equals(selectedAccount.getType()) &&
                !NetworkUtils.isNetworkConnected(ProcessingPaymentActivity.this)) {
            showState(1, null);
            finishPayment(false, null, getString(R.string.dlg_operator_bad_network_message));
        } else {
            // Otherwise it only subscribes to the view model's start-purchase state with an empty
            // observer; the activity does nothing with the values that state emits.
            viewModel.getStartPurchaseState().observe(ProcessingPaymentActivity.this, aBoolean -> {
            });
        }
    }


    /**
     * Called from the waiting fragment's cancel button: it returns to the progress view and asks
     * the view model to run the cancel query.
     */
    private void cancelPurchase() {
        showProgressLayout();
        viewModel.startQuery(getString(R.string.cancel_purchase_message));
    }

    /**
     * Builds a single ProductQuantity whose quantity is the size of the id list, so three ids give
     * a quantity of 3.
     */
    private void setProducts(Product2 products) {
        if (products != null) {
            productName = products.getSubtitle();
            products.getExtraAmounts();
            purchaseItems = new ArrayList<>();

            purchaseProductId = products.getId();

            int numAvailable = products.getIdList().size();
            purchaseItems.add(new ProductQuantity(products, numAvailable));
        }
    }

}
