package app.account;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import api.form.RequestForm;
import app.api.response.JsonRequestBuilder;
import app.api.response.PasswordForm;
import app.api.response.ResponseBuilderFactory;
import app.auth.Matcher;
import app.auth.Placeholder;
import app.auth.UserManager;
import app.auth.VirtualConsumerManager;
import app.callback.ActionCallback;
import app.api.ApiCallback;
import app.callback.ConnectionListener;
import app.model.PaymentAccount;
import app.model.PaymentMethod;
import app.model.PaymentOptions;
import app.model.PaymentRequest;
import app.model.ApiResponse;
import app.model.PaymentConfig;
import app.model.UserProfile;
import app.payment.account.AddPaymentAccountHandler;
import app.payment.account.ExternalIdManager;
import app.security.DeviceIdentity;
import app.security.LocationFinder;
import app.security.RequestConfig;
import app.security.TimeProvider;
import app.security.UrlBuilder;
import app.security.UserAgentBuilder;
import app.session.SessionStore;
import app.api.HttpApiTask;
import app.api.NetworkStatus;
import app.api.OnlineStatus;
import app.api.ResponseCache;
import app.api.UrlCallTask;
import api.request.ApiRequest;
import api.request.ProductQuantity;
import api.request.RequestQueue;
import api.request.RequestChain;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Main entry point of the payment library.
 */
@SuppressWarnings("WeakerAccess") //API METHODS
public final class WalletSdk {

    /**
     * The class has one shared instance from getInstance. Fields set up in the constructor are
     * ready at once. Context, files directory, device identity, statistics and session store stay
     * unset until initialize runs.
     */
    private final static String TAG = "WalletSdk";
    private final app.security.RequestQueue requestQueue;
    private final AddPaymentAccountHandler cache;
    private final ContextHolder contextHolder;

    private static WalletSdk instance;

    /**
     * Static and set only by initialize. getInstance, isConfigured, getAppUrl and ensureServerInfo
     * all read it. Once true, nothing here sets it back to false.
     */
    private static Boolean initialized = Boolean.FALSE;

    private ApiCallback listener;
    /**
     * baseUrl is the address for shop and consumer requests. apiUrl gates ensureServerInfo and is
     * pinged by checkOnline. Both start empty, and their setters ignore an empty value.
     */
    private String baseUrl = "";
    private String shopId = "";
    private String shopPassword = "";
    private String apiUrl = "";
    private UserManager consumerSession;
    private String packageName;
    private File filesDir;
    private DeviceIdentity deviceInfo = null;
    private ExternalIdManager statistics = null;
    private SessionStore sessionStore = null;
    private ArrayList<String> supportedLanguages = new ArrayList<>();
    private Placeholder localStorage;

    private String currentLanguage;

    /**
     * The default configured languages are en, fi, sv and ru in that order. initialize and
     * setUserLanguages can replace the list. Its order decides the order of getSupportedLanguages.
     */
    protected WalletSdk() {
        this.requestQueue = new app.security.RequestQueue();
        this.cache = new AddPaymentAccountHandler();
        this.packageName = "";
        this.contextHolder = new ContextHolder();
        supportedLanguages.add("en");
        supportedLanguages.add("fi");
        supportedLanguages.add("sv");
        supportedLanguages.add("ru");
        consumerSession = new UserManager();
        localStorage = new Placeholder();
    }

    /**
     * Get instance of this class
     *
     * @return SDK instance
     */
    public static synchronized WalletSdk getInstance() {
        // Created lazily on the first call. The method is synchronized, so concurrent first calls
        // share one instance.
        if (instance == null) {
            instance = new WalletSdk();
        }
        // The instance is returned even before initialize, and the log line is the only signal.
        // Until then the URLs are empty and the device identity is null.
        if (!initialized) {
            Log.e("WalletSdk", "WalletSdk class initialization is not done.");
        }
        return instance;
    }

    private void pingServer(final ConnectionListener listener, boolean fallback) {
        // With fallback true (checkOnline) the API URL is pinged. Otherwise (checkOnlineCached,
        // checkOnlineSilently, checkOnlineQuietly) the base URL is pinged.
        String ownAddress = getBaseUrl();
        if (fallback) {
            ownAddress = getApiUrl();
        }
        // Only null stops the ping. An empty URL still becomes "/ping".
        if (ownAddress == null) {
            return;
        }
        // Either form gets exactly one slash: "base/" and "base" both become "base/ping".
        if (ownAddress.endsWith("/")) {
            ownAddress = ownAddress + "ping";
        } else {
            ownAddress = ownAddress + "/ping";
        }
        Matcher callback = new Matcher() {
            @Override
            public boolean matches(ApiResponse response) {
                // A null response means no reply arrived. It is reported as offline with a fresh
                // error response carrying internal error code 1.
                if (response == null) {
                    OnlineStatus.getInstance().setMode("offline_mode");
                    ApiResponse errorResponse = new ApiResponse();
                    errorResponse.setInternalErrorCode(1);
                    errorResponse.setStatus("error");
                    listener.onOffline(errorResponse);
                    return true;
                }
                if (response.isAccepted()) {
                    OnlineStatus.getInstance().setMode("online_mode");
                    listener.onOnline();
                    return true;
                }
                // A server error also switches to offline mode, and the same internal error code 1
                // is stamped onto the received response.
                if (response.isError()) {
                    OnlineStatus.getInstance().setMode("offline_mode");
                    response.setInternalErrorCode(1);
                    listener.onOffline(response);
                    return true;
                }
                // Any other response counts as online. It returns false, unlike the null, accepted
                // and error branches, which return true.
                OnlineStatus.getInstance().setMode("online_mode");
                listener.onOnline();
                return false;
            }
        };
        UrlCallTask task = new UrlCallTask(ownAddress, callback);
        task.start();
    }

    private synchronized void setBaseUrl(String url) {
        // An empty URL leaves the previous value in place. Null is not guarded and throws on
        // isEmpty.
        if (!url.isEmpty()) {
            this.baseUrl = url;
        }
    }

    private synchronized String resolveLanguage() {
        PaymentConfig serverInfo = ResponseCache.getCachedServerInfo();
        // Works on a copy, so the configured list is not shrunk by the removals below while it is
        // being iterated.
        ArrayList<String> supportedLanguagesMerc = new ArrayList<>(supportedLanguages);
        String consumerLanguage = null;
        // Candidates are tried in order: stored consumer language, then device language, then
        // "en". A candidate is used only if it is in the filtered list. The device language is
        // read only when no consumer language is stored. A stored but unsupported consumer
        // language therefore falls straight through to "en".
        if (getConsumerSession().isLanguageSet()) {
            consumerLanguage = getConsumerSession().getStoredLanguage();
        }
        String deviceLanguage = null;
        if (consumerLanguage == null) {
            deviceLanguage = getDeviceLanguage();
        }
        String shopLanguage = null;
        if (serverInfo != null) {
            ArrayList<String> serverLanguages = serverInfo.getCodes();
            // Keeps only the configured languages that the server also lists, in configured order.
            // Example: configured [en, fi, sv, ru] and server [fi, en] leave [en, fi].
            for (String lang : supportedLanguages) {
                if (!serverLanguages.contains(lang)) {
                    supportedLanguagesMerc.remove(lang);
                }
            }
        } else {
            // Without server info the configured list itself is used
            supportedLanguagesMerc = supportedLanguages;
        }
        // An empty intersection still leaves "en" as a candidate.
        if (supportedLanguagesMerc.isEmpty()) {
            supportedLanguagesMerc.add("en");
        }
        // Example with filtered list [en, fi]: stored "sv" gives "en". Nothing stored with device
        // "fi" gives "fi". Nothing stored with device "de" gives "en".
        if (consumerLanguage != null && supportedLanguagesMerc.contains(consumerLanguage)) {
            shopLanguage = consumerLanguage;
        }
        if (shopLanguage == null && deviceLanguage != null && supportedLanguagesMerc.contains(deviceLanguage)) {
            shopLanguage = deviceLanguage;
        }
        if (shopLanguage == null) {
            shopLanguage = "en";
        }
        // The result is written back to the consumer session only when server info is cached.
        // contains is a substring test, so any stored value that contains the result is left
        // unchanged.
        if (serverInfo != null) {
            if (WalletSdk.getInstance().getConsumerSession().isLanguageSet()) {
                if (!WalletSdk.getInstance().getConsumerSession().getStoredLanguage().contains(shopLanguage)) {
                    getConsumerSession().setConsumerLanguage(shopLanguage);
                }
            } else {
                getConsumerSession().setConsumerLanguage(shopLanguage);
            }
        }
        return shopLanguage;
    }

    private void setAppIdentifier(String value) {
        // The application identifier also becomes the shared auth token of HttpApiTask.
        this.packageName = value;
        HttpApiTask.setAuthToken(value);
    }

    private boolean isConfigured() {
        // The shop getters return null unless all of these hold: initialize has run, shop info is
        // cached, and shop id and password are both non-empty.
        return initialized
                && ResponseCache.getCachedShopInfo() != null
                && getShopId() != null && !getShopId().isEmpty()
                && getShopPassword() != null && !getShopPassword().isEmpty();
    }

    /**
     * Send consumer stamp request once server info check has finished.
     *
     * @param listener API callback for status messages
     * @param cacheSettings caching settings
     * @param consumerId id value of the stamp
     * @param requestCode stamper value, sent only when not null
     * @param data extra request parameters
     * @param action status action string
     * @param result Result of the server info check
     * @param response Response of the server info check
     */
    private void sendConsumerStamp(final ApiCallback listener, final String cacheSettings,
                                   final String consumerId, final String requestCode, final HashMap data, final String action,
                                   boolean result, final ApiResponse response) {
        // A failed server-info check is forwarded to onError with its response, and no stamp
        // request is sent.
        if (!result) {
            listener.onError(response);
            return;
        }
        HttpApiTask request = new HttpApiTask(getBaseUrl(), listener);
        ApiRequest requestData = new ApiRequest("consumerstamp",
                ResponseBuilderFactory.requestBuilder(), ResponseBuilderFactory.simpleRequestBuilder(),
                cacheSettings, null);
        requestData.putParam("id", consumerId);
        // The stamper parameter is sent only for a non-null request code. The id is always sent,
        // even when null.
        if (requestCode != null) {
            requestData.putParam("stamper", requestCode);
        }
        // A fresh request id is built before it is read below, so the default reference is unique
        // to this call.
        ApiRequest.buildRequestId();
        // The default reference is added only when data is non-null and has no "reference" key. A
        // null map gets no reference at all.
        if (data != null && !data.containsKey("reference")) {
            requestData.putParam("reference", ApiRequest.getRequestId());
        }
        String appAction = action;
        requestData.putParam("action", appAction);
        requestData.putParam("login_identity", getConsumerSession().getLoginIdentity());
        // Caller data is added after the fixed parameters id, stamper, reference, action and login
        // identity.
        requestData.putAllParams(data);
        request.submit(requestData);
    }

    /**
     * Get APP URL string value
     * @return String value for APP
     */
    public String getAppUrl() {
        // Stays empty until initialize has run and server info is cached.
        String type = "";
        if (initialized) {
            PaymentConfig messageData = ResponseCache.getCachedServerInfo();
            if (messageData != null) {
                type = messageData.getTitle();
            }
        }
        return type;
    }

    /**
     * Get Consumer Data.
     * @param listener Callback value for APP
     * @param cacheSettings Caching configuration
     * @param consumerId Consumer ID
     * @param requestCode Request code
     * @param data Data map
     */
    public void getConsumerData(Matcher listener, String cacheSettings, String consumerId, String requestCode, HashMap<String, String> data) {
        String baseUrl = WalletSdk.getInstance().getApiUrl();
        if (baseUrl == null || baseUrl.length() == 0) {
            listener.matches(new ApiResponse("consumerget", 8194, ""));
            return;
        }
        getConsumerSession().loginOauth(listener, cacheSettings, consumerId, requestCode, data);
    }

    /**
     * Get PaymentOptions from cache
     * @return PaymentOptions data for account
     */
    public PaymentOptions getAccountInfo() {
        ApiResponse response = ResponseCache.getCachedTransaction();
        if (response != null) {
            // Null when no transaction response is cached.
            return response.getTypedData(PaymentOptions.class);
        }
        return null;
    }

    /**
     * Run if online
     * @param listener Callback value for async online/offline
     * @return Result of the consumer session check
     */
    public boolean runIfOnline(ActionCallback listener) {
        return WalletSdk.getInstance().consumerSession.clearCache(listener);
    }

    /**
     * Get current application context
     * @return Android Application context
     */
    public Context getContext() {
        return contextHolder.get();
    }

    /**
     * Check authentication status
     * @return boolean Authenticated or not
     */
    public boolean hasActiveSession() {
        return getConsumerSession().isSessionActive();
    }

    /**
     * Get device country code. Fallback to Finland (FI) if not found
     *
     * @return Device country code
     */
    public synchronized String getCountryCode() {
        // The default locale is tried first. Then comes the app configuration, which uses the
        // first locale in the list on N and later.
        String countryCode = Locale.getDefault().getCountry();
        Locale locale = null;
        if (countryCode == null || countryCode.length() == 0) {
            try {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                    locale = getContext().getResources().getConfiguration().getLocales().get(0);
                } else {
                    locale = getContext().getResources().getConfiguration().locale;
                }
            } catch (Exception e) {
                // A missing context or configuration is logged, and the "fi" fallback below is
                // used.
                Log.e("WalletSdk", "Exception getting configuration", e);
            }
            if (locale != null) {
                countryCode = locale.getCountry();
            }
        }
        // The result is always lower case, e.g. "FI" becomes "fi".
        if (countryCode == null || countryCode.isEmpty()) {
            countryCode = "fi";
        }
        return countryCode.toLowerCase();
    }

    /**
     * Load consumer data from server
     * @param listener Async callback function
     * @param cacheSettings Caching data
     * @param consumerId Consumer ID
     * @param requestCode Request flag
     */
    public synchronized void loadConsumerData(Matcher listener, String cacheSettings, String consumerId, boolean requestCode) {
        getConsumerSession().queryConsumer(listener, cacheSettings, consumerId, requestCode);
    }

    /**
     * Get current language
     * @return Current language
     */
    public synchronized String getCurrentLanguage() {
        // Recomputed on every call, so it follows changes to the cached server info and the stored
        // consumer language. It may also write the result back to the consumer session.
        currentLanguage = resolveLanguage();
        return currentLanguage;
    }

    /**
     * Query account
     * @param listener Async callback value
     * @param queryId Consumer ID
     * @param queryDetails Cache settings
     */
    public synchronized void queryAccount(final Matcher listener, final String queryId, final String queryDetails) {
        // The query is sent only after server info is available. A failed check goes to the
        // listener with its response.
        WalletSdk.getInstance().ensureServerInfo(new ResultCallback() {
            @Override
            public void onResult(boolean status, ApiResponse response) {
                if (!status) {
                    listener.matches(response);
                    return;
                }

                HttpApiTask request = new HttpApiTask(WalletSdk.this.getBaseUrl(), new ApiCallback() {
                    @Override
                    public boolean onSuccess(ApiResponse response) {
                        listener.matches(response);
                        return true;
                    }

                    @Override
                    public boolean onError(ApiResponse response) {
                        listener.matches(response);
                        return true;
                    }
                });
                ApiRequest requestData = new ApiRequest("query",
                        ResponseBuilderFactory.requestBuilder(), ResponseBuilderFactory.paymentBuilder(),
                        queryDetails, null);
                // Both the success and error responses of the query reach the same listener.
                requestData.putParam("login_identity", WalletSdk.this.getConsumerSession().getLoginIdentity());
                requestData.putParam("id", queryId);
                request.submit(requestData);
            }
        });
    }

    public String getApiUrl() {
        return this.apiUrl;
    }

    /**
     * Get User agent String
     * @return User agent string value
     */
    public String getUserAgent() {
        // deviceInfo is null until initialize runs, so this requires initialization first.
        return new UserAgentBuilder().generateSignature(deviceInfo.getDeviceId(),
                deviceInfo.getDeviceModelSuffix(),
                deviceInfo.getBluetoothNameSuffix());
    }

    /**
     * Get consumer account
     * @return Payment account data
     */
    public PaymentAccount getConsumerAccount() {
        return getInstance().getConsumerSession().getCurrentConsumer();
    }

    /**
     * Check authentication status
     * @return boolean Authenticated or not
     */
    public boolean isAuthenticated() {
        return getConsumerSession().isVerifiedUser();
    }

    /**
     * Return Application id string value
     * @return app id value as string
     */
    public String getAppId () {
        // Requires initialize first, because deviceInfo is created there.
        return getInstance().deviceInfo.getDeviceId();
    }

    /**
     * Check if PIN/OTP is required
     * @return is pin required
     */
    public boolean isPinRequired() {
        return getConsumerSession().isPasswordSet();
    }

    /**
     * Get device language
     * @return Device language string
     */
    public String getDeviceLanguage() {
        String deviceLanguage = null;
        // Reads the system configuration rather than the app context, so it works without a stored
        // context. On N and later, the first locale in the list is used.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            deviceLanguage = Resources.getSystem().getConfiguration().getLocales().get(0).getLanguage();
        } else {
            deviceLanguage = Resources.getSystem().getConfiguration().locale.getLanguage();
        }
        return deviceLanguage;
    }

    /**
     * Request defined permissions for App.
     * @param activity current app activity
     * @param listener api callback for system calls
     * @param permission permission id
     */
    public void requestPermission(Activity activity, ApiCallback listener, String permission) {
        if (activity == null) {
            Log.e(TAG, "Do nothing. No activity given");
            return;
        }
        // A null listener keeps the previously registered one, so a later call can omit it.
        this.listener = listener == null ? this.listener : listener;
        // When no rationale is needed, the system request is made. AppInfo.permissionCodes must
        // hold the permission, because its value is unboxed as the request code.
        if (!androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            androidx.core.app.ActivityCompat.requestPermissions(activity, new String[]{permission}, AppInfo.permissionCodes.get(permission));
        } else {
            // When a rationale should be shown, the registered listener gets onError with the
            // permission string as data.
            ApiResponse response = new ApiResponse();
            response.setData(permission);
            ApiCallback callback = this.listener;
            if (callback != null) {
                callback.onError(response);
            }
        }
    }

    /**
     * Get file storage directory.
     * @return file storage directory location
     */
    public File getFilesDir() {
        return this.filesDir;
    }

    /**
     * Reset user session
     */
    public void resetConsumer () {
        getConsumerSession().refreshSession();
    }

    /**
     * Get device identity string
     * @return Device identity string value
     */
    public String getDeviceId() {
        // Requires initialize first, because deviceInfo is created there.
        return getInstance().deviceInfo.getIdentityString();
    }

    /**
     * Request URL action
     * @param url URL location for request
     * @param listener Listener for async call
     */
    public void requestUrl(String url, Matcher listener) {
        UrlCallTask task = new UrlCallTask(url, listener);
        task.start();
    }

    /**
     * Request manager instance
     * @return Request manager instance
     */
    public app.security.RequestQueue getRequestManager() {
        return this.requestQueue;
    }

    /**
     * Check if server is online
     * @param listener API callback value
     */
    public synchronized void checkOnline(ConnectionListener listener) {
        pingServer(listener, true);
    }

    /**
     * Return User login identity value.
     * @return user login identity value as string
     */
    public String getLoginIdentity() {
        return getConsumerSession().getLoginIdentity();
    }

    /**
     * Run ping server for checking online/offline status
     * @param listener Api callback value
     */
    public synchronized void checkOnlineCached(ConnectionListener listener) {
        pingServer(listener, false);
    }

    /**
     * Get Merchant name
     * @return Merchant name string value
     */
    public synchronized String getMerchantName() {
        // Null until isConfigured holds. After that, shop info is cached and data is not null.
        if (!isConfigured()) {
            return null;
        }
        PaymentRequest data = ResponseCache.getCachedShopInfo();
        return data.getMethod().getDefaultName();
    }

    /**
     * Ping the base URL for checking online/offline status
     * @param listener API callback value
     */
    public synchronized void checkOnlineSilently(ConnectionListener listener) {
        pingServer(listener, false);
    }

    /**
     * Get shop address string
     * @return Shop address string value
     */
    public synchronized String getShopAddress() {
        if (!isConfigured()) {
            return null;
        }
        PaymentRequest data = ResponseCache.getCachedShopInfo();
        return data.getMethod().getDefaultDescription();
    }

    /**
     * Ping the base URL for checking online/offline status
     * @param listener API callback value
     */
    public synchronized void checkOnlineQuietly(ConnectionListener listener) {
        pingServer(listener, false);
    }

    /**
     * Get merchant email address
     * @return String value for merchant email address
     */
    public synchronized String getShopEmail() {
        if (!isConfigured()) {
            return null;
        }
        PaymentRequest data = ResponseCache.getCachedShopInfo();
        return data.getMethod().getShortName();
    }

    /**
     * Check if server info cached
     * @return boolean True if server info is cached or False if not
     */
    public boolean hasServerInfo() {
        try {
            // Both the serverinfo and shopinfo responses must be cached. Any exception from the
            // cache counts as false.
            ApiResponse response = ResponseCache.getCachedMessage("serverinfo");
            ApiResponse rImpl = ResponseCache.getCachedMessage("shopinfo");
            return rImpl != null && response != null;
        } catch (Exception e) {
            Log.e(TAG, "ERROR NO INFO", e);
        }
        return false;
    }

    /**
     * Get merchant key
     * @return String value for merchant key
     */
    public synchronized String getShopKey() {
        if (!isConfigured()) {
            return null;
        }
        PaymentRequest data = ResponseCache.getCachedShopInfo();
        return data.getMethod().getShortDescription();
    }

    /**
     * Get shop id
     * @return String value for shop id
     */
    public synchronized String getShopId() {
        return shopId;
    }

    /**
     * Set/unset periodic verification.
     * @param value True = enable, False = disable.
     */
    public void setTestMode(boolean value) {
        getConsumerSession().setOtpVerified(value);
    }

    /**
     * Get merchant password
     * @return String value for merchant password
     */
    public synchronized String getShopPassword() {
        return shopPassword;
    }

    /**
     * Set API URL
     * @param value String value of url
     */
    public void setApiUrl(String value) {
        // An empty value keeps the previous URL and is only logged. Null is not guarded.
        if (!value.isEmpty()) {
            this.apiUrl = value;
        } else {
            Log.e(TAG, "API URL is EMPTY!!!!!");
        }
    }

    /**
     * Get payment URL
     * @return Payment URL string value
     */
    public String getPaymentUrl() {
        PaymentRequest info = ResponseCache.getCachedShopInfo();
        // Empty when shop info is not cached or has no reference. Otherwise the URL is built from
        // the reference and the payment method codes.
        if (info == null) {
            return "";
        }
        String shop = info.getReference();
        ArrayList<String> payMethods = info.getCodes();
        if (shop == null || shop.length() == 0) {
            return "";
        }
        return UrlBuilder.buildUrl(shop, payMethods);
    }

    /**
     * No operation.
     * @param string ignored
     */
    public void setNoOp(String string) {
        // Intentionally empty.
    }

    /**
     * Get merchant
     * @return Method data
     */
    public synchronized PaymentMethod getMerchant() {
        if (!isConfigured()) {
            return null;
        }
        PaymentRequest data = ResponseCache.getCachedShopInfo();
        return data.getMethod();
    }

    /**
     * Get consumer token
     * @return Consumer token string value
     */
    public String getConsumerToken() {
        return getConsumerSession().getOtp();
    }

    /**
     * Set consumer id string.
     * @param value Value of consumer id
     */
    public void setConsumerId(String value) {
        getConsumerSession().setConsumerId(value);
    }

    /**
     * Get web url string value.
     * @return Web url string value
     */
    public String getWebUrl() {
        PaymentRequest info = ResponseCache.getCachedShopInfo();
        if (info == null) {
            return "";
        }
        String url = info.getCurrencyCode();
        // An empty base gives an empty web URL, without adding a language or query.
        if (url.equals("")) {
            return url;
        }
        // Only en, fi and sv have their own path. Any other current language, such as "ru", uses
        // "en".
        String[] languageList = {"en", "fi", "sv"};
        String language = "en";
        String currentLang = getCurrentLanguage();
        for (int i = 0; i < 3; i++) {
            if (languageList[i].equals(currentLang)) {
                language = languageList[i];
            }
        }
        String email = "";
        // The login identity is sent only when email is required and no virtual consumer is in
        // use. Otherwise the stored email is used, and only when a stored login exists.
        if (isEmailRequired() && !VirtualConsumerManager.getInstance().isVirtualConsumerInUse()) {
            email = getLoginIdentity();
        } else {
            if (hasStoredLogin()) {
                if (getConsumerSession().getSetting("email") != null) {
                    email = getConsumerSession().getSetting("email");
                }
            }
        }
        String from = "";
        LocationFinder locationFinder = LocationFinder.getInstance();
        // Coordinates are appended only when location data exists and holds both values, as
        // "&fromCoords=lat,lon".
        if (locationFinder != null) {
            HashMap<String, String> locationData = locationFinder.getLocationData();
            if (!locationData.isEmpty()) {
                String lon = locationData.get("LONGITUDE");
                String lat = locationData.get("LATITUDE");
                if (lon != null && lat != null) {
                    from = "&fromCoords=" + lat + "," + lon;
                }
            }
        }
        String emailData = Uri.encode(email);
        if (emailData == null) {
            emailData = "";
        }

        return url + "{lang}?utm_source=walletsdk&utm_medium=app&from=&email={email}{from}"
                .replace("{lang}", language)
                .replace("{email}", emailData)
                .replace("{from}", from);
    }

    /**
     * Set consumer name
     * @param value Name string
     */
    public void setConsumerName(String value) {
        getConsumerSession().setConsumerName(value);
    }

    /**
     * Get consumer PIN value
     * @return Pin code as String value
     */
    public String getConsumerPin() {
        return getConsumerSession().getUserCacheKey();
    }

    /**
     * Set consumer PIN value
     * @param value PIN code as String value
     */
    public void setConsumerPin(String value) {
        getConsumerSession().setPassword(value);
    }

    /**
     * Get session store
     * @return Session store instance
     */
    public SessionStore getSessionStore() {
        return this.sessionStore;
    }

    /**
     * Set remember me flag
     * @param value boolean defining rememberMe
     */
    public void setRememberMe(boolean value) {
        getConsumerSession().setRememberMe(value);
    }

    /**
     * Get consumer session token
     * @return Session token as String value
     */
    public String getSessionToken() {
        return getConsumerSession().getLastLoginTime();
    }

    /**
     * Set consumer email address.
     * @param value Email address string
     */
    public void setConsumerEmail(String value) {
        getConsumerSession().setSessionId(value);
    }

    /**
     * Check if user is logged in
     * @return boolean - User logged in or not
     */
    public boolean isLoggedIn() {
        // True only when every check passes. Both server and shop info must be cached. The OTP
        // must be non-empty and the session ready and initialized. Consumer and transaction
        // responses must be cached, the session live and remember-me set. The session must not
        // report isSignedIn.
        if (!getInstance().hasServerInfo()) {
            return false;
        }
        if (getConsumerSession() == null) {
            return false;
        }
        boolean status = getConsumerSession().isSessionInitialized();
        if (getConsumerSession() == null) {
            return false;
        }
        if (getConsumerSession().getOtp() == null) {
            return false;
        }
        if (getConsumerSession().getOtp().isEmpty()) {
            return false;
        }
        if (!getConsumerSession().isReady()) {
            return false;
        }
        if (!status) {
            return false;
        }
        ApiResponse cacheData = ResponseCache.getCachedConsumer();
        ApiResponse tData = ResponseCache.getCachedTransaction();
        if (cacheData == null || tData == null) {
            return false;
        }
        boolean sessionStatus = getInstance().hasActiveSession();
        boolean rememberStatus = getConsumerSession().isRememberMe();
        if (getConsumerSession().isSignedIn()) {
            return false;
        }
        if (!sessionStatus) {
            return false;
        }
        if (!rememberStatus) {
            return false;
        }
        // Cached consumer data younger than three hours
        if (TimeProvider.getInstance().getCurrentTime() - cacheData.getLongTimestamp() < 10800000L) {
            // 10800000 ms is 3 × 60 × 60 × 1000. Inside that window, an accepted consumer response
            // with providers, or a busy session, reports not logged in. Older cached data skips
            // both checks.
            if (cacheData.isAccepted() && (!cacheData.getTypedData(UserProfile.class).getEntries().isEmpty())) {
                return false;
            }
            if (getConsumerSession().isConfigured()){
                return false;
            }
        }
        return true;
    }

    /**
     * Get consumer locale data.
     * @return locale data string value
     */
    public String getConsumerLocale() {
        return getConsumerSession().getAuthToken();
    }

    /**
     * Set the region settings file name (asset file of the chosen region).
     * @param value asset file name
     */
    public void setConsumerAddress(String value) {
        getConsumerSession().setDeviceId(value);
    }

    /**
     * Get the region settings file stored by setConsumerAddress
     * @return asset file name of the chosen region, empty when none is stored
     */
    public String getRegion() {
        return getConsumerSession().getPendingToken();
    }

    /**
     * Check if server info exists or try to load it if doesn't exists
     * @param listener Callback for async execution
     */
    public void ensureServerInfo(final ResultCallback listener) {
        String baseUrl = WalletSdk.getInstance().getApiUrl();
        // An empty API URL and a missing initialize both report code 8345 with the same message.
        if (baseUrl == null || baseUrl.length() == 0) {
            listener.onResult(false, new ApiResponse("serverinfo", 8345, "APP NOT INITIALIZED!"));
        } else if (!initialized) {
            listener.onResult(false, new ApiResponse("serverinfo", 8345, "APP NOT INITIALIZED!"));
        } else {
            if (!hasServerInfo()) {
                WalletSdk.getInstance().refreshServerInfo(new Matcher() {
                    @Override
                    public boolean matches(ApiResponse data) {
                        listener.onResult(hasServerInfo(), data);
                        return true;
                    }
                });
            } else {
                listener.onResult(true, null);
            }
        }
    }

    /**
     * Interface for server info result handling
     */
    public interface ResultCallback {
        /**
         * Callback function for API call
         * @param status Status of the call
         * @param data API response object
         */
        void onResult(boolean status, ApiResponse data);
    }

    /**
     * Get consumer country string value.
     * @return Country string value
     */
    public String getConsumerCountry() {
        return getConsumerSession().getRefreshToken();
    }

    /**
     * Set consumer locale string value.
     * @param value Locale string value
     */
    public void setConsumerLocale(String value) {
        getConsumerSession().setEmail(value);
    }

    /**
     * Online state check
     * @return True if online
     */
    public synchronized boolean isOnline() {
        return NetworkStatus.isOnline(this.getContext());
    }

    /**
     * Get shop currency code string
     * @return Currency code string (EUR)
     */
    public synchronized String getShopCurrency() {
        if (!isConfigured()) {
            return null;
        }
        PaymentRequest data = ResponseCache.getCachedShopInfo();
        return data.getMethod().getName();
    }

    /**
     * Set application callback
     * @param callback sdk api callback
     */
    public void setCallback(ApiCallback callback) {
        this.listener = callback;
    }

    /**
     * Validate account data
     * @param listener Callback value
     * @param account Account to validate
     * @return True if account is valid or not
     */
    public synchronized boolean validateAccount(Matcher listener, PaymentAccount account) {
        // Checks run in order and stop at the first failure, each reported to the listener. Code 9
        // means a null account, missing shop info or missing merchant. Code 23 means the merchant
        // does not allow the account type. Code 1 means server info is not cached.
        if (account == null) {
            listener.matches(new ApiResponse("consumerget", 9, "ConsumerAccount must be not null."));
            return false;
        }
        if (ResponseCache.getCachedShopInfo() == null) {
            listener.matches(new ApiResponse("shopinfo", 9, "Shop must be not null."));
            return false;
        }
        if (hasServerInfo()) {
            PaymentMethod merchant = WalletSdk.getInstance().getMerchant();
            if (merchant == null) {
                listener.matches(new ApiResponse("shopinfo", 9, "Merchant must not be null"));
                return false;
            }
            String accountType = account.getType();
            boolean status = false;
            if (merchant.getId().equals(ResponseCache.getCachedShopInfo().getMethod().getId())) {
                status = merchant.isAllowed(accountType);
            }
            if (status) {
                return true;
            }
            listener.matches(new ApiResponse("consumerget", 23, ""));
            return false;
        }
        listener.matches(new ApiResponse("consumerget", 1, ""));
        return false;
    }

    /**
     * Get shop description string
     * @return Shop description string
     */
    public synchronized String getShopDescription() {
        if (!isConfigured()) {
            return null;
        }
        PaymentRequest data = ResponseCache.getCachedShopInfo();
        return data.getMethod().getDescription();
    }

    /**
     * Set used languages
     * @param languageList List of language codes
     */
    public synchronized void setUserLanguages(ArrayList<String> languageList) {
        // The list is kept by reference, not copied. Later changes by the caller affect language
        // resolution.
        supportedLanguages = languageList;
    }

    /**
     * Check if required permission is granted
     * @param permission Permission ID
     * @return Return permission status as boolean
     */
    public boolean hasPermission(String permission) {
        // 0 is PackageManager.PERMISSION_GRANTED. This requires a stored context.
        return contextHolder.get().checkCallingOrSelfPermission(permission) == 0;
    }

    /**
     * Get merchant logo in string format
     * @return Merchant logo in string format
     */
    public String getShopLogo() {
        PaymentRequest info = ResponseCache.getCachedShopInfo();
        if (info == null) {
            return "";
        }
        return info.getOrderId();
    }

    /**
     * Set consumer verification method value.
     * @param value Value for verification method
     */
    public void setVerificationMethod(int value) {
        getConsumerSession().setLoginAttempts(value);
    }

    /**
     * Get integer settings value
     * @param key Key value
     * @return Integer value as requested
     */
    public int getIntSetting(String key) {
        return getConsumerSession().getRetryCount(key);
    }

    /**
     * Get shop products
     * @param listener Async callback interface
     * @param version Cache settings
     */
    public synchronized void requestShopProducts(Matcher listener, String version) {
        // A single-request chain started against the base URL, with the login identity as its only
        // extra parameter.
        RequestChain queue = new RequestChain(listener, true);
        ApiRequest request = new ApiRequest("consumershopproduct",
                ResponseBuilderFactory.requestBuilder(), ResponseBuilderFactory.simpleRequestBuilder(),
                version, null);
        request.putParam("login_identity", getConsumerSession().getLoginIdentity());
        queue.add(request);
        queue.start(getBaseUrl());
    }

    /**
     * Check if network is connected
     * @param context Application context value
     * @return True/False
     */
    public synchronized boolean isNetworkConnected(Context context) {
        return NetworkStatus.isBackgroundRestricted(context);
    }

    /**
     * Get supported languages
     * @return List containing supported languages as ISO language strings
     */
    public synchronized ArrayList<String> getSupportedLanguages() {
        // Without cached server info the server list stays empty, so the result is empty.
        // Otherwise it holds the configured languages the server also lists, in configured order:
        // [en, fi, sv, ru] against [fi, en] gives [en, fi].
        ArrayList<String> supportedLanguagesShop = new ArrayList<>();
        PaymentConfig serverInfo = ResponseCache.getCachedServerInfo();
        if (serverInfo != null) {
            supportedLanguagesShop = serverInfo.getCodes();
        }
        ArrayList<String> supportedLanguagesMerc = new ArrayList<>(supportedLanguages);
        for (String lang : supportedLanguages) {
            if (!supportedLanguagesShop.contains(lang)) {
                supportedLanguagesMerc.remove(lang);
            }
        }
        return supportedLanguagesMerc;
    }

    /**
     * Enable/disable verbose logging.
     * @param value Logging state
     */
    public void setDebugLogging(boolean value) {
        getConsumerSession().setVerificationPending(value);
    }

    /**
     * Clear SDK cache
     */
    public void clearCache() {
        getConsumerSession().clearSession();
    }

    /**
     * Get Shop description in string format
     * @return Shop description in string format
     */
    public String getShopDescriptionText() {
        PaymentRequest info = ResponseCache.getCachedShopInfo();
        if (info == null) {
            return "";
        }
        String lang = getCurrentLanguage();
        JSONObject json = info.getJson();
        String message = "";
        if (json != null) {
            if (json.length() > 0) {
                // A missing current language falls back to "en". If that is missing too, or the
                // JSON is null or empty, the result is "".
                if (!json.has(lang)) {
                    lang = "en";
                    if (!json.has(lang)) {
                        return message;
                    }
                }
                message = json.optString(lang, "");
            }
        }
        return message;
    }

    /**
     * Set consumer country code
     * @param value Country code
     */
    public void setConsumerCountry(String value) {
        getConsumerSession().setDeviceToken(value);
    }

    /**
     * Clear consumer login from session.
     */
    public void clearLogin() {
        getConsumerSession().resetSession();
    }

    /**
     * Get Statistics handler
     * @return Statistics helper class object
     */
    public ExternalIdManager getStatistics() {
        return this.statistics;
    }

    /**
     * Set consumer hint message
     * @param value String value for message
     */
    public void setConsumerHint(String value) {
        getConsumerSession().setStoredPassword(value);
    }

    /**
     * Create Consumer Account
     * @param listener API callback value
     * @param account Payment account filled
     * @param queryId Consumer ID value
     */
    public synchronized void createConsumerAccount(Matcher listener, PaymentAccount account, String queryId) {
        HashMap<String, Object> data = new HashMap<>();
        RequestForm entity = new JsonRequestBuilder();
        entity.reset();
        // Type and number are sent only when set. The index "+" is always sent.
        if (account.getType() != null) {
            entity.put("type", account.getType());
        }
        if (account.getNumber() != null) {
            entity.put("number", account.getNumber());
        }
        entity.put("index", "+");
        data.put("consumer_account", entity.getEntity());
        getConsumerSession().setConsumerData(listener, data, queryId);
    }

    /**
     * Get Application identification string
     * @return Application identification string
     */
    public String getAppIdentifier() {
        return packageName;
    }

    /**
     * Set consumer login ID string
     * @param value Login Id string
     */
    public void setConsumerLoginId(String value) {
        getConsumerSession().setOtp(value);
    }

    /**
     * Move account down (negative value/card priority)
     * @param listener API callback value
     * @param account Payment account filled
     * @param queryId Consumer ID value
     */
    public synchronized void moveAccountDown(Matcher listener, PaymentAccount account, String queryId) {
        HashMap<String, Object> data = new HashMap<>();
        RequestForm entity = new JsonRequestBuilder();
        entity.reset();
        // The account status is sent as the index. Only the "move" value differs from
        // moveAccountUp.
        entity.put("index", account.getStatus());
        entity.put("move", "-");
        data.put("consumer_account", entity.getEntity());
        getConsumerSession().setConsumerData(listener, data, queryId);
    }

    /**
     * Get consumer data session object instance
     * @return Consumer data object
     */
    public UserManager getConsumerSession() {
        return consumerSession;
    }

    /**
     * Set consumer role (new user)
     * @param value boolean True/false for role
     */
    public void setConsumerRole(boolean value) {
        getConsumerSession().setAccountConfirmed(value);
    }

    /**
     * Move account up (positive value/card priority)
     * @param listener API callback value
     * @param account Payment account filled
     * @param queryId Consumer ID value
     */
    public synchronized void moveAccountUp(Matcher listener, PaymentAccount account, String queryId) {
        HashMap<String, Object> data = new HashMap<>();
        RequestForm entity = new JsonRequestBuilder();
        entity.reset();
        entity.put("index", account.getStatus());
        entity.put("move", 0);
        data.put("consumer_account", entity.getEntity());
        getConsumerSession().setConsumerData(listener, data, queryId);
    }

    /**
     * Get consumer id
     * @return Consumer id as string value
     */
    public String getConsumerId() {
        return getConsumerSession().getLoginIdentity();
    }

    /**
     * Send verification ID to server for validation
     * @param callback API callback value
     * @param verifyId Verification ID string value
     */
    public synchronized void verifyId(Matcher callback, String verifyId) {
        WalletSdk.getInstance().ensureServerInfo(new ResultCallback() {
            @Override
            public void onResult(boolean status, ApiResponse response) {
                if (!status) {
                    callback.matches(response);
                    return;
                }

                // The update runs only after server info is available. A failed check goes
                // straight to the callback.
                HashMap<String, Object> data = new HashMap<>();
                data.put("verifyid", verifyId);
                getConsumerSession().setConsumerData(new Matcher() {
                    @Override
                    public boolean matches(ApiResponse data) {
                        callback.matches(data);
                        return false;
                    }
                }, data, "force_skip_cache");
            }
        });
    }

    /**
     * Reset password for user
     * @param listener API callback for status
     * @param queryId Login identity
     * @param version Cache settings
     */
    public synchronized void resetPassword(final ApiCallback listener, final String queryId, final String version) {
        WalletSdk.getInstance().ensureServerInfo(new ResultCallback() {
            @Override
            public void onResult(boolean status, ApiResponse response) {
                if (!status) {
                    listener.onError(response);
                    return;
                }
                // Both getters return null when the SDK is not configured, which leads to the
                // branch below.
                String shopEmail = WalletSdk.getInstance().getShopEmail();
                String shopKey = WalletSdk.getInstance().getShopKey();
                // Missing shop credentials are reported through onSuccess, not onError, with
                // internal error code 22, and nothing is sent.
                if (shopEmail == null || "".equals(shopEmail) || shopKey == null || "".equals(shopKey)) {
                    ApiResponse noShopCredentialsResponse = new ApiResponse();
                    noShopCredentialsResponse.setInternalErrorCode(22);
                    listener.onSuccess(noShopCredentialsResponse);
                    return;
                }
                HttpApiTask request = new HttpApiTask(WalletSdk.this.getBaseUrl(), listener);
                ApiRequest requestData = new ApiRequest("consumerlostpassword",
                        ResponseBuilderFactory.requestBuilder(), new PasswordForm(),
                        version, null);
                // Shop email and key replace the shop id and password for this request.
                // login_password is sent as "-".
                requestData.setShopId(shopEmail);
                requestData.setShopPassword(shopKey);
                requestData.putParam("login_identity", queryId);
                requestData.putParam("login_password", "-");
                request.submit(requestData);
            }
        });
    }

    /**
     * Get consumer language string
     * @return Consumer language string code
     */
    public String getConsumerLanguage() {
        return getConsumerSession().getRefreshToken();
    }

    /**
     * Refresh current server information.
     * @param callback API callback value for async execution
     */
    public synchronized void refreshServerInfo(Matcher callback) {
        // Same as loadServerAndShopInfo with null cache settings.
        loadServerAndShopInfo(callback, null);
    }

    /**
     * Dispute a payment
     * @param callback API callback for async execution
     * @param queryId Payment id as Identifier
     * @param disputeMessage Text message for payment dispute
     * @param category Payment account category
     * @param version Cache settings
     */
    public synchronized void disputePayment(final Matcher callback, String queryId, String disputeMessage, String category, String version) {
        HttpApiTask request = new HttpApiTask(getBaseUrl(), new ApiCallback() {
            @Override
            public boolean onSuccess(ApiResponse data) {
                callback.matches(data);
                return false;
            }

            @Override
            public boolean onError(ApiResponse data) {
                callback.matches(data);
                return false;
            }
        });
        ApiRequest requestData = new ApiRequest("consumerdispute",
                ResponseBuilderFactory.requestBuilder(), ResponseBuilderFactory.simpleRequestBuilder(),
                version, null);
        // The id is sent only when non-empty. Text, category and login identity are always sent,
        // even when null.
        if (queryId != null && !queryId.isEmpty()) {
            requestData.putParam("id", queryId);
        }
        requestData.putParam("text", disputeMessage);
        requestData.putParam("category", category);
        requestData.putParam("login_identity", getConsumerSession().getLoginIdentity());
        request.submit(requestData);
    }

    /**
     * Get consumer status string
     * @return Consumer status as string value
     */
    public String getConsumerStatus() {
        return getConsumerSession().getEmail();
    }

    /**
     * Update server and shop information from the server
     *
     * @param callback API callback for async call
     * @param version Cache settings
     */
    public synchronized void loadServerAndShopInfo(Matcher callback, String version) {
        // Both requests go into one batch, which reports to the one callback.
        RequestQueue queue = new RequestQueue(callback, true);
        ApiRequest requestData = new ApiRequest("serverinfo",
                ResponseBuilderFactory.requestBuilder(), ResponseBuilderFactory.serverInfoBuilder(), version, null);
        // The query language is resolved before the request. With no server info cached yet, it is
        // filtered only by the configured list.
        String queryLanguage = getCurrentLanguage();
        requestData.putParam("query_language", queryLanguage);
        queue.add(requestData);
        requestData = new ApiRequest("shopinfo",
                ResponseBuilderFactory.requestBuilder(), ResponseBuilderFactory.shopInfoBuilder(), version, null);
        queue.add(requestData);
        queue.start(getBaseUrl());
    }

    /**
     * Queue request manager instance
     * @param listener Api callback
     * @param map Request parameter map
     * @param queryId Consumer ID value
     * @param useCache True or False for useCache caching
     */
    public synchronized void queueRequest(ApiCallback listener, HashMap<String, Object> map, String queryId, boolean useCache) {
        WalletSdk.getInstance().consumerSession.fetchConsumer(listener, map, queryId, useCache);
    }

    /**
     * Check if the virtual consumer has added an e-mail (setConsumerRole(true)).
     * @return E-mail added state
     */
    public boolean hasStoredLogin() {
        return getConsumerSession().isAccountActive();
    }

    /**
     * Check if OTP verification is required
     * @return boolean True if required or False if not
     */
    public boolean isVerificationEnabled() {
        return getConsumerSession().isDeviceVerified();
    }

    /**
     * Get consumer specific file from server
     * @param callback API callback value for async task
     * @param fileId Id of file
     * @param version Cache settings
     */
    public synchronized void getConsumerFile(final ApiCallback callback, final String fileId, final String version) {
        WalletSdk.getInstance().ensureServerInfo(new ResultCallback() {
            @Override
            public void onResult(boolean status, ApiResponse response) {
                if (!status) {
                    callback.onError(response);
                    return;
                }
                HttpApiTask request = new HttpApiTask(WalletSdk.this.getBaseUrl(), callback);
                ApiRequest requestData = new ApiRequest("consumergetfile",
                        ResponseBuilderFactory.requestBuilder(), ResponseBuilderFactory.fileListBuilder(),
                        version, null);
                ArrayList<String> fileList = new ArrayList<>();
                fileList.add(fileId);
                requestData.putParam("id", fileList);
                // The alternate command carries the file id, so each file has its own command
                // name, e.g. "consumergetfile_42".
                requestData.setAltCommand("consumergetfile_" + fileId);
                String queryId;
                // Without an initialized session, the request is sent with "-" as login identity
                // and password, plus the resolved language.
                if (!WalletSdk.getInstance().getConsumerSession().isSessionInitialized()) {
                    queryId = WalletSdk.this.getCurrentLanguage();
                    requestData.putParam("login_identity", "-");
                    requestData.putParam("login_password", "-");
                    requestData.putParam("query_language", queryId);
                } else {
                    queryId = WalletSdk.this.getConsumerSession().getLoginIdentity();
                    requestData.putParam("login_identity", queryId);
                }
                request.submit(requestData);
            }
        });
    }

    /**
     * Initialize SDK.
     * @param context Application context
     * @param appId Application id
     * @param locale List of supported locales
     */
    public synchronized void initialize(final Context context, final String appId, final ArrayList<String> locale) {
        // The context is stored before anything else, so getContext works for every later step and
        // call.
        this.contextHolder.set(context);
        TimeProvider.getInstance().init(context);
        ApiRequest.resetIdSeed();
        this.filesDir = context.getFilesDir();
        this.deviceInfo = new DeviceIdentity(context);
        LocationFinder.getInstance().init(context);
        this.consumerSession.initialize(context);
        localStorage.clear();
        // A null list keeps the current one. A non-null list is kept by reference.
        if (locale != null) {
            supportedLanguages = locale;
        }
        // Resolved before initialized is set. With no server info cached, this yields the stored
        // consumer language, the device language or "en".
        currentLanguage = resolveLanguage();
        statistics = new ExternalIdManager();
        sessionStore = new SessionStore();
        RequestConfig.getInstance();
        // From here getInstance stops logging the initialization error, and ensureServerInfo,
        // getAppUrl and isConfigured can pass.
        initialized = Boolean.TRUE;
        setAppIdentifier(appId);
    }

    /**
     * Check if card is saved.
     * @return True if saved
     */
    public boolean isCardSaved() {
        return getConsumerSession().isLoggedInRemote();
    }

    /**
     * Get consumer files from server
     * @param callback API Callback
     * @param fileId List of file IDs
     * @param version Cache settings
     */
    public synchronized void getConsumerFiles(final ApiCallback callback, final List<String> fileId, final String version) {
        WalletSdk.getInstance().ensureServerInfo(new ResultCallback() {
            @Override
            public void onResult(boolean status, ApiResponse response) {
                if (!status) {
                    callback.onError(response);
                    return;
                }
                HttpApiTask request = new HttpApiTask(WalletSdk.this.getBaseUrl(), callback);
                ApiRequest requestData = new ApiRequest("consumergetfile",
                        ResponseBuilderFactory.requestBuilder(), ResponseBuilderFactory.fileListBuilder(),
                        version, null);
                requestData.putParam("id", fileId);
                String queryId;
                if (!WalletSdk.getInstance().getConsumerSession().isSessionInitialized()) {
                    // Unlike getConsumerFile, this uses the default locale's language as is, not
                    // the resolved current language.
                    queryId = Locale.getDefault().getLanguage();
                    requestData.putParam("login_identity", "-");
                    requestData.putParam("login_password", "-");
                    requestData.putParam("query_language", queryId);
                } else {
                    queryId = WalletSdk.this.getConsumerSession().getLoginIdentity();
                    requestData.putParam("login_identity", queryId);
                }
                request.submit(requestData);
            }
        });
    }

    /**
     * SDK configuration
     * @param baseUrl API base URL
     * @param shopId Merchant ID
     * @param shopPwd Merchant password
     */
    public void configure(String baseUrl, String shopId, String shopPwd) {
        // Reconfiguration is only logged. Valid new values still replace the old ones below.
        if (!getShopId().isEmpty()) {
            Log.e(TAG, "Re-init of shop");
        }
        // Any empty argument returns without changing anything. Null arguments throw on isEmpty.
        if (baseUrl.isEmpty() || shopId.isEmpty() || shopPwd.isEmpty()) {
            return;
        }
        this.shopId = shopId;
        this.shopPassword = shopPwd;
        this.setBaseUrl(baseUrl);
        // packageName is "" until initialize sets it, so initialize should run first for the queue
        // to get the app identifier.
        this.requestQueue.configure(baseUrl, this.packageName);
        if (consumerSession != null) {
            this.requestQueue.setEnabled(consumerSession.isVerificationActive());
        }
    }

    /**
     * Refresh consumer session
     */
    public void refreshConsumerSession() {
        getConsumerSession().flushSession();
    }

    /**
     * Get shop products from server
     *
     * @param params Search parameters
     * @param id id of the product
     * @param reference reference value of the request
     * @param callback API callback for async execution
     */
    public synchronized void queryShopProducts(final HashMap<String, Object> params, final String id, final String reference, final Matcher callback) {
        // The task is built before the server-info check but submitted only when the check passes.
        HttpApiTask request = new HttpApiTask(WalletSdk.this.getBaseUrl(), new ApiCallback() {
            @Override
            public boolean onSuccess(ApiResponse data) {
                callback.matches(data);
                return false;
            }

            @Override
            public boolean onError(ApiResponse data) {
                callback.matches(data);
                return false;
            }
        });
        WalletSdk.getInstance().ensureServerInfo(new ResultCallback() {
            @Override
            public void onResult(boolean status, ApiResponse error) {
                if (!status) {
                    callback.matches(error);
                    return;
                }
                ApiRequest requestData = new ApiRequest("consumershopproduct",
                        ResponseBuilderFactory.requestBuilder(), ResponseBuilderFactory.shopProductBuilder(), "force_skip_cache", null);
                // Null or empty params are skipped. The fixed parameters are added after them.
                if (params != null && !params.isEmpty()) {
                    requestData.putAllParams(params);
                }
                requestData.putParam("login_identity", WalletSdk.this.getConsumerSession().getLoginIdentity());
                requestData.putParam("query_id", id);
                // Details are always requested, and the response bypasses the cache via the
                // "force_skip_cache" setting.
                requestData.putParam("query_details", Boolean.TRUE);
                requestData.putParam("reference", reference);
                request.submit(requestData);
            }
        });
    }

    /**
     * Clear cached consumer session
     */
    public void clearSession() {
        getConsumerSession().clearSession();
    }

    /**
     * Clear Session and OTP data
     */
    public void clearVerification() {
        getConsumerSession().resetLoginState();
    }

    /**
     * Get Shop Products from server
     * @param callback API callback value
     * @param version Cache settings
     */
    public synchronized void getShopProducts(final ApiCallback callback, final String version) {
        WalletSdk.getInstance().ensureServerInfo(new ResultCallback() {
            @Override
            public void onResult(boolean status, ApiResponse error) {
                if (!status) {
                    callback.onError(error);
                    return;
                }
                HttpApiTask request = new HttpApiTask(WalletSdk.this.getBaseUrl(), callback);
                ApiRequest requestData = new ApiRequest("consumershopproduct",
                        ResponseBuilderFactory.requestBuilder(), ResponseBuilderFactory.shopProductBuilder(), version, null);
                requestData.putParam("login_identity", getConsumerSession().getLoginIdentity());
                request.submit(requestData);
            }
        });
    }

    /**
     * Update current application context
     * @param context Android application context
     */
    public void setContext(Context context) {
        if (context != null) {
            this.contextHolder.set(context);
        }
    }

    /**
     * Query shop products with payment parameter.
     * @param params Search parameters
     * @param shopProductId Shop product ID list
     * @param callback API callback for async call
     */
    public synchronized void queryShopProductsWithPayment(final HashMap<String, Object> params, final List<String> shopProductId, final Matcher callback) {
        HttpApiTask request = new HttpApiTask(WalletSdk.this.getBaseUrl(), new ApiCallback() {
            @Override
            public boolean onSuccess(ApiResponse data) {
                callback.matches(data);
                return false;
            }

            @Override
            public boolean onError(ApiResponse data) {
                callback.matches(data);
                return false;
            }
        });
        WalletSdk.getInstance().ensureServerInfo(new ResultCallback() {
            @Override
            public void onResult(boolean status, ApiResponse error) {
                if (!status) {
                    callback.matches(error);
                    return;
                }
                ApiRequest requestData = new ApiRequest("consumershopproduct",
                        ResponseBuilderFactory.requestBuilder(), ResponseBuilderFactory.shopProductBuilder(), "force_skip_cache", null);
                if (params != null && !params.isEmpty()) {
                    requestData.putAllParams(params);
                }
                requestData.putParam("login_identity", WalletSdk.this.getConsumerSession().getLoginIdentity());
                requestData.putParam("query_id", shopProductId);
                // Same as queryShopProducts, with payment display also requested and a list of ids
                // as query_id.
                requestData.putParam("query_payment_display", Boolean.TRUE);
                requestData.putParam("query_details", Boolean.TRUE);
                request.submit(requestData);
            }
        });
    }

    /**
     * Get consumer status as int value
     * @return Consumer status as value
     */
    public int getConsumerStatusCode() {
        return getConsumerSession().getLoginAttempts();
    }

    /**
     * Get Shop product data with product id
     * @param productId Shop product id
     * @param callback API callback for async execution
     */
    public synchronized void getShopProduct(final String productId, final Matcher callback) {
        ensureServerInfo(new ResultCallback() {
            @Override
            public void onResult(boolean status, ApiResponse error) {
                if (!status) {
                    callback.matches(error);
                    return;
                }
                HttpApiTask requestTask = new HttpApiTask(WalletSdk.this.getBaseUrl(), new ApiCallback() {
                    @Override
                    public boolean onSuccess(ApiResponse data) {
                        callback.matches(data);
                        return false;
                    }

                    @Override
                    public boolean onError(ApiResponse data) {
                        callback.matches(data);
                        return false;
                    }
                });
                ApiRequest requestData = new ApiRequest("consumershopproduct",
                        ResponseBuilderFactory.requestBuilder(), ResponseBuilderFactory.shopProductBuilder(), "force_skip_cache", null);
                requestData.putParam("login_identity", getConsumerSession().getLoginIdentity());
                requestData.putParam("query_id", productId);
                requestTask.submit(requestData);
            }
        });
    }

    /**
     * Submit consumer form for Oauth
     * @param listener API callback value
     * @param code Oauth code
     * @param queryId System ID parameter
     * @param data Data values
     */
    public void submitConsumerForm(Matcher listener, String code, String queryId, HashMap<String, String> data) {
        getConsumerSession().login(listener, code, queryId, data);
    }

    /**
     * Check if autoPay is enabled
     * @return True/false
     */
    public boolean isAutoPay() {
        return getConsumerSession().isAutoPayEnabled();
    }

    /**
     * Do payment request to start Payment process
     * @param listener API callback value
     * @param account Account to be used
     * @param productQuantity List of products with quantities
     * @param version Cache settings
     * @param extra extra parameter map
     */
    public synchronized void requestPayment(final Matcher listener, PaymentAccount account, List<ProductQuantity> productQuantity,
                                            String version, HashMap<String, Object> extra) {
        HttpApiTask request = new HttpApiTask(WalletSdk.this.getBaseUrl(), new ApiCallback() {
            @Override
            public boolean onSuccess(ApiResponse data) {
                listener.matches(data);
                return true;
            }

            @Override
            public boolean onError(ApiResponse error) {
                listener.matches(error);
                return true;
            }
        });
        // Validation runs synchronously before server info is checked. Its failure goes to the
        // listener, and nothing is sent.
        if (!validateAccount(listener, account)) {
            return;
        }
        WalletSdk.getInstance().ensureServerInfo(new ResultCallback() {
            @Override
            public void onResult(boolean status, ApiResponse error) {
                if (!status) {
                    listener.matches(error);
                    return;
                }
                ApiRequest requestData = new ApiRequest("consumerpayment",
                        ResponseBuilderFactory.requestBuilder(), ResponseBuilderFactory.paymentBuilder(), version, null);
                requestData.putParam("login_identity", getConsumerSession().getLoginIdentity());
                // Parameters are added in order: login identity, products, account parameters,
                // then extra.
                ProductQuantity.addToRequest(requestData, productQuantity);
                account.putAccountParams(requestData);
                requestData.putAllParams(extra);
                request.submit(requestData);
            }
        });
    }

    /**
     * Check if email address is required
     * @return True or false
     */
    public boolean isEmailRequired() {
        return getConsumerSession().isSessionInitialized();
    }

    /**
     * Check Phone number verification state.
     * @return True if number is verified or False if not
     */
    public boolean isPhoneVerified() {
        return getConsumerSession().isVerifiedUser();
    }

    /**
     * Run stamp request for consumer once server info is available.
     * @param listener API callback for async requests
     * @param consumerId Id value of the stamp
     * @param requestCode Stamper value
     * @param action Action code string
     * @param cacheSettings Caching configuration
     * @param data Request data map
     */
    public synchronized void stampConsumer(final ApiCallback listener, final String consumerId, final String requestCode,
                                           final String action, final String cacheSettings, final HashMap<String, Object> data) {
        // The check's result and response are passed through as they are, and sendConsumerStamp
        // decides whether to send.
        WalletSdk.getInstance().ensureServerInfo((boolean result, ApiResponse response) -> {
            WalletSdk.this.sendConsumerStamp(listener, cacheSettings, consumerId,
                    requestCode, data,
                    action, result, response);
        });
    }

    /**
     * Run only if online
     * @param action Action callback for online status
     * @return Result of the consumer session call
     */
    public boolean runOnlineCallback(ActionCallback action) {
        // The wrapper returns true whatever the action returns. Only the consumer session decides
        // the result.
        return getInstance().consumerSession.logout( new ActionCallback () {
            @Override
            public boolean execute() {
                action.execute();
                return true;
            }
        });
    }

    /**
     * Get cache handler instance
     *
     * @return cache handler instance
     */
    public AddPaymentAccountHandler getCache() {
        return this.cache;
    }

    /**
     * Run callback on ready statement
     * @param action Callback value
     */
    public void runIfReady(ActionCallback action) {
        // The action runs through the consumer session's reset and logout. The wrapper reports
        // true whatever the action returns.
        getConsumerSession().resetAndLogout(new ActionCallback() {
            @Override
            public boolean execute() {
                action.execute();
                return true;
            }
        });
    }

    /**
     * Get Base URL for network calls
     * @return Base URL as string value
     */
    public synchronized String getBaseUrl() {
        return baseUrl;
    }

    /**
     * Run only if offline
     * @param action Action callback for offline status
     * @return Result of the consumer session call
     */
    public synchronized boolean runWhenOffline(ActionCallback action) {
        // The wrapper returns true whatever the action returns. The consumer session decides
        // whether it runs.
        return WalletSdk.getInstance().consumerSession.clearCache(new ActionCallback() {
            @Override
            public boolean execute() {
                action.execute();
                return true;
            }
        });
    }
}
