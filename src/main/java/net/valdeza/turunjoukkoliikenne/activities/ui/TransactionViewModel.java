/*
 * Keeps the user's bought-product list current by scheduling transaction requests on main-thread
 * handlers and publishing the results through LiveData. One second after construction it loads
 * cached products, then keeps refreshing server and shop info at an interval set by the age of the
 * cache. Each transaction result goes to scheduleNextRequest, which finds the earliest upcoming
 * product time. postTransactionsRequest then keeps a single pending request and replaces it only
 * with an earlier one. pause() drops posted tasks and resume() reposts the pending request with
 * the time it has left, using the target time held in requestState.
 */
package net.valdeza.turunjoukkoliikenne.activities.ui;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.auth.LocalPrefs;
import app.auth.Matcher;
import app.api.ResponseCache;
import app.api.ApiCallback;
import app.account.WalletSdk;
import errors.ErrorUtils;
import app.model.ApiResponse;
import app.model.BoughtProduct;
import app.model.PaymentOptions;
import app.security.AnalyticsLogger;
import app.security.TimeProvider;
import app.util.FormatUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class TransactionViewModel extends ViewModel {

    /**
     * One scheduled transaction request: timestamp is when it was scheduled and delay is the wait
     * in milliseconds, so timestamp + delay is the target time; tag is the cache mode passed to
     * the request.
     */
    static class CachedRequest implements Serializable {
        final long timestamp;
        final long delay;
        final String tag;

        CachedRequest(long delay, long timestamp, String tag) {
            this.timestamp = timestamp;
            this.delay = delay;
            this.tag = tag;
        }
    }

    /**
     * Latest transaction response; handleTransactionResult sets it for every status, errors
     * included.
     */
    private MutableLiveData<ApiResponse> products;
    private MutableLiveData<ApiResponse> loginResult;
    /**
     * Holds the scheduled request; set when a request is posted and reset to null when it starts
     * running.
     */
    private MutableLiveData<CachedRequest> requestState;
    private MutableLiveData<Boolean> errorSignal;
    // Flag to check if there is a request in progress
    private boolean requestInProgress = false;
    // Flag to check if this view model is cleared
    private boolean cleared = false;
    // Use a main thread handler for short running tasks.
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // A separate main thread handler for the delayed init task
    private final Handler timerHandler = new Handler(Looper.getMainLooper());
    // Task to make the next product list update
    private Runnable pendingRequest;
    // If true, then fast login is allowed to be done
    private boolean canFastLogin = false;
    // If true, fast login has already finished
    private boolean fastLoginDone = false;
    // If true, fast login is currently being executed
    private boolean fastLoginInProgress = false;
    // This flag signals if the activity is paused
    private boolean paused = false;
    // If true, the delayed init task has already run
    private boolean initDone = false;


    /**
     * Defers the first load by one second; resume() reposts this task if a pause removed it before
     * it ran.
     */
    public TransactionViewModel() {
        this.timerHandler.postDelayed(makeInitTask(), 1000);
    }

    private void logDebug(String msg) { }

    /**
     * We have to schedule next time when we know new transactions has to be updated
     * There are multiple values which can change the data update intervals here.
     * These values are:
     * - product signature refresh time
     * - product signature valid time
     * - product picture validity ( if product price > 0.0)
     * - product validity end
     */
    private void scheduleNextRequest(PaymentOptions paymentOptions) {
        // Nothing is scheduled while paused or while a request runs; handleTransactionResult calls
        // here again after clearing the in-progress flag.
        if (paused) {
            return;
        }
        if (isRequestInProgress()) {
            return;
        }
        long now = 0;
        ArrayList<BoughtProduct> listedActiveProducts = null;
        long transactionTime = 0;

        // Null options come from a missing or non-accept result: a retry goes out in 15 000 ms
        // with force_cache unless the view model was cleared.
        if (paymentOptions == null) {
            // The network update has failed at least once before we can schedule the next update
            // But lets schedule the next one anyway just to be sure.
            long delay = 15 * 1000;
            if (!cleared) {
                postTransactionsRequest(delay, "force_cache");
            }
            return;
        }

        listedActiveProducts = parseTransactions(paymentOptions);
        transactionTime = paymentOptions.getTimestamp();

        now = TimeProvider.getInstance().getCurrentTime();
        // Magic number so we can compare some timer "max" values
        long maxUpdateTimeLong = 5 * 60 * 60 * 1000 + now;
        long nextKeyUpdate = maxUpdateTimeLong;

        String caches = "cache_rules";

        logDebug("transactionTime is " + FormatUtils.formatHms(transactionTime));
        logDebug("currentServerTime is " + FormatUtils.formatHms(now));

        // Takes the earliest positive time among each costed product's start and extended end, the
        // priced-picture time and the end of validity; any hit switches the mode to
        // force_skip_cache. Example: now 10:00 and a costed product starting 10:30 and ending
        // 12:00 gives nextKeyUpdate 10:30, so the delay is 1 800 000 ms.
        if (listedActiveProducts != null) {
            for (int a = 0; a < listedActiveProducts.size(); a++) {
                BoughtProduct transaction = listedActiveProducts.get(a);
                long validFrom = transaction.getStartTimeMillis(transactionTime);
                long signatureRefreshTime = transaction.getEndTimeExtended(transactionTime);
                long productPictureValid = 0;
                if (transaction.getPrice() > 0.0)
                    productPictureValid = transaction.withPriceMillis(transactionTime);
                long validity = transaction.getEndTimeMillis();

                if (transaction.hasCost()) {
                    if (validFrom > 0 && validFrom < nextKeyUpdate) {
                        logDebug("signatureRefreshTime " + validity + " " + FormatUtils.formatDateTimeShort(validFrom));
                        nextKeyUpdate = validFrom;
                        caches = "force_skip_cache";
                    }
                    if (signatureRefreshTime > 0 && signatureRefreshTime < nextKeyUpdate) {
                        logDebug("signatureValidTime " + validity + " " + FormatUtils.formatDateTimeShort(signatureRefreshTime));
                        nextKeyUpdate = signatureRefreshTime;
                        caches = "force_skip_cache";
                    }
                }
                if (productPictureValid > 0) {
                    if (productPictureValid < nextKeyUpdate) {
                        logDebug("productPictureValid " + validity + " " + FormatUtils.formatDateTimeShort(productPictureValid));
                        nextKeyUpdate = productPictureValid;
                        caches = "force_skip_cache";
                    }
                }
                if (validity > 0) {
                    if (validity < nextKeyUpdate) {
                        logDebug("productvalidity " + validity + " " + FormatUtils.formatDateTimeShort(validity));
                        nextKeyUpdate = validity;
                        caches = "force_skip_cache";
                    }
                }
            }
        }

        logDebug("next transactions update time is : " + nextKeyUpdate + " " + FormatUtils.formatDateTimeShort(nextKeyUpdate));
        logDebug("now: " + now + " " + FormatUtils.formatDateTimeShort(now));
        // Now we have the time
        long delay = 5 * 60 * 60;
        if (nextKeyUpdate > 0) {
            delay = nextKeyUpdate - now;
            // A time already past, such as a product that ended at 9:59 when now is 10:00, gives a
            // delay of zero or less; 3 000 ms is used instead.
            if (delay <= 0) {
                logDebug("next refresh is negative "
                    + delay + " " + FormatUtils.formatDateTimeShort(nextKeyUpdate));
                // No more future dates, lets break the infinite loop
                delay = 3000;
            }
        }
        logDebug("next transactions update is in " + FormatUtils.formatHms(delay));
        postTransactionsRequest(delay, caches);
    }


    /**
     * Keeps at most one pending request by comparing the new target, now + delayMillis, with the
     * scheduled one and posting only when the new one is earlier. Example: a request posted at t=0
     * with a 60 s delay, then a call at t=10 s with 200 ms; 10.2 s is earlier than 60 s, so the
     * old task is removed and the new one posted. With no scheduled request the target to beat is
     * one hour ahead.
     */
    private void postTransactionsRequest(long delayMillis, String caches) {
        logDebug("postTransactionsRequest with delay " + delayMillis);
        if (paused) return;
        // A locked session starts autoLogin with a callback that returns false, and no request is
        // posted.
        if (!WalletSdk.getInstance().getConsumerSession().isUnlocked()) {
            Log.e("MainActivityVM", "OTP is broken when reloading transactions");
            WalletSdk.getInstance().getConsumerSession().autoLogin(TransactionViewModel::rejectCallback);
            return;
        }
        // Sanity check
        if (!WalletSdk.getInstance().getConsumerSession().hasStoredCredentials()) {
            Log.e("MainActivityVM", "No user exists when reloading transactions!");
            return;
        }

        long now = TimeProvider.getInstance().getCurrentTime();
        long nextUpdate = now + delayMillis;
        long oldNextUpdate = now + (60 * 60 * 1000);
        CachedRequest cachedRequest = getRequestState().getValue();
        // A scheduled force_cache tag carries over into the new request's cache mode.
        if (cachedRequest != null && cachedRequest.tag != null) {
            if (cachedRequest.tag.equals("force_cache")) {
                caches = "force_cache";
            }
            oldNextUpdate = cachedRequest.timestamp + cachedRequest.delay;
        }
        if (nextUpdate < oldNextUpdate) {
            // remove old tasks, there are better tasks to be done now.
            if (pendingRequest != null) {
                mainHandler.removeCallbacks(pendingRequest);
                // This removes every task on mainHandler, not just the pending request.
                mainHandler.removeCallbacksAndMessages(null);
            }
            // Stored before posting so resume() can work out the time left.
            getRequestState().setValue(
                new CachedRequest(delayMillis, now, caches)
            );
            pendingRequest = makeUpdateTask(caches);
            mainHandler.postDelayed(pendingRequest, delayMillis);
        } else {
            logDebug("Previous transaction" +
                " ongoing, no need to request again!"
                + " delay: " + oldNextUpdate + " tried : " + nextUpdate);
        }
    }

    private Runnable makeUpdateTask(String caches) {
        return () -> runTransactionUpdate(caches);
    }

    private Runnable makeInitTask() {
        return this::initRequests;
    }

    private static boolean rejectCallback(ApiResponse response) {
        return false;
    }


    /**
     * Clearing requestState makes the next postTransactionsRequest compare against now plus one
     * hour; the in-progress flag holds off scheduleNextRequest until handleTransactionResult
     * clears it.
     */
    private void runTransactionUpdate(String caches) {
        getRequestState().setValue(null);
        setRequestInProgress(true);
        WalletSdk.getInstance().getConsumerSession().getConsumerTransactions(makeResultCallback(),
            AnalyticsLogger.buildReference("user_update", "Transactions update " + caches), caches);
    }

    /**
     * The flag is read and written only through synchronized methods.
     */
    private synchronized void setRequestInProgress(boolean inProgress) {
        requestInProgress = inProgress;
    }

    /**
     * Posts loadPostLoginData after computeInitDelay; because onStateLoaded calls back here,
     * server and shop info keep refreshing in a loop. The task uses its own Handler, so pause()
     * does not remove it; loadPostLoginData checks cleared instead.
     */
    private void scheduleApiInit() {
        long delay = computeInitDelay();
        Runnable runnable = makeApiInitTask();
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(runnable, delay);
        afterInit();
    }

    private void afterInit() {
    }

    private Runnable makeApiInitTask() {
        return this::loadPostLoginData;
    }

    /**
     * The delay is 500 ms when the cached shopinfo is older than six hours, has an age of zero or
     * less, or no server info exists; otherwise it is the rest of the six-hour window. Example: a
     * cache two hours old gives 4 h = 14 400 000 ms.
     */
    private long computeInitDelay() {
        long delay = 500;

        boolean hasServer = WalletSdk.getInstance().hasServerInfo();
        long lastServerUpdate = ResponseCache.getCachedTime("shopinfo");
        long currentTime = TimeProvider.getInstance().getCurrentTime();
        long currentAge = currentTime - lastServerUpdate;
        long cacheTimeMillis = 6 * 60 * 60 * 1000;

        if (currentAge > cacheTimeMillis || currentAge <= 0 || !hasServer) {
            delay = 500;
        } else {
            delay = lastServerUpdate + cacheTimeMillis - currentTime;
        }
        logDebug("Post api init requests after " + delay + " msec");
        return delay;
    }

    private void initRequests() {
        // Set first so resume() no longer reposts the init task.
        initDone = true;
        loadCachedProducts();
        scheduleApiInit();
    }

    private void loadPostLoginData() {
        if (!cleared) {
            WalletSdk.getInstance().loadServerAndShopInfo(
                this::onStateLoaded,
                "force_skip_cache"
            );
        }
    }

    private boolean onStateLoaded(ApiResponse response) {
        scheduleApiInit();
        // Returning true follows the callback contract of loadServerAndShopInfo after the next
        // round is scheduled.
        return true;
    }

    private Matcher makeResultCallback() {
        return this::handleTransactionResult;
    }

    /**
     * A cached response both schedules the next request from its options and goes to products;
     * when nothing is cached it returns null and changes nothing.
     */
    ApiResponse readCachedProducts() {
        ApiResponse response = ResponseCache.getCachedTransaction();
        if (response != null) {
            PaymentOptions paymentOptions = (PaymentOptions) response.getData();
            scheduleNextRequest(paymentOptions);
            getProducts().setValue(response);
        }
        return response;
    }

    public void setErrorSignal(boolean closeActivity) {
        getErrorSignal().setValue(closeActivity);
    }

    /**
     * The 200 ms delay still passes through the earliest-wins check in postTransactionsRequest.
     */
    void requestTransactionsDelayed(String caches) {
        postTransactionsRequest(200, caches);
    }

    public void setCanFastLogin(Boolean canFastLogin) {
        this.canFastLogin = canFastLogin;
    }

    public void fastLogin() {
        // Returns early unless fast login is allowed and neither done nor running; either outcome
        // sets fastLoginDone, so later calls return early, and only success publishes to
        // loginResult.
        if (!canFastLogin || fastLoginDone || fastLoginInProgress) {
            return;
        }
        String reference = AnalyticsLogger.buildReference("login", "MainActivity fastLogin");
        HashMap<String, Object> map = new HashMap<>();
        map.put("reference", reference);

        WalletSdk.getInstance().queueRequest(new ApiCallback() {
            @Override public boolean onSuccess(ApiResponse response) {
                fastLoginDone = true;
                fastLoginInProgress = false;
                getLoginResult().setValue(response);
                return false;
            }

            @Override
            public boolean onError(ApiResponse response) {
                fastLoginDone = true;
                fastLoginInProgress = false;
                return false;
            }
        }, map, "force_skip_cache", false);
    }

    private ArrayList<BoughtProduct> parseTransactions(PaymentOptions paymentOptions) {
        // Returns an empty list when the options are null.
        ArrayList<BoughtProduct> listedActiveProducts = new ArrayList<>();
        if (paymentOptions != null) {
            listedActiveProducts = BoughtProduct.getActiveProducts(paymentOptions);
        }

        return listedActiveProducts;
    }

    void loadCachedProducts() {
        ApiResponse cached = readCachedProducts();
        // readCachedProducts already publishes a found response; this call also publishes null
        // when nothing is cached.
        getProducts().setValue(cached);
    }


    private synchronized boolean isRequestInProgress() {
        return requestInProgress;
    }

    private static boolean acceptCallback(ApiResponse response) {
        return true;
    }

    /**
     * Every response goes to products before its status is checked. Only accept yields
     * PaymentOptions; reject, pending, error and unknown statuses leave them null, so
     * scheduleNextRequest takes its 15 s force_cache retry. An error with result code 5 or 30
     * raises errorSignal with true. While paused it returns false without clearing the in-progress
     * flag or scheduling.
     */
    private boolean handleTransactionResult(ApiResponse response) {
        if (paused) {
            return false;
        }
        PaymentOptions paymentOptions = null;
        String status = response.getStatus();
        ErrorUtils.ErrorInfo info;
        getProducts().setValue(response);

        switch (status) {
            case "reject":
                info = ErrorUtils.fromResponse(response);
                Log.e("MainActivityVM",
                    "callback reject: " + info.getMessage());
                break;
            case "accept":
                paymentOptions = (PaymentOptions) response.getData();
                // Stored transaction stamps are dropped whenever a fresh list is accepted.
                clearTransactionStamps();

                WalletSdk.getInstance().getRequestManager()
                    .log("received_transactions",
                        "requestProducts status:" + response.getStatus());
                break;
            case "pending":
                // Have to wait
                break;
            case "error":
                if (response.getResultCode() == 5) {
                    Log.e("MainActivityVM","onComplete. Invalid login");
                    getErrorSignal().setValue(true);
                } else if (response.getResultCode() == 30) {
                    Log.e("MainActivityVM","onComplete. Wrong OTP");
                    getErrorSignal().setValue(true);
                }

                info = ErrorUtils.fromResponse(response);
                Log.e("MainActivityVM",
                    "callback reject: " + info.getMessage());
                break;
            default:
                Log.e("MainActivityVM","Error, in middle state.. ? ");
                break;
        }
        setRequestInProgress(false);
        scheduleNextRequest(paymentOptions);
        return true;
    }

    public MutableLiveData<ApiResponse> getProducts() {
        if (products == null) {
            products = new MutableLiveData<>();
        }
        return products;
    }

    public MutableLiveData<Boolean> getErrorSignal() {
        if (errorSignal == null) {
            errorSignal = new MutableLiveData<>();
        }
        return errorSignal;
    }

    public MutableLiveData<CachedRequest> getRequestState() {
        if (requestState == null) {
            requestState = new MutableLiveData<>();
            // Starts as null, so the first postTransactionsRequest falls back to the one-hour
            // target to beat.
            requestState.setValue(null);
        }
        return requestState;
    }

    public MutableLiveData<ApiResponse> getLoginResult() {
        if (loginResult == null) {
            loginResult = new MutableLiveData<>();
        }
        return loginResult;
    }

    /**
     * Reposts the init task if it has not run, and reposts the pending request with the time left,
     * clamped to zero so an overdue one runs at once. Example: scheduled at 10:00 for 30 minutes
     * and resumed at 10:20, it runs after 10 minutes.
     */
    public void resume() {
        paused = false;
        if (!initDone) {
            timerHandler.removeCallbacksAndMessages(null);
            timerHandler.postDelayed(makeInitTask(), 1000);
        }
        CachedRequest cachedRequest = getRequestState().getValue();
        if (cachedRequest != null && pendingRequest != null) {
            mainHandler.removeCallbacks(pendingRequest);
            long remaining = cachedRequest.timestamp + cachedRequest.delay
                - TimeProvider.getInstance().getCurrentTime();
            mainHandler.postDelayed(pendingRequest, Math.max(0, remaining));
        }
    }

    public void pause() {
        // Removes every posted task from both handlers but keeps pendingRequest and requestState
        // for resume().
        mainHandler.removeCallbacksAndMessages(null);
        timerHandler.removeCallbacksAndMessages(null);
        paused = true;
    }

    public void subscribeAccept() {
        // Refreshes server info with a callback that returns true.
        WalletSdk.getInstance().refreshServerInfo(TransactionViewModel::acceptCallback);
    }

    @Override
    protected void onCleared() {
        // Set first so that paths checking cleared stop posting new work.
        cleared = true;
        pause();
        mainHandler.removeCallbacks(null);
        timerHandler.removeCallbacks(null);
        super.onCleared();
    }

    /** Clear transaction_stamp_keys */
    public void clearTransactionStamps() {
        // Each name in the transaction_stamp_keys set is itself a preference key; each one is
        // removed, then the emptied set is stored back under the same name.
        LocalPrefs prefs = WalletSdk.getInstance().getConsumerSession().getUserCache();
        Set<String> keys = prefs.getStringSet("transaction_stamp_keys");
        for (String key : keys) {
            logDebug("removing key: " + key);
            prefs.remove(key);
        }
        keys.clear();
        // Reset the transaction keys.
        prefs.putStringSet("transaction_stamp_keys", keys);
    }
}
