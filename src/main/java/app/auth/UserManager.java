/*
 * Keeps the signed-in consumer's state in a preference-backed store (`connection`) and sends the
 * account requests that read and change it. Login builds a `RequestChain`: a `consumerget` or
 * `consumeroauth` request, then a `consumertransaction` request. The login handler saves the
 * returned consumer, moves the per-user cache to the new email, and may insert a `consumerset`
 * request between the two. Other request methods first wait on `ensureServerInfo`, then submit a
 * single `HttpApiTask` or a one-request chain, with shop credentials from `WalletSdk`.
 * `connection` stays null until `initialize` runs; many accessors guard against that, and those
 * that don't require `initialize` first.
 */
package app.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import app.account.WalletSdk;
import app.api.HttpApiTask;
import app.api.WebServiceCache;
import app.api.response.ConsumerResponseBuilder;
import app.api.response.JsonRequestBuilder;
import app.api.response.ResponseBuilderFactory;
import app.model.ApiResponse;
import app.model.BoughtProduct;
import app.model.PaymentAccount;
import app.model.UserProfile;
import app.security.AnalyticsLogger;
import app.security.JsonHelper;
import app.security.PasswordCipher;

import api.request.ApiRequest;
import api.request.RequestChain;

import app.callback.ActionCallback;
import app.api.ApiCallback;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each instance owns one `connection`, one user cache and one `Session` adapter. Its
 * `synchronized` methods lock on this instance, while the adapter's `hasItem` locks on the
 * adapter.
 */
public class UserManager {
    /**
     * Created by `initialize` from the "SessionCache" shared preferences. Every persisted read and
     * write in this class goes through it, including the stored login, the virtual password and
     * the saved consumer JSON.
     */
    private UserPreferences connection = null;
    /**
     * Built once in the constructor and reopened under each consumer's email by the login handler
     * and by `fetchConsumer`'s success path.
     */
    private final LocalPrefs userCache;
    /**
     * A single adapter handed out by `getState`; it holds no data of its own.
     */
    private StateAdapter state = new StateAdapter();

    /**
     * Exposes the stored consumer through the `Session` interface. Each call reads `connection` at
     * that moment, so results change after `updateConsumer` and need `initialize` to have run.
     */
    private class StateAdapter implements Session {

        @Override
        public ArrayList<String> getEntries() {
            return connection.getPendingRegistrations();
        }

        @Override
        public boolean isReady() {
            // Missing keys default to false, so a consumer whose JSON lacks `consumer_active`
            // reads as not ready.
            return connection.getConsumerJson().optBoolean("consumer_active", false);
        }

        @Override
        public boolean isLocked() {
            // Driven only by the `consumer_phone_required` flag of the saved consumer JSON, which
            // defaults to false.
            return connection.getConsumerJson().optBoolean("consumer_phone_required", false);
        }

        @Override
        public String getToken() {
            // The token is the stored telephone value, or an empty string when absent.
            return connection.getConsumerValue("consumer_str_telephone", "");
        }

        @Override
        public boolean isActive() {
            return connection.getConsumer().isActive();
        }

        /**
         * This synchronizes on the adapter instance, so it does not exclude UserManager's own
         * synchronized methods.
         */
        @Override
        public synchronized boolean hasItem(String item) {
            return connection.hasLicense(item);
        }

        @Override
        public boolean isValid() {
            return connection.getConsumer().isValid();
        }

    }

    public Session getState() {
        return state;
    }

    /**
     * Falls back to "en" whenever the device language is not in the SDK's supported list. For
     * example, with supported ["en", "fi"] and device "de", it returns "en". Only the OAuth login
     * uses it.
     */
    private String currentLanguage() {
        String deviceLanguage = WalletSdk.getInstance().getDeviceLanguage();
        if (!WalletSdk.getInstance().getSupportedLanguages().contains(deviceLanguage)) {
            return "en";
        } else {
            return deviceLanguage;
        }

    }

    /**
     * Does not create `connection`; call `initialize(Context)` before any method that uses it
     * without a guard.
     */
    public UserManager() {
        userCache = new LocalPrefs();
    }

    /**
     * Saves the consumer's pending verification entries as a JSON array string through
     * `setSessionId`, or clears the access key when there are none. For example, entries
     * emailverify and smsverify are stored as `["emailverify","smsverify"]`. The consumer and its
     * entry list must be non-null.
     */
    private void handleVerifications(final UserProfile consumer) {
        List<String> verifications = consumer.getEntries();
        if (verifications.size() > 0) {
            boolean emailVerify = verifications.contains("emailverify");
            boolean smsVerify = verifications.contains("smsverify");
            boolean twoFactor = verifications.contains("onnistuu");

            JSONArray jsonArray = new JSONArray();
            for (String item : verifications) {
                jsonArray.put(item);
            }
            jsonArray.toString();
            this.connection.setSessionId(jsonArray.toString());
        } else {
            this.connection.clearAccessKey();
        }
    }

    /**
     * Ends a consumer fetch. A null response becomes error code 1. A pending response is cached
     * and reported as success. An accepted, unlocked consumer with a phone number triggers a phone
     * `query`, whose outcome decides what the caller hears. Every other case reports plain success
     * with the original response.
     */
    private boolean handleConsumerGet(final ApiResponse response, final ApiCallback callback) {
        if (response == null) {
            return callback.onError(new ApiResponse("consumerget", 1, ""));
        }
        final UserProfile consumer = (UserProfile) response.getData();
        if (response.isAccepted()) {
            handleVerifications(consumer);
        }
        if (response.isPendingStatus()) {
            ApiRequest request = response.getSession();
            // The pending response is cached under its request's alt command, so a later request
            // using that command can find it.
            WebServiceCache.getInstance().putResponse(request.getAltCommand(), response);
            return callback.onSuccess(response);
        } else if (response.isAccepted() && consumer != null) {
            if (!consumer.isLocked()) {
                // Maps the phone query status back onto the original response. "accept" forwards
                // the original `consumerget` response. "pending" copies the pending data onto it.
                // "error" or "reject" sends the original to `callback.onError`. Any other status
                // returns true without notifying the caller.
                ApiCallback consumerCallback = new ApiCallback() {
                    @Override
                    public boolean onError(final ApiResponse newResponse) {
                        return callback.onError(newResponse);
                    }

                    @Override
                    public boolean onSuccess(final ApiResponse newResponse) {
                        switch (newResponse.getStatus()) {
                            case "accept":
                                newResponse.setData(consumer);
                                return callback.onSuccess(response);
                            case "pending":
                                response.setStatus("pending");
                                response.setPending(newResponse.getPending());
                                response.setData(consumer);
                                return callback.onSuccess(response);
                            case "error":
                            case "reject":
                                return onError(response);
                        }
                        return true;
                    }
                };
                String phone = consumer.getPhoneNumber();
                // An empty phone number skips the query, and the method falls through to plain
                // success.
                if (!phone.isEmpty()) {
                    queryConsumerRegister(consumerCallback, phone, null);
                    // Returns at once; the caller is notified later from the query's result.
                    return true;
                }
            }
        }

        return callback.onSuccess(response);
    }

    /**
     * Runs when `ensureServerInfo` answers. On failure, the server-info result goes straight to
     * the callback. On success, it chains a credential login (`consumerget`) and a transaction
     * fetch for the same identity, both with "force_skip_cache" and the caller's hint map.
     * `chainFallback` becomes the login handler's `shouldWriteServerResponse` flag.
     */
    private void loginAndFetchTransactions(final Matcher callback, final HashMap map,
                                               final String consumerId, final String secret, final boolean chainFallback,
                                               final boolean ok, final ApiResponse result) {
        if (!ok) {
            callback.matches(result);
        } else {
            RequestChain chain = new RequestChain(callback, true);
            final ApiRequest consumerRequest = new ApiRequest(
                    "consumerget",
                    ResponseBuilderFactory.requestBuilder(),
                    new ConsumerResponseBuilder(),
                    "force_skip_cache",
                    map);
            // The "login" session tag is also set on the OAuth request and optionally on
            // `fetchConsumer` and `queryConsumer` requests.
            consumerRequest.setSession("login");
            consumerRequest.putParam("login_identity", consumerId);
            consumerRequest.putParam("login_password", secret);
            consumerRequest.putParam("reference", AnalyticsLogger.buildReference(
                    "login",
                    "login of loginAndGetTransactions"));
            // Credential login, `consumerget`, `consumerset` and transaction requests use the
            // merchant name and shop address. The OAuth, phone query and registration requests use
            // the shop currency and description instead.
            consumerRequest.setShopId(WalletSdk.getInstance().getMerchantName());
            consumerRequest.setShopPassword(WalletSdk.getInstance().getShopAddress());
            // The login handler runs before the transaction request is sent, so it can insert a
            // `consumerset` request ahead of it.
            chain.addWithHandler(consumerRequest, newLoginCallback(chain, chainFallback));
            ApiRequest transactionsRequest = new ApiRequest(
                    "consumertransaction",
                    ResponseBuilderFactory.requestBuilder(),
                    ResponseBuilderFactory.transactionBuilder(),
                    "force_skip_cache",
                    map);
            transactionsRequest.putParam("reference", AnalyticsLogger.buildReference(
                    "login",
                    "transactions of loginAndGetTransactions"));
            transactionsRequest.putParam("login_identity", consumerId);
            transactionsRequest.putParam("query_display", true);
            // The transaction response passes through unless its status code is 64.
            chain.addWithHandler(transactionsRequest, newPassThroughCallback(chain));
            chain.start(WalletSdk.getInstance().getBaseUrl());

        }
    }

    /**
     * Same two-request chain as credential login, but authenticates with an OAuth provider and
     * token and sends the device language. It always passes true, so the stored credentials are
     * reset on every OAuth login response that is not code 64. From `loginOauth`, `token` is the
     * caller's secret and `consumerId` its id.
     */
    private void oauthLoginAndFetchTransactions(
            final Matcher callback, final HashMap map,
            final String provider, final String token, final String consumerId,
            final boolean ok, final ApiResponse response) {
        if (!ok) {
            callback.matches(response);
        } else {
            RequestChain chain = new RequestChain(callback, true);
            ApiRequest consumerRequest = new ApiRequest("consumeroauth",
                    ResponseBuilderFactory.requestBuilder(),
                    new ConsumerResponseBuilder(),
                    "force_skip_cache",
                    map);
            String language = currentLanguage();
            consumerRequest.putParam("consumer_str_language", language);
            consumerRequest.setSession("login");
            consumerRequest.putParam("provider", provider);
            consumerRequest.putParam("token", token);
            consumerRequest.setShopId(WalletSdk.getInstance().getShopCurrency());
            consumerRequest.setShopPassword(WalletSdk.getInstance().getShopDescription());
            consumerRequest.putParam("reference", AnalyticsLogger.buildReference("login", "login of loginAndGetTransactions"));
            chain.addWithHandler(consumerRequest, newLoginCallback(chain, true));
            ApiRequest transactionsRequest = new ApiRequest("consumertransaction",
                    ResponseBuilderFactory.requestBuilder(),
                    ResponseBuilderFactory.transactionBuilder(),
                    "force_skip_cache",
                    map);
            transactionsRequest.putParam("reference", AnalyticsLogger.buildReference(
                    "login",
                    "transactions of loginAndGetTransactions"));
            transactionsRequest.putParam("login_identity", consumerId);
            transactionsRequest.putParam("query_display", true);
            chain.addWithHandler(transactionsRequest, newPassThroughCallback(chain));
            chain.start(WalletSdk.getInstance().getBaseUrl());
        }
    }

    /**
     * Only accepted responses that did not come from cache change stored state. The raw JSON is
     * saved first. Verification and debug handling follow only when the data's class is exactly
     * `UserProfile`, so a subclass would be saved but not handled.
     */
    private void updateConsumerFromResponse(final ApiResponse response) {
        if (response.isAccepted() && !response.isCached()) {
            Object consumer = response.getData();
            JSONObject json = response.getJson();
            this.connection.updateConsumer(json);
            UserProfile c = null;
            if (consumer.getClass().equals(UserProfile.class)) {
                c = (UserProfile) consumer;
            }
            if (c != null) {
                handleVerifications(c);
                applyDebugFlags(c);
            }
        }
    }


    /**
     * Returns the stored "virtual email changed" flag, or false before `initialize`.
     */
    private boolean hasConnection() {
        if (this.connection != null) {
            return this.connection.isVirtualEmailChanged();
        }
        return false;
    }


    /**
     * Waits for server info, then runs `loginAndFetchTransactions`. Callers get their result
     * through `callback`, never through a return value.
     */
    private synchronized void loginWithCredentials(final Matcher callback, final String email,
                                                   final String password, final HashMap<String, String> map,
                                                   final boolean shouldWriteServerResponse) {
        WalletSdk.getInstance().ensureServerInfo((ok, result) -> loginAndFetchTransactions(callback, map, email,
                password, shouldWriteServerResponse, ok, result));
    }

    /**
     * Handles the login step of a chain. Code 64 and a response without a `UserProfile` return
     * false; otherwise it returns true. Before the profile check, the flag may reset stored
     * credentials. A valid profile is saved, the per-user cache follows the profile's email, and a
     * `consumerset` request may be queued right after this one.
     */
    private Matcher newLoginCallback(final RequestChain chain, final boolean shouldWriteServerResponse) {
        return new Matcher() {
            @Override
            public boolean matches(final ApiResponse result) {
                // status code 64 stops the chain
                if (result.getStatusCode() == 64) {
                    return false;
                }
                if (shouldWriteServerResponse) {
                    UserManager.this.connection.resetCredentials();
                }
                // `UserProfile` data is read here, before any state is written, so a response
                // without a profile changes no stored consumer data.
                UserProfile consumer = result.getTypedData(UserProfile.class);
                if (consumer == null) {
                    return false;
                }
                UserManager.this.updateConsumerFromResponse(result);
                // The stored cache key is the email of the previous owner of the cache. If user A
                // owned it and user B logs in, A's cache is cleared. If A logs in again, it is
                // kept.
                String ownerOfData = getUserCacheKey();
                String newOwnerOfData = consumer.getEmail();
                if (ownerOfData != null && !ownerOfData.isEmpty()) {
                    if (!ownerOfData.equals(newOwnerOfData)) {
                        StringBuilder wut = new StringBuilder().append("Deleting previous user cache directory: ");
                        wut.append(WebServiceCache.getInstance().getUserFolder(ownerOfData));
                        removeCacheDirectory(ownerOfData);
                    }
                }
                // Clearing comes before opening, and the key is updated after. This way the next
                // login compares against this user's email.
                UserManager.this.userCache.open(newOwnerOfData, WalletSdk.getInstance().getContext());
                chain.setFallback(result);
                setUserCacheKey(newOwnerOfData);
                if (!VirtualConsumerManager.getInstance().isVirtualConsumerInUse()) {
                    if (WalletSdk.getInstance().getConsumerSession().hasConnection()) {
                        String virtualEmail = WalletSdk.getInstance().getConsumerLanguage();
                        // The `consumerset` request is queued only when no virtual consumer is in
                        // use, the SDK's consumer session reports a connection, and
                        // `getConsumerLanguage` returns a non-empty value. That value is sent in
                        // the keystore as `virtual_email`.
                        if (virtualEmail != null && !virtualEmail.isEmpty()) {
                            final JsonRequestBuilder builder = new JsonRequestBuilder();
                            builder.reset();
                            builder.put("virtual_email", virtualEmail);
                            HashMap<String, Object> map = new HashMap<>();
                            map.put("consumer_dict_keystore", builder.getEntity());
                            ApiRequest request = new ApiRequest("consumerset",
                                    ResponseBuilderFactory.requestBuilder(),
                                    ResponseBuilderFactory.consumerBuilder(),
                                    "force_skip_cache", null
                            );
                            request.putParam("login_identity",
                                    UserManager.this.getLoginIdentity());
                            request.setShopId(WalletSdk.getInstance().getMerchantName());
                            request.setShopPassword(WalletSdk.getInstance().getShopAddress());
                            request.putAllParams(map);

                            Matcher subscriptionCallback =
                                    newSmsVerifyCallback(
                                            chain,
                                            consumer);
                            // `insertNext` places this request directly after the login step,
                            // ahead of the already queued transaction request.
                            chain.insertNext(request, subscriptionCallback);
                        }
                    }
                }

                return true;
            }
        };
    }

    /**
     * For a `consumerset` result with status code 16 and "smsverify" among its pending items, it
     * attaches the logged-in consumer to the response and returns false. Every other result
     * returns true.
     */
    private Matcher newSmsVerifyCallback(final RequestChain chain, final UserProfile consumer) {
        return new Matcher() {
            @Override
            public boolean matches(final ApiResponse response) {
                if (response.getStatusCode() == 16) {
                    if (response.containsPending("smsverify")) {
                        response.setData(consumer);
                        return false;
                    }
                }
                return true;
            }
        };
    }

    /**
     * Debug mode is on only when the roles contain exactly "DEBUG_1". Any other roles, or a null
     * list, turn it off. The app logger and the request manager always get the same value, and
     * `isVerificationActive` reads the logger flag back.
     */
    private void applyDebugFlags(final UserProfile consumer) {
        if (consumer != null) {
            ArrayList<String> globalFlags = consumer.getRoles();
            boolean debugOn = false;
            if (globalFlags != null) {
                for (String value : globalFlags) {
                    if (value.equals("DEBUG_1")) {
                        debugOn = true;
                        break;
                    }
                }
            }
            this.connection.getPreferenceStore().setAppLoggerEnabled(debugOn);
            WalletSdk.getInstance().getRequestManager().setEnabled(debugOn);
        }
    }

    /**
     * Lets every response through except status code 64, matching the login handler's rule for
     * that code.
     */
    private Matcher newPassThroughCallback(final RequestChain chain) {
        return new Matcher() {
            @Override
            public boolean matches(final ApiResponse response) {
                return (response.getStatusCode() != 64);
            }
        };
    }

    /**
     * A null or empty owner clears nothing, so a first login with no stored cache key deletes no
     * folder.
     */
    private void removeCacheDirectory(final String ownerOfData) {
        if (ownerOfData != null && !ownerOfData.isEmpty()) {
            WebServiceCache.getInstance().clearForUser(ownerOfData);
        }
    }

    /**
     * Looks the account up with `findBonusSubscription` by email; requires `initialize`.
     */
    public synchronized PaymentAccount getConsumer(final String email) {
        return connection.findBonusSubscription(email);
    }

    /**
     * Sends a single `query` request for the given id, under the stored user login, after server
     * info is ready. `uuid` is the request's cache mode argument; `handleConsumerGet` passes null.
     * Both failure and the response reach `callback`.
     */
    public synchronized void queryConsumerRegister(final ApiCallback callback, final String id, final String uuid) {
        new StringBuilder().append("queryConsumerRegister: ").append(id);
        WalletSdk.getInstance().ensureServerInfo(new WalletSdk.ResultCallback() {
            @Override
            public void onResult(boolean success, ApiResponse result) {
                if (!success) {
                    callback.onError(result);
                } else {
                    HttpApiTask task = new HttpApiTask(WalletSdk.getInstance().getBaseUrl(), callback);
                    ApiRequest request = new ApiRequest("query",
                            ResponseBuilderFactory.requestBuilder(),
                            new ConsumerResponseBuilder(), uuid, null);
                    request.putParam("id", id);
                    request.putParam("login_identity", connection.getUserLogin());
                    request.setShopId(WalletSdk.getInstance().getShopCurrency());
                    request.setShopPassword(WalletSdk.getInstance().getShopDescription());
                    task.submit(request);
                }
            }
        });
    }

    /**
     * Returns whatever `filterProductsByIds` matches for the ids; requires `initialize`.
     */
    public ArrayList<PaymentAccount> getConsumersByIds(final ArrayList<String> linkedAccountIds) {
        return connection.filterProductsByIds(linkedAccountIds);
    }

    /**
     * Fetches transactions for the stored login identity. `uuid` is sent as the "reference"
     * parameter and `command` sets the cache mode. Unlike login, the chain has a single request
     * with no per-request handler.
     */
    public synchronized void getConsumerTransactions(
            final Matcher responseCallback,
            final String uuid,
            final String command) {
        WalletSdk.getInstance().ensureServerInfo(new WalletSdk.ResultCallback() {
            @Override
            public void onResult(boolean success, ApiResponse result) {
                if (!success) {
                    responseCallback.matches(result);
                } else {
                    RequestChain chain = new RequestChain(responseCallback, true);
                    final ApiRequest consumerRequest = new ApiRequest("consumertransaction",
                            ResponseBuilderFactory.requestBuilder(),
                            ResponseBuilderFactory.transactionBuilder(), command, null);
                    consumerRequest.putParam("login_identity",
                            getLoginIdentity());
                    consumerRequest.putParam("query_display", true);
                    consumerRequest.putParam("reference", uuid);
                    chain.add(consumerRequest);
                    chain.start(WalletSdk.getInstance().getBaseUrl());
                }
            }
        });
    }

    /**
     * Returns an empty string before `initialize`, so `fetchConsumer`'s `contains` check sees any
     * language as new.
     */
    public String getStoredLanguage() {
        return connection != null ? connection.getRegion() : "";
    }

    /**
     * Reads `restoreLoginFromVirtual` from the store; requires `initialize`.
     */
    public synchronized boolean hasValidSession() {
        return connection.restoreLoginFromVirtual();
    }

    public String getConsumerName() {
        return connection.getConsumerNumber();
    }

    public synchronized boolean isPasswordSet() {
        return connection.restoreVirtualPassword();
    }


    public synchronized void clearSession() {
        if (connection != null) {
            connection.clearStoredData();
        }
    }

    public synchronized PaymentAccount getCurrentConsumer() {
        return connection.findFirstNonBonusProduct();
    }

    /**
     * Clears the stored login and session, then registers a new consumer. The keystore carries
     * "_TERMS" with the literal "{timestamp}" text. The caller's map gains `consumer_str_language`
     * and `consumer_bool_receipt` entries. The chain starts at once, without waiting on
     * `ensureServerInfo`.
     */
    public synchronized void registerConsumer(final Matcher responseCallback, final HashMap<String, Object> consumerParams, final String command) {
        connection.clearLogin();
        connection.clearSession();
        HashMap<String, String> keyStoreSettings = new HashMap<>(1);
        keyStoreSettings.put("_TERMS", "{timestamp}");
        JsonRequestBuilder builder = new JsonRequestBuilder();
        builder.reset();
        for (Map.Entry<String, String> entry : keyStoreSettings.entrySet()) {
            String value = entry.getValue();
            builder.put(entry.getKey(), value);
        }
        HashMap<String, Object> subRequestParams = new HashMap<>();
        subRequestParams.put("consumer_dict_keystore", builder.getEntity());
        RequestChain chain = new RequestChain(responseCallback, true);
        ApiRequest consumerRequest = new ApiRequest("consumerset",
                                             ResponseBuilderFactory.requestBuilder(),
                                             ResponseBuilderFactory.consumerBuilder(),
                                             command, null);
        // Tagged "register" rather than "login", and uses the currency/description shop pair.
        consumerRequest.setSession("register");
        consumerRequest.setShopId(WalletSdk.getInstance().getShopCurrency());
        consumerRequest.setShopPassword(WalletSdk.getInstance().getShopDescription());
        consumerParams.put("consumer_str_language", WalletSdk.getInstance().getCurrentLanguage());
        consumerParams.put("consumer_bool_receipt", true);
        consumerRequest.putAllParams(consumerParams);
        consumerRequest.putAllParams(subRequestParams);
        chain.add(consumerRequest);
        chain.start(WalletSdk.getInstance().getBaseUrl());
    }

    public String getSetting(final String key) {
        return connection.getKeystoreValue(key);
    }

    public boolean hasStoredCredentials() {
        return connection != null ? connection.isLoginExisting() : false;
    }

    public ArrayList<String> getConsumerIds() {
        return this.connection.getExternalIds();
    }

    /**
     * Reports the app logger flag that `applyDebugFlags` sets from the "DEBUG_1" role, or false
     * without a store.
     */
    public boolean isVerificationActive() {
        if (connection != null) {
            UserData store = connection.getPreferenceStore();
            if (store != null) {
                return store.isAppLoggerEnabled();
            }
        }
        return false;
    }

    /**
     * The same instance for the manager's lifetime; its open user changes on each login.
     */
    public LocalPrefs getUserCache() {
        return this.userCache;
    }

    public void setRememberMe(final boolean use) {
        if (connection != null) {
            connection.setSyncOnStart(use);
        }
    }

    public void refreshSession() {
        if (connection != null) {
            connection.clearCredentials();
        }
    }

    /**
     * Unlike `refreshSession`, this has no null guard and needs `initialize` first.
     */
    public void flushSession() {
        connection.resetAll();
    }

    public synchronized void setConsumerLanguage(final String language) {
        if (connection != null) {
            connection.setRegion(language);
        }
    }

    public void setUsePin(final boolean usePIN) {
        if (connection != null) {
            connection.setSyncEnabled(usePIN);
        }
    }

    public String getAuthToken() {
        return connection != null ? connection.getDeviceName() : "";
    }

    public synchronized boolean isBiometricEnabled() {
        return connection.saveUserLogin();
    }

    public String getRefreshToken() {
        return connection != null ? connection.getVirtualEmail() : "";
    }

    public String getEmail() {
        return connection != null ? connection.getDeviceToken() : "";
    }

    public synchronized boolean isPinRequired() {
        return connection.saveVirtualLogin();
    }

    public synchronized void clearSessionState() {
        connection.saveRegisteredPassword();
    }

    public synchronized void resetSession() {
        if (connection != null) {
            connection.clearRefreshToken();
        }

    }

    public synchronized void resetLoginState() {
        connection.saveVirtualPassword();
    }

    public synchronized void setDeviceToken(final String otp) {
        if (connection != null) {
            connection.setVirtualEmail(otp);
        }
    }

    public synchronized void setSessionToken(final String token) {
        if (connection != null) {
            connection.setStoredVirtualEmail(token);
        }
    }

    public void setEmail(final String username) {
        if (connection != null) {
            connection.setRegisteredLogin(username);
        }
    }

    /**
     * Returns the store's "terms unaccepted" value, or false before `initialize`.
     */
    public boolean isReady() {
        if (connection != null) {
            return connection.isTermsUnaccepted();
        }
        return false;
    }

    public boolean isSignedIn() {
        return connection.isLoggedIn();
    }

    public String getStoredPassword() {
        return connection != null ? connection.getSessionId() : "";
    }

    public void setStoredPassword(final String storedPassword) {
        if (connection != null) {
            connection.setStoredVirtualPassword(storedPassword);
        }
    }

    /**
     * Returns the stored virtual password, or null with an error log when `initialize` has not
     * run. `login` reads the same value when called with empty credentials.
     */
    public synchronized String getOtp() {
        String otp = null;
        if (this.connection != null) {
            otp = this.connection.getVirtualPassword();
        } else {
            Log.e("UserManager", "cannot getOTP. Connection is missing..!");
        }
        return otp;
    }

    public void setPinRequired(final boolean pinRequired) {
        connection.setLostPasswordUsed(pinRequired);
    }

    public boolean isPushEnabled() {
        return this.connection != null ? this.connection.isPushEnabled() : false;
    }

    public void setOtp(final String otp) {
        if (connection != null) {
            connection.setDeviceToken(otp);
        }
    }

    public void setPassword(final String password) {
        new StringBuilder().append("set setPassword ").append(password);
        if (connection != null) {
            connection.setVirtualPassword(password);
        } else {
            Log.e("UserManager", "cannot store PW / OTP. Connection is missing..!");
        }
    }

    /**
     * Empty identity and password make `login` reuse the stored login and virtual password,
     * without resetting stored credentials.
     */
    public synchronized void autoLogin(final Matcher callback) {
        this.login(callback, "", "",
                AnalyticsLogger.buildReferenceMap("login",
                        "Auto login"));
    }


    /**
     * Sends one field through `setConsumerData`, which checks server info a second time before
     * sending.
     */
    public synchronized void updateConsumerField(final String field, final String value, final Matcher callback) {
        WalletSdk.getInstance().ensureServerInfo(new WalletSdk.ResultCallback() {
            @Override
            public void onResult(boolean success, ApiResponse result) {
                if (!success) {
                    callback.matches(result);
                } else {
                    HashMap<String, Object> params = new HashMap<>();
                    params.put(field, value);
                    UserManager.this.setConsumerData(callback, params, "force_skip_cache");
                }
            }
        });
    }

    public synchronized boolean isUnlocked() {
        return !connection.isAutoLogin();
    }

    /**
     * Holds the email of the user whose cache is open. The login handler reads it to decide
     * whether to clear the previous user's cache.
     */
    public String getUserCacheKey() {
        return connection != null ? connection.getSessionToken() : "";
    }

    public synchronized void setOtpVerified(final boolean verified) {
        if (connection != null) {
            connection.setAutoLogin(verified);
        }
    }

    public String getLastLoginTime() {
        return connection != null ? connection.getRefreshToken() : "";
    }

    public void setUserCacheKey(final String consumerEmail) {
        if (connection != null) {
            connection.setSessionToken(consumerEmail);
        }
    }

    public String getPendingToken() {
        return connection != null ? connection.getDeviceKey() : "";
    }

    public synchronized void setLastLoginId(final String pendingSubscriptionToken) {
        if (connection != null) {
            connection.setRefreshToken(pendingSubscriptionToken);
        }

    }

    public ArrayList<PaymentAccount> getConsumers() {
        return connection.getProducts();
    }


    public synchronized void setConsumerId(final String id) {
        if (connection != null) {
            connection.setUserLogin(id);
        }
    }

    public void updateConsumerFromJson(final JSONObject consumer) {
        this.connection.updateConsumer(consumer);
    }

    public String getLoginIdentity() {
        return connection != null ? connection.getUserLogin() : "";
    }

    public synchronized void setSessionId(final String sessionId) {
        if (connection != null) {
            connection.setAccessKey(sessionId);
        }
    }

    public boolean isSessionActive() {
        return connection != null ? connection.isVerified() : false;
    }


    /**
     * Falls back to 3 when there is no store.
     */
    public int getRetryCount(final String key) {
        return connection != null ? connection.getTypeCode(key) : 3;
    }

    public boolean isDeviceVerified() {
        return connection != null ? connection.isAccountLocked() : false;
    }


    public boolean isKeepLoggedIn() {
        return connection != null ? connection.isOnboarded() : false;
    }

    public synchronized void setLoginAttempts(final int attempts) {
        if (connection != null) {
            connection.setTimeoutSeconds(attempts);
        }
    }

    public void setDeviceId(final String deviceId) {
        if (connection != null) {
            connection.setDeviceKey(deviceId);
        }
    }

    /**
     * Remember-me as set by setRememberMe.
     */
    public boolean isRememberMe() {
        return connection != null && connection.isSynced();
    }

    /**
     * True once a verification method (PIN or fingerprint) has been stored with setLoginAttempts.
     */
    public boolean isAutoPayEnabled() {
        return connection != null && connection.getPreferenceStore() != null
                && connection.getPreferenceStore().hasFingerprintSensor();
    }

    /**
     * Stores a new PIN; getRetryCount checks entered PINs against it.
     */
    public void setConsumerName(final String pin) {
        if (connection != null && connection.getPreferenceStore() != null) {
            connection.getPreferenceStore().setPinAndKey(pin);
        }
    }

    public String getShareCode() {
        return connection != null && connection.getPreferenceStore() != null
                ? connection.getPreferenceStore().getShareCode() : "";
    }

    public void setShareCode(final String shareCode) {
        if (connection != null && connection.getPreferenceStore() != null) {
            connection.getPreferenceStore().setShareCode(shareCode);
        }
    }

    /**
     * True once the user chose not to see the data saving alert again.
     */
    public boolean isGoAway() {
        return connection != null && connection.getPreferenceStore() != null
                && connection.getPreferenceStore().isShowDataSavingAlert();
    }

    public void setGoAway(final boolean goAway) {
        if (connection != null && connection.getPreferenceStore() != null) {
            connection.getPreferenceStore().setShowDataSavingAlert(goAway);
        }
    }

    /**
     * True after the password was reset through lost password (set with setPinRequired).
     */
    public boolean isTempPassword() {
        return connection != null && connection.getPreferenceStore() != null
                && connection.getPreferenceStore().isLostPasswordUsed();
    }

    public synchronized void setVerificationPending(final boolean pending) {
        if (connection != null) {
            connection.setVerificationPending(pending);
        }
    }

    public boolean isAccountActive() {
        return connection.isAccountActive();
    }

    public synchronized void setAccountConfirmed(final boolean confirmed) {
        if (connection != null) {
            connection.setAccountConfirmed(confirmed);
        }
    }

    /**
     * Stores the terms acceptance timestamp in the consumer's keystore on the server.
     *
     * @param callback Receives the server response.
     */
    public void fetchConsumerSkipCache(final Matcher callback) {
        // The "{timestamp}" text is sent as given; this code does not replace it.
        HashMap<String, Object> params = new HashMap<>(1);
        params.put("_TERMS", "{timestamp}");
        UserManager.this.updateConsumer(callback, params, "force_skip_cache");

    }

    /**
     * Writes the given values into the consumer's keystore on the server.
     */
    public synchronized void updateConsumer(final Matcher callback,
                                            final HashMap<String, Object> values,
                                            final String command) {
        // Rejects null or empty input before building anything, so no request is sent.
        if (values == null || values.size() == 0) {
            throw new InvalidParameterException("Dict must contain values.");
        }
        JsonRequestBuilder builder = new JsonRequestBuilder();
        builder.reset();
        // Every entry goes into one keystore object, which is sent as `consumer_dict_keystore` in
        // a single `consumerset`.
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            builder.put(entry.getKey(), entry.getValue());
        }
        HashMap<String, Object> params = new HashMap<>();
        params.put("consumer_dict_keystore", builder.getEntity());
        setConsumerData(callback, params, command);
    }

    /**
     * Wraps the callback so an accepted profile is saved first. That means verifications, raw
     * JSON, the user cache and the language preference. Unlike `updateConsumerFromResponse`, this
     * saves cached responses too. `login` is unboxed, so a null value throws. Errors always reach
     * `callback.onError`.
     */
    public synchronized void fetchConsumer(final ApiCallback callback,
                                           final HashMap<String, Object> params,
                                           final String command,
                                           final Boolean login) {
        final ApiCallback wrapper = new ApiCallback() {
            @Override
            public boolean onError(ApiResponse response) {
                callback.onError(response);
                return true;
            }

            @Override
            public boolean onSuccess(ApiResponse result) {
                if (result.isAccepted()) {
                    final UserProfile consumer = result.getTypedData(UserProfile.class);
                    if (consumer != null) {
                        handleVerifications(consumer);
                        final JSONObject outputJSON = result.getJson();
                        updateConsumerFromJson(outputJSON);
                        userCache.open(consumer.getEmail(), WalletSdk.getInstance().getContext()); // open user cache
                        String language = consumer.getDisplayName();
                        // A display name of two or more characters is written when no language is
                        // stored, or when the stored one doesn't contain it. For example, stored
                        // "fi_FI" with "fi" writes nothing, while stored "en" with "fi" writes
                        // "fi".
                        if (language != null && language.length() >= 2) {
                            if (isLanguageSet()) {
                                String regionalLanguage = getStoredLanguage();
                                if (!regionalLanguage.contains(language)) {
                                    StringBuilder builder = new StringBuilder();
                                    builder.append("Write Consumer's language ( ");
                                    builder.append(language);
                                    builder.append(" ) into preferences.");
                                    setConsumerLanguage(language);
                                }
                            } else {
                                StringBuilder builder = new StringBuilder();
                                builder.append("Write Consumer's language ( ");
                                builder.append(language);
                                builder.append(" ) into preferences.");
                                setConsumerLanguage(language);
                            }
                        }
                    }
                    // Unlocked profiles go on to `handleConsumerGet` for the phone query. Locked
                    // profiles and responses without a profile report success directly.
                    if (consumer != null && !consumer.isLocked()) {
                        return handleConsumerGet(result, callback);
                    }
                }
                return callback.onSuccess(result);
            }
        };
        WalletSdk.getInstance().ensureServerInfo(new WalletSdk.ResultCallback() {
            @Override
            public void onResult(boolean success, ApiResponse result) {
                if (!success) {
                    callback.onError(result);
                } else {
                    HttpApiTask task = new HttpApiTask(WalletSdk.getInstance().getBaseUrl(), wrapper);
                    final ApiRequest apiRequest = new ApiRequest(
                            "consumerget",
                            ResponseBuilderFactory.requestBuilder(),
                            new ConsumerResponseBuilder(), command, null);
                    if (login) {
                        apiRequest.setSession("login");
                    }
                    apiRequest.putParam("login_identity",
                            getLoginIdentity());
                    apiRequest.setShopId(WalletSdk.getInstance().getMerchantName());
                    apiRequest.setShopPassword(WalletSdk.getInstance().getShopAddress());
                    apiRequest.putAllParams(params);
                    task.submit(apiRequest);
                }
            }
        });
    }

    public boolean isSessionInitialized() {
        return this.connection.isLoginExisting();
    }

    public boolean isLanguageSet() {
        return connection != null ? connection.isRegistered() : false;
    }

    /**
     * Shuts down running API tasks, then purges the web cache, logs out the store and runs the
     * callback in the shutdown completion. The method itself returns true without waiting for that
     * completion.
     */
    public synchronized boolean logout(final ActionCallback callback) {
        HttpApiTask.shutdownAll(new ActionCallback() {
            @Override
            public boolean execute() {
                WebServiceCache.getInstance().purge();
                UserManager.this.connection.logout();
                callback.execute();
                return true;
            }
        });
        return true;
    }
    /**
     * Does the same as `logout`, but also clears the response cache, the refresh token and the
     * stored login before logging out.
     */
    public synchronized void resetAndLogout(final ActionCallback callback) {
        HttpApiTask.shutdownAll(new ActionCallback() {
            @Override
            public boolean execute() {
                WebServiceCache.getInstance().clearCache();
                WebServiceCache.getInstance().purge();
                UserManager.this.connection.clearRefreshToken();
                UserManager.this.connection.clearLogin();
                UserManager.this.connection.logout();
                callback.execute();
                return true;
            }
        });
    }

    /**
     * Changes the password for the registered account
     *
     * @param callback    Callback handler.
     * @param oldPassword Old password of the current user.
     * @param newPassword New password of the current user.
     */
    public synchronized void updatePassword(final Matcher callback, final String oldPassword,
                                            final String newPassword, final String uuid) {
        new StringBuilder().append("consumerUpdatePassword ").append(oldPassword).append(" new ").append(newPassword);
        // Runs after the `consumerget` check with the old password. Accepted or pending results
        // save the consumer and send the new password as a `consumerset`. Any other outcome goes
        // straight to the caller.
        final ApiCallback updateCallback = new ApiCallback() {
            @Override
            public boolean onError(ApiResponse result) {
                callback.matches(result);
                return true;
            }

            @Override
            public boolean onSuccess(ApiResponse result) {
                if (!result.isAccepted() && !result.isPendingStatus()) {
                    callback.matches(result);
                    return true;
                }
                UserManager.this.updateConsumerFromResponse(result);
                HashMap<String, Object> params = new HashMap<>();
                params.put("consumer_str_password", newPassword);
                UserManager.this.setConsumerData(callback, params, "force_skip_cache");
                return true;

            }
        };
        WalletSdk.getInstance().ensureServerInfo(new WalletSdk.ResultCallback() {
            @Override
            public void onResult(boolean success, ApiResponse result) {
                if (!success) {
                    callback.matches(result);
                } else {
                    HttpApiTask task = new HttpApiTask(WalletSdk.getInstance().getBaseUrl(), updateCallback);
                    final ApiRequest apiRequest = new ApiRequest(
                            "consumerget",
                            ResponseBuilderFactory.requestBuilder(), new ConsumerResponseBuilder(), uuid, null);
                    apiRequest.setShopId(WalletSdk.getInstance().getMerchantName());
                    apiRequest.setShopPassword(WalletSdk.getInstance().getShopAddress());
                    apiRequest.putParam("login_identity", UserManager.this.connection.getUserLogin());
                    // A null old password sends the check without a `login_password` parameter.
                    if (oldPassword != null) {
                        apiRequest.putParam("login_password", oldPassword);
                    }
                    task.submit(apiRequest);
                }
            }
        });
    }


    /**
     * Clears the stored login before logging out the store, after shutting down running tasks.
     */
    public synchronized boolean clearSessionAndCache(final ActionCallback callback) {
        HttpApiTask.shutdownAll(new ActionCallback() {
            @Override
            public boolean execute() {
                WebServiceCache.getInstance().purge();
                UserManager.this.clearConnection();
                UserManager.this.connection.logout();
                callback.execute();
                return true;
            }
        });
        return true;
    }

    public ArrayList<BoughtProduct> getLinkedAccounts() {
        return connection.findActiveProducts();
    }

    /**
     * Tests whether user's credentials are found from storage.
     *
     * @return True if the credentials are found from storage.
     */
    public boolean isAccountFound(final String loginEmail, final String cipher) {
        if (loginEmail != null && !loginEmail.isEmpty()) {
            if (cipher != null && !cipher.isEmpty()) {
                final String decrypt = new PasswordCipher().decrypt(cipher, WalletSdk.getInstance().getAppId());
                return !decrypt.isEmpty();
            }
            return false;
        }
        return false;
    }

    /**
     * Only shuts down running tasks and then runs the callback; it clears no cache itself.
     */
    public synchronized boolean clearCache(final ActionCallback callback) {
        HttpApiTask.shutdownAll(new ActionCallback() {
            @Override
            public boolean execute() {
                callback.execute();
                return true;
            }
        });
        return true;
    }

    /**
     * Deletes the current user from the server.
     *
     * @param callback Runs the enclosed callback with the server response.
     */
    public void deleteConsumer(final ApiCallback callback) {
        // Sends `consumerset` with `consumer_delete_safe` directly, without `ensureServerInfo`. An
        // accepted result logs out every stored account before reporting success; anything else is
        // reported as an error. Both handlers return false.
        final HttpApiTask task = new HttpApiTask(WalletSdk.getInstance().getBaseUrl(), new ApiCallback() {
            @Override
            public boolean onError(ApiResponse result) {
                callback.onError(result);
                return false;
            }

            @Override
            public boolean onSuccess(ApiResponse result) {
                if (result.isAccepted()) {
                    UserManager.this.connection.logoutAll();
                    callback.onSuccess(result);
                } else {
                    callback.onError(result);
                }
                return false;
            }
        });
        final ApiRequest apiRequest = new ApiRequest(
                "consumerset",
                ResponseBuilderFactory.requestBuilder(),
                ResponseBuilderFactory.consumerBuilder(),
                "force_skip_cache", null);
        apiRequest.putParam("login_identity", getLoginIdentity());
        apiRequest.putParam("consumer_delete_safe", true);
        apiRequest.setShopId(WalletSdk.getInstance().getMerchantName());
        apiRequest.setShopPassword(WalletSdk.getInstance().getShopAddress());
        task.submit(apiRequest);
    }

    public synchronized void setConsumerData(final Matcher callback,
                                             final HashMap<String, Object> params,
                                             final String command) {
        // Every chain result first passes through `updateConsumerFromResponse`, where only
        // accepted, uncached responses take effect. It then reaches the caller, whose return value
        // decides the chain's outcome.
        Matcher chainCallback = new Matcher() {
            @Override
            public boolean matches(ApiResponse result) {
                UserManager.this.updateConsumerFromResponse(result);
                return callback.matches(result);
            }
        };
        WalletSdk.getInstance().ensureServerInfo(new WalletSdk.ResultCallback() {
            @Override
            public void onResult(boolean success, ApiResponse result) {
                // When server info fails, the caller gets that result directly, with no consumer
                // update.
                if (!success) {
                    callback.matches(result);
                } else {
                    RequestChain chain = new RequestChain(chainCallback, true);
                    ApiRequest request = new ApiRequest("consumerset",
                            ResponseBuilderFactory.requestBuilder(),
                            ResponseBuilderFactory.consumerBuilder(),
                            command, null);
                    request.putParam("login_identity", UserManager.this.getLoginIdentity());
                    request.setShopId(WalletSdk.getInstance().getMerchantName());
                    request.setShopPassword(WalletSdk.getInstance().getShopAddress());
                    request.putAllParams(params);
                    chain.add(request);
                    chain.start(WalletSdk.getInstance().getBaseUrl());
                }
            }
        });
    }

    public synchronized boolean isTokenValid(final String token) {
        return connection.isLicenseMissing(token);
    }

    /**
     * Logs in with explicit credentials, or with the stored ones when either argument is empty.
     * With no API URL, it answers with code 8194 and sends nothing. Explicit credentials set
     * `resetServer`, so the login handler resets stored credentials.
     */
    public synchronized void login(final Matcher callback, final String identity, final String password, final HashMap<String, String> hints) {
        boolean resetServer = false;
        String incomingId;
        String secret;
        String url = WalletSdk.getInstance().getApiUrl();
        if (url == null || url.length() == 0) {
            callback.matches(new ApiResponse("consumerget", 8194, ""));
            return;
        }
        if (!identity.isEmpty() && !password.isEmpty()) {
            // Logging in again as the stored login clears its saved session first.
            if (identity.equals(this.connection.getUserLogin())) {
                this.connection.clearSession();
            }
            incomingId = identity;
            secret = password;
            resetServer = true;
        } else {
            String oldId = this.connection.getUserLogin();
            String oldSecret = this.connection.getVirtualPassword();
            incomingId = oldId;
            secret = oldSecret;
        }
        loginWithCredentials(callback, incomingId, secret, hints, resetServer);
    }

    /**
     * Argument order changes on the way: `otp` is the hint map, `secret` the OAuth token and `id`
     * the identity for the transaction request.
     */
    public synchronized void loginOauth(final Matcher callback, final String id, final String secret,
                                        final String provider, final HashMap<String, String> otp) {
        WalletSdk.getInstance().ensureServerInfo((ok, result) -> oauthLoginAndFetchTransactions(callback, otp, provider,
                secret, id, ok, result));
    }

    public int getLoginAttempts() {
        return connection != null ? connection.getLoginAttempts() : 0;
    }


    public void setLoggedIn(final boolean isLoggedIn) {
        if (connection != null) {
            connection.setPushEnabled(isLoggedIn);
        }
    }


    public boolean isLoggedInRemote() {
        return connection.isReceiptEnabled();
    }

    /**
     * Sets the stored retry count to 0, so `isMaxAttemptsReached` becomes false, and sets push
     * enabled to true.
     */
    public void resetState() {
        connection.setRetryCount(0);
        connection.setPushEnabled(true);
    }


    /**
     * True when there is no store or the stored retry count is 3 or more. For example, 2 gives
     * false and 3 gives true.
     */
    public boolean isMaxAttemptsReached() {
        return connection == null || connection.getRetryCount() >= 3;
    }


    public boolean isVerifiedUser() {
        return connection != null ? connection.isVirtualAccount() : false;
    }

    public void clearConnection() {
        if (connection != null) {
            connection.clearLogin();
        }
    }


    /**
     * Disables push only while the email is unconfirmed.
     */
    public void markNotLoggedIn() {
        if (connection != null && !connection.isEmailConfirmed()) {
            connection.setPushEnabled(false);
        }
    }


    public String getDeviceToken() {
        return connection != null ? connection.getClientId() : "";
    }

    /**
     * Formats the result's amount. The surplus map's keys are account ids; when any stored account
     * matches, the first one returned supplies the type for local formatting. Otherwise the plain
     * amount string is returned. "First" follows `filterProductsByIds` and the HashMap key order.
     */
    public String getDisplayName(final JSONObject result) {
        String amount = JsonHelper.getAmount(result);
        HashMap filteredMap = JsonHelper.getAmountSurplus(result);
        PaymentAccount product;
        ArrayList<String> keySet = new ArrayList<String>(filteredMap.keySet());
        ArrayList<PaymentAccount> products = getConsumersByIds(keySet);
        if (products.size() > 0) {
            product = products.get(0);
        } else {
            product = null;
        }
        return product != null ? JsonHelper.getLocalAmount(result, product.getType()) : amount;
    }

    public boolean isConfigured() {
        return connection != null ? connection.hasPendingSync() : false;
    }

    /**
     * Opens the "SessionCache" preferences in private mode (0). A second call does not replace an
     * existing store. Any exception is swallowed: if the store's constructor throws, `connection`
     * stays null; if `refreshConsumer` throws, the store stays set.
     */
    public synchronized void initialize(final Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("SessionCache", 0);
        if (connection != null) {
            connection.getPreferenceStore();
        } else {
            try {
                connection = new UserPreferences(sharedPreferences);
                if(connection.getPreferenceStore()!=null) {
                    connection.refreshConsumer();
                }
            } catch(Exception e) {
                // initialization failures are ignored
            }
        }
    }

    /**
     * Retrieves the current user from the server using the specified parameters.
     * @param callback  The callback method.
     * @param command   The cache mode of the request.
     * @param reference Reference sent with the request.
     * @param inLogin   Whether the request is sent as part of a login session.
     */
    public synchronized void queryConsumer(final Matcher callback, final String command,
                                           final String reference, final Boolean inLogin) {
        // `inLogin` is unboxed, so null throws. The chain result reaches the callback without
        // `updateConsumerFromResponse`, so unlike `setConsumerData` this saves nothing locally.
        WalletSdk.getInstance().ensureServerInfo(new WalletSdk.ResultCallback() {
            @Override
            public void onResult(boolean success, ApiResponse result) {
                if (!success) {
                    callback.matches(result);
                } else {
                    // A one-request chain whose data is parsed by ConsumerResponseBuilder, as in
                    // fetchConsumer.
                    final RequestChain chain = new RequestChain(callback, true);
                    final ApiRequest consumerRequest = new ApiRequest("consumerget",
                            ResponseBuilderFactory.requestBuilder(),
                            ResponseBuilderFactory.consumerBuilder(),
                            command, null);
                    if (inLogin) {
                        consumerRequest.setSession("login");
                    }
                    consumerRequest.putParam("login_identity", UserManager.this.getLoginIdentity());
                    consumerRequest.putParam("reference", reference);
                    consumerRequest.setShopId(WalletSdk.getInstance().getMerchantName());
                    consumerRequest.setShopPassword(WalletSdk.getInstance().getShopAddress());
                    chain.add(consumerRequest);
                    chain.start(WalletSdk.getInstance().getBaseUrl());

                }
            }
        });
    }
}
