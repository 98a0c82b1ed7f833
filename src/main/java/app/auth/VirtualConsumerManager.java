/*
 * Creates and signs in a virtual consumer for the wallet SDK. The login is built from the SDK user
 * agent, and the password is eight random characters, kept encrypted through storePassword and
 * sent in a consumerset registration request. loginConsumer tries stored credentials first and
 * falls back to registerVirtualConsumer when attempt is true. The registration callback then calls
 * loginConsumer again with attempt false, so a failed sign-in after registration reaches the
 * caller instead of looping. The singleton's retryPending flag, shared by every registration
 * callback, lets result code 7 start one fresh registration with a new login. Other state is read
 * from and written to the WalletSdk singleton and its consumer session.
 */
package app.auth;

import android.util.Log;

import api.request.ApiRequest;
import app.account.WalletSdk;
import app.api.HttpApiTask;
import app.api.ResponseCache;
import app.api.WebServiceCache;
import app.api.response.JsonRequestBuilder;
import app.api.response.ResponseBuilderFactory;
import app.api.ApiCallback;
import api.form.RequestForm;
import app.model.ApiResponse;
import app.model.PaymentRequest;
import app.model.UserProfile;
import app.security.PasswordCipher;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The single shared instance comes from getInstance; every callback built here reads and updates
 * this instance's retryPending field.
 */
public class VirtualConsumerManager {

    /**
     * Created lazily by getInstance under the class lock.
     */
    private static VirtualConsumerManager instance;
    /**
     * Set on the first result code 7 and cleared once a registration result is passed on, so the
     * registration retry runs at most once per registration.
     */
    private boolean retryPending = false;
    private static final String TAG = "virtualConsumerManager";

    /**
     * Builds the consumer_account form for the one remaining payment type; index "+" and number
     * "0" go out as literal strings, and reset runs before any field is put.
     */
    private RequestForm buildPaymentAccount(String method_id) {
        new StringBuilder().append("addPaymentAccount ").append(method_id);
        RequestForm account = new JsonRequestBuilder();
        account.reset();
        account.put("index", "+");
        account.put("type", method_id);
        account.put("number", "0");
        return account;
    }


    /**
     * Returns a fresh login from createVirtualLogin, or an empty string when the SDK has no user
     * agent; only a non-empty login replaces the consumer id, so on failure the previous id stays.
     */
    private String ensureLogin() {
        String login = createVirtualLogin();
        if (login.isEmpty()) {
            Log.e(TAG, "Error, cannot create virtual customer");
        } else {
            new StringBuilder().append("override LOGIN with ").append(login);
            WalletSdk.getInstance().setConsumerId(login);
        }

        return login;
    }

    /**
     * Synchronized so concurrent first calls still create only one instance.
     */
    public static synchronized VirtualConsumerManager getInstance() {
        if (instance == null) {
            instance = new VirtualConsumerManager();
        }
        return instance;
    }

    /**
     * Draws eight characters from the 36-symbol alphabet with SecureRandom; nextInt(length) keeps
     * each index in 0..35, so there are 36^8 possible passwords.
     */
    private String generatePassword() {
        char[] uberpass = "ABCDEF012GHIJKL345MNOPQR678STUVWXYZ9".toCharArray();
        StringBuilder sb = new StringBuilder();
        SecureRandom random = new SecureRandom();
        for (int i = 0; i < 8; i++)
            sb.append(uberpass[random.nextInt(uberpass.length)]);
        return sb.toString();
    }

    /**
     * Decrypts the value read from getConsumerStatus, using the app id as key; returns an empty
     * string when nothing is stored there or when getConsumerLanguage is empty.
     */
    private String recoverPassword() {
        String uberhash = WalletSdk.getInstance().getConsumerLanguage();
        String loginId = WalletSdk.getInstance().getConsumerStatus();

        if (loginId.isEmpty()) {
            return "";
        }

        if (uberhash.isEmpty()) {
            Log.e(TAG, "LOGIN_VIRTUAL empty. Cannot recover virtual consu's password!");
            return "";
        }

        PasswordCipher cipher = new PasswordCipher();
        String password = cipher.decrypt(loginId, WalletSdk.getInstance().getAppId());
        return password;
    }

    /**
     * Wraps a caller's callback for the sign-in request. An error with any result code other than
     * 1 clears the login and sets the consumer id back to the getConsumerPin value. An accepted
     * success copies getConsumerToken into the consumer hint and saves the profile's language. The
     * wrapped callback is called last in both cases, and both methods return true.
     */
    private ApiCallback loginCallback(final ApiCallback callback) {
        return new ApiCallback() {

            @Override
            public boolean onError(ApiResponse result) {
                Log.e(TAG, "Error in consumer login.");

                if (result.getResultCode() != 1) {
                    WalletSdk.getInstance().clearLogin();

                    String token = WalletSdk.getInstance().getConsumerPin();
                    WalletSdk.getInstance().setConsumerId(token);

                }

                callback.onError(result);

                return true;
            }

            @Override
            public boolean onSuccess(ApiResponse result) {

                // A null or unaccepted result skips the stored updates but still reaches the
                // wrapped callback.
                if (result != null && result.isAccepted()) {

                    String hint = WalletSdk.getInstance().getConsumerToken();
                    WalletSdk.getInstance().setConsumerHint(hint);

                    UserProfile reply = result.getTypedData(UserProfile.class);
                    storeConsumerLanguage(reply);

                }

                callback.onSuccess(result);

                return true;
            }

        };
    }

    /**
     * Handles the registration reply. An error with result code 1 clears the login, restores the
     * getConsumerPin value as consumer id unless that value is itself a virtual login, and calls
     * setDebugLogging(false). An accepted success updates the session and then checks
     * authentication and PIN state, turning into onError if either check fails. Any success that
     * passes these checks goes on to loginConsumer with attempt false.
     */
    private ApiCallback registerCallback(final Matcher callback, final String notice) {
        return new ApiCallback() {


            @Override
            public boolean onError(ApiResponse result) {
                Log.e(TAG, "Error in virtual consumer registration.");

                if (result.getResultCode() == 1) {
                    WalletSdk.getInstance().clearLogin();

                    String token = WalletSdk.getInstance().getConsumerPin();
                    if (!isVirtualLogin(token))
                        WalletSdk.getInstance().setConsumerId(token);

                    WalletSdk.getInstance().setDebugLogging(false);
                }

                // Code 7 re-runs registration once. A second code 7 finds retryPending already set,
                // clears it and passes the result to the callback.
                if (result.getResultCode() == 7 && !retryPending) {
                    // retry the registration only once
                    retryPending = true;

                    // The session is reset before re-registering; because retryPending is now
                    // true, registerVirtualConsumer generates a new login instead of reusing the
                    // stored one.
                    WalletSdk.getInstance().getConsumerSession().resetSession();
                    registerVirtualConsumer(callback, notice, null);
                } else {
                    retryPending = false;
                    callback.matches(result);
                }

                return true;
            }

            @Override
            public boolean onSuccess(ApiResponse result) {
                // Cleared on every success, so a later registration again gets its one retry.
                retryPending = false;

                if (result != null && result.isAccepted()) {
                    WalletSdk.getInstance().setDebugLogging(true);
                    WalletSdk.getInstance().setConsumerRole(false);
                    WalletSdk.getInstance().clearVerification();

                    UserProfile reply = result.getTypedData(UserProfile.class);
                    storeConsumerLanguage(reply);

                    // When isAuthenticated or isPinRequired is false, the same result goes through
                    // onError, so its result code picks the branch; for example, code 1 clears the
                    // login.
                    if (!WalletSdk.getInstance().isAuthenticated())
                        return onError(result);

                    if (!WalletSdk.getInstance().isPinRequired())
                        return onError(result);
                }

                // Also reached for null or unaccepted results; with attempt false, a failed
                // sign-in here reports to the caller rather than registering again.
                loginConsumer(callback, notice, false);

                return true;
            }

        };

    }

    /**
     * Saves the profile's display name as the consumer language when it has at least two
     * characters. The write is skipped when a stored language already contains the name: stored
     * "de,en" with name "en" leaves the session unchanged, and a name of "f" is ignored.
     */
    private void storeConsumerLanguage(UserProfile reply) {
        if (reply != null) {
            String language = reply.getDisplayName();
            if (language != null && language.length() >= 2) {
                if (WalletSdk.getInstance().getConsumerSession().isLanguageSet()) {
                    if (WalletSdk.getInstance().getConsumerSession().getStoredLanguage().contains(language))
                        return;
                }

                new StringBuilder().append("Write Consumer's language ( ").append(language).append(" ) into preferences.");
                WalletSdk.getInstance().getConsumerSession().setConsumerLanguage(language);
            }
        }
    }

    public boolean isVirtualLogin(String login) {
        return ((login.contains("virtual+") && login.contains("@virtual.example")));
    }

    public String createVirtualLogin() {
        String name = WalletSdk.getInstance().getUserAgent();
        String hash = "";

        if (name != null && !name.isEmpty()) {
            hash = "virtual+" + name + "@virtual.example";
            WalletSdk.getInstance().setConsumerCountry(hash);
        }

        new StringBuilder().append("created a virtual customer : ").append(hash);
        return hash;
    }

    /**
     * Queues a sign-in through loginCallback with the "force_skip_cache" flag and lock false. Both
     * outcomes reach the caller's matches after loginCallback has updated or cleared the stored
     * login.
     */
    public void forceLogin(final Matcher callback, String notice) {

        ApiCallback upstairs = loginCallback(new ApiCallback() {

            @Override
            public boolean onError(ApiResponse result) {
                callback.matches(result);
                return true;
            }

            @Override
            public boolean onSuccess(ApiResponse result) {
                callback.matches(result);
                return true;
            }

        });

        String protocol = "force_skip_cache";
        boolean lock = false;

        WalletSdk.getInstance().queueRequest(upstairs, null, protocol, lock);
    }

    public boolean isSkipEnabled() {
        return false;
    }

    /**
     * Tests the current login identity rather than a given login; an empty identity is logged as
     * an error and counts as not virtual.
     */
    public boolean isVirtualConsumerInUse() {
        String login = WalletSdk.getInstance().getLoginIdentity();
        new StringBuilder().append("isVirtualConsumerInUse: ").append(login);

        if (!login.isEmpty()) {
            if (isVirtualLogin(login))
                return true;
        } else
            Log.e(TAG, "Error, login missing");

        return false;
    }

    /**
     * Same test as isVirtualConsumerInUse but for a caller-supplied login; unlike isVirtualLogin,
     * it logs an error on empty input.
     */
    public boolean isVirtualConsumer(String login) {
        if (!login.isEmpty()) {
            if (isVirtualLogin(login))
                return true;
        } else
            Log.e(TAG, "Error, login missing");

        return false;
    }

    /**
     * Signs in with stored credentials when hasStoredCredentials holds, setting the consumer id
     * and session password before submitting the form. Without stored credentials, it registers
     * when attempt is true and otherwise reports result code 5. attempt also governs the form's
     * failure path, since only with attempt true does a failure lead to registration.
     */
    public void loginConsumer(final Matcher callback, final String lang, final boolean attempt) {

        final String login = WalletSdk.getInstance().getConsumerLanguage();
        // Read before the check, so the same recovered password goes into both the session and the
        // form.
        String password = recoverPassword();

        if (hasStoredCredentials()) {

            WalletSdk.getInstance().setConsumerId(login);
            WalletSdk.getInstance().getConsumerSession().setPassword(password);

            WalletSdk.getInstance().submitConsumerForm(new Matcher() {
                @Override
                public boolean matches(ApiResponse response) {

                    // Status code 1 goes straight to the caller. Any other status registers anew
                    // only when attempt is true and the result code is not 1; status 2 with result
                    // 3 registers with attempt true and is reported with attempt false.
                    if (response.getStatusCode() == 1)
                        callback.matches(response);
                    else {
                        if (response.getResultCode() != 1 && attempt)
                            registerVirtualConsumer(callback, lang, null);
                        else
                            callback.matches(response);
                    }

                    return true;
                }
            }, login, password, null);


        } else if (attempt) {
            registerVirtualConsumer(callback, lang, null);
        } else
            callback.matches(new ApiResponse("consumerget", 5, ""));
    }

    /**
     * Prepares and sends the consumerset request. It picks or generates a login and points the
     * SDK's consumer id and country at it. The request carries the terms keystore entry, an
     * optional consumer account, the login as email, a fresh password and the language from
     * notice. options goes straight to the ApiRequest constructor, and the reply goes to
     * registerCallback, which may call back here once for code 7.
     */
    public void registerVirtualConsumer(final Matcher callback, String notice, HashMap<String, String> options) {
        String login = WalletSdk.getInstance().getConsumerLanguage();

        // Cached responses for the stored login are cleared before that login may be replaced.
        if (login != null && !login.isEmpty()) {
            WebServiceCache.getInstance().clearForUser(login);
        }

        // generate a new login if none exists or a retry is pending
        if (login == null || login.isEmpty() || retryPending) {
            login = ensureLogin();

            if (login == null)
                login = WalletSdk.getInstance().getConsumerLanguage();
        }

        // Result code 8 tells the caller no login could be made, as when the user agent is empty.
        if (login == null || login.isEmpty()) {
            Log.e(TAG, "failed to create virtual consumer");
            callback.matches(new ApiResponse("consumerset", 8, ""));
            return;
        }

        // The previous login identity becomes the session's user cache key before the consumer id
        // is overwritten, so these steps must stay in this order.
        String old = WalletSdk.getInstance().getLoginIdentity();
        WalletSdk.getInstance().getConsumerSession().setUserCacheKey(old);
        WalletSdk.getInstance().setConsumerId(login);
        WalletSdk.getInstance().setConsumerCountry(login);
        WalletSdk.getInstance().setRememberMe(false);

        HashMap<String, String> dict = new HashMap<String, String>(1);
        // The terms value is the literal "{timestamp}" string, wrapped as a JSON entity under
        // consumer_dict_keystore.
        dict.put("_TERMS", "{timestamp}");

        JsonRequestBuilder term = new JsonRequestBuilder();
        term.reset();

        for (Map.Entry<String, String> entry : dict.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            term.put(key, value);
        }

        HashMap<String, Object> terms = new HashMap<String, Object>();
        terms.put("consumer_dict_keystore", term.getEntity());

        ApiRequest request = new ApiRequest("consumerset", ResponseBuilderFactory.requestBuilder(), ResponseBuilderFactory.consumerBuilder(), "force_skip_cache", options);

        request.setSession("register");
        request.setShopId(WalletSdk.getInstance().getShopCurrency());
        request.setShopPassword(WalletSdk.getInstance().getShopDescription());
        // First and last name are sent as empty strings.
        request.putParam("consumer_str_firstname", "");
        request.putParam("consumer_str_lastname", "");
        request.putAllParams(terms);

        // remove IQ_BONUS from the shop's payment types before registering the consumer
        HashMap<String, Object> methods = new HashMap<String, Object>();
        PaymentRequest shopInfo = ResponseCache.getCachedShopInfo();

        if (shopInfo != null) {
            String[] choices = shopInfo.getMethod().getAllowedTypes();
            ArrayList<String> list = new ArrayList<String>(Arrays.asList(choices));
            list.remove("IQ_BONUS");

            // An account is added only when exactly one type remains. Allowed types {CARD,
            // IQ_BONUS} leave [CARD], so a CARD account is sent; {CARD, BANK} leave two types, and
            // none is sent.
            if (list.size() == 1) {
                String variant = list.get(0);

                if (variant != null && !variant.isEmpty()) {
                    RequestForm account = buildPaymentAccount(variant);
                    methods.put("consumer_account", account.getEntity());
                }
            }
        }

        request.putAllParams(methods);
        request.putParam("consumer_str_email", login);
        // The password is stored encrypted before the request goes out, so it is kept even when
        // the reply is an error.
        String pass = generatePassword();
        storePassword(pass);
        request.putParam("consumer_str_password", pass);
        request.putParam("consumer_str_language", notice);

        // Each registration gets its own callback, but all of them share this instance's
        // retryPending.
        HttpApiTask query = new HttpApiTask(WalletSdk.getInstance().getBaseUrl(), registerCallback(callback, notice));

        query.submit(request);
    }

    /**
     * Encrypts with the app id as key and saves the result through setConsumerLoginId; a null or
     * empty password is logged and not stored.
     */
    public void storePassword(String pass) {
        if (pass == null || pass.isEmpty()) {
            Log.e(TAG, "LOGIN_VIRTUAL empty. Cannot store virtual consu's password!");
            return;
        }

        PasswordCipher cipher = new PasswordCipher();
        String loginId = cipher.encrypt(pass, WalletSdk.getInstance().getAppId());
        WalletSdk.getInstance().setConsumerLoginId(loginId);
    }

    /**
     * True only when the getConsumerLanguage value is a virtual login and the session reports an
     * account for it with the getConsumerStatus value.
     */
    public boolean hasStoredCredentials() {
        String login = WalletSdk.getInstance().getConsumerLanguage();

        String password = WalletSdk.getInstance().getConsumerStatus();
        return (isVirtualLogin(login) && WalletSdk.getInstance().getConsumerSession().isAccountFound(login, password));
    }


}
