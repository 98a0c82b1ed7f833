/*
 * Runs the app-start flow by turning WalletSdk callbacks into values on LiveData fields that the
 * start screens observe, chiefly an integer navigation target and an integer start step. The
 * constructor starts a network monitor that sets start step 2 on connect and 1 on disconnect, then
 * seeds navigation target 0 and start step 3. performLogin chooses a login path from the stored
 * AuthResult, and every login request replies through the shared loginCallback into
 * onOperationComplete. That reply goes to target 8 when the session is ready, or else into
 * handleAppStartResult, the central branch on status and result codes. Most LiveData fields are
 * created lazily by their getters.
 */
package net.valdeza.turunjoukkoliikenne.activities.ui.appstart;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import app.account.WalletSdk;
import app.auth.Matcher;
import app.auth.Session;
import app.auth.VirtualConsumerManager;
import base.AuthResult;
import config.FeatureFlags;
import app.model.ApiResponse;
import app.model.UserProfile;
import app.security.AnalyticsLogger;
import app.util.NetworkCheckTask;
import app.util.PinLockManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * View model shared by the app start screens.
 */
public class AppStartViewModel extends ViewModel {

    /**
     * Login guard read by performLogin: 1 while a login request is in flight, 0 otherwise. Paths
     * that finish without a request reset it themselves, and handleAppStartResult resets it when a
     * reply arrives.
     */
    private int loginState;

    private String welcomeMessage = "";

    private MutableLiveData<Integer> navigationTarget;

    /**
     * "noneFragment" is the sentinel that showCurrentFragment treats as having no fragment to
     * show.
     */
    private String currentFragment = "noneFragment";

    /**
     * Set only when autoLogin moves to target 16 without sending a request; performLogin and
     * startWelcomeFlow clear it.
     */
    private boolean pendingLogin = false;
    /**
     * Only enableSkipAutoLogin sets this, and nothing here clears it.
     */
    private boolean skipAutoLogin = false;

    /**
     * Created in the constructor, restarted by restartMonitor and cancelled in onCleared.
     */
    private NetworkCheckTask monitor = null;

    /**
     * Each reply handler clears this first and then refills it from the response message.
     */
    private String errorMessage = "";

    /**
     * Copied into errorMessage when handleAppStartResult sees result code 8193 or 5.
     */
    private String defaultMessage = "";

    /**
     * Values set in this class are 0 (lazy default), 3 (constructor), 2 (connected), 1
     * (disconnected, or result code 1) and -1 (after the cached login is cleared).
     */
    private MutableLiveData<Integer> startStep;
    private MutableLiveData<Boolean> connectionBlocked;
    private MutableLiveData<Boolean> firstStart;
    private String initialFragment;
    //Consumer
    private String userId = "";

    private MutableLiveData<AuthResult> authResult;
    private MutableLiveData<Boolean> consumerFound;
    private MutableLiveData<Boolean> retryEnabled;
    private MutableLiveData<ApiResponse> checkOperation;
    private MutableLiveData<String[]> permissions;

    private MutableLiveData<ArrayList<String>> phoneNumbers;

    private MutableLiveData<Boolean> smsVerifyRequired;
    private MutableLiveData<String> newPhoneNumber;

    //Account
    private MutableLiveData<List<String>> accountList;
    private MutableLiveData<ApiResponse> operationResult;

    //Terms of services
    private MutableLiveData<Boolean> termsAccepted;
    private MutableLiveData<Boolean> emailVerified;

    private MutableLiveData<Integer> pendingCode;
    private MutableLiveData<Integer> retryCount;
    private MutableLiveData<Boolean> loading;

    private boolean active;

    private MutableLiveData<String> fragmentTag;
    /**
     * One Matcher is shared by submitConsumerForm and getConsumerData, so the OTP, Google and
     * auto-login paths all finish in onOperationComplete.
     */
    private final Matcher loginCallback;

    public AppStartViewModel() {
        super();

        // Assigned first because it is final and the login methods pass it on. Construction must
        // run on the main thread, because LiveData.setValue only works there.
        loginCallback = result -> onOperationComplete(result);
        initMonitor();
        pendingLogin = false;
        getNavigationTarget().setValue(0);
        getStartStep().setValue(3);
        loginState = 0;
        initialFragment = "noneFragment";
    }

    /**
     * Branches on the status code first: 1 is the full success path and 16 is a shorter success
     * path. Any other status falls through to the result-code checks below. Every branch starts by
     * resetting loginState to 0.
     */
    private void handleAppStartResult(ApiResponse r) {

        loginState = 0;
        int opStatus = r.getStatusCode();

        if (opStatus == 1) {

            // Publishes a copy of the current AuthResult, so observers are notified again with an
            // equal value.
            getAuthResult().setValue(AuthResult.copyOf(getAuthResult().getValue()));

            if (WalletSdk.getInstance().getConsumerSession().isVerificationActive()) {

                WalletSdk.getInstance().setTestMode(false);
            }

            // The order of these checks matters. A pending "smsverify" entry wins over a locked
            // session, and both win over the temporary-password check. For example, a session that
            // is both locked and awaiting SMS goes to target 11, not 19.
            Session entry = WalletSdk.getInstance().getConsumerSession().getState();
            if (entry != null) {

                if (entry.getEntries().contains("smsverify")) {

                    showSmsVerify(entry);
                    return;
                }

                if (entry.isLocked()) {

                    getNavigationTarget().setValue(19);
                    return;
                }
            }

            boolean hasLogin = WalletSdk.getInstance().getConsumerSession().isTempPassword();
            getConsumerFound().setValue(hasLogin);

            if (getConsumerFound().getValue() == Boolean.TRUE) {

                getNavigationTarget().setValue(15);
                return;
            }

            // isLoginAllowed sets target 10 itself when it returns false, so this branch can still
            // navigate without an explicit setValue here.
            if (isLoginAllowed()) {

                if (getTermsAccepted().getValue() == Boolean.TRUE) {

                    getNavigationTarget().setValue(-2);
                    return;
                }

                getNavigationTarget().setValue(16);
                return;
            }

            // When login is not allowed, remember-me is switched off for a result that holds
            // credentials.
            AuthResult a = getAuthResult().getValue();
            if (a != null && a.hasCredentials()) {

                WalletSdk.getInstance().setRememberMe(false);
            }

            return;
        }

        // Unlike status 1, this path has no lock or terms checks. If no consumer is found, it
        // leaves the navigation target unchanged.
        if (opStatus == 16) {

            if (WalletSdk.getInstance().getConsumerSession().isVerificationActive()) {

                WalletSdk.getInstance().setTestMode(false);
            }

            getConsumerFound().setValue(WalletSdk.getInstance().getConsumerSession().isTempPassword());

            Session entry1 = WalletSdk.getInstance().getConsumerSession().getState();

            if (entry1 != null && entry1.getEntries().contains("smsverify")) {

                showSmsVerify(entry1);
                return;
            }

            if (getConsumerFound().getValue() != Boolean.TRUE) {

                return;
            }

            getNavigationTarget().setValue(15);
            return;
        }

        // The server message is kept before the result-code branch; codes 8193 and 5 replace it
        // with defaultMessage below.
        if (r.getResponseHandler().getMessage() != null && !r.getResponseHandler().getMessage().isEmpty()) {

            errorMessage = r.getResponseHandler().getMessage();
        }

        int resultCode = r.getResultCode();
        // Result code 1 sets the same start step as a network loss, so observers show their
        // no-network state.
        if (resultCode == 1) {

            getStartStep().setValue(1);
            return;
        }

        if (resultCode == 8194) {

            getNavigationTarget().setValue(3);
            return;
        }

        Log.e("AppStartViewModel", "error code : " + resultCode);

        // Any code other than 8194, 1, 8193 and 5 publishes target 17 and then 7 back to back.
        // Codes 8193 and 5 discard the stored login (clearLogin for a virtual consumer, clearCache
        // otherwise), remember the user id and set start step -1.
        if (resultCode != 8193 && resultCode != 5) {

            getNavigationTarget().setValue(17);
            getNavigationTarget().setValue(7);

        } else {

            if (VirtualConsumerManager.getInstance().isVirtualConsumerInUse()) {

                WalletSdk.getInstance().clearLogin();

            } else {

                WalletSdk.getInstance().clearCache();
            }

            errorMessage = defaultMessage;

            AuthResult authResult = getAuthResult().getValue();
            if (authResult != null) {

                setUserId(authResult.getUserId());
            }

            getStartStep().setValue(-1);
        }
    }

    /**
     * Reply handler for checkLoginStatus. The message is taken only from responses that are not
     * accepted, and handleAppStartResult may overwrite it.
     */
    private boolean onCheckComplete(ApiResponse r) {

        errorMessage = "";
        if (!r.isAccepted() && r.getResponseHandler().getMessage() != null
                && !r.getResponseHandler().getMessage().isEmpty()) {

            errorMessage = r.getResponseHandler().getMessage();
        }

        handleAppStartResult(r);
        return true;
    }

    /**
     * Run through WalletSdk.runOnlineCallback by requestLoginFallback, so target 7 is set only
     * when that callback fires.
     */
    private boolean setLoginTarget() {

        errorMessage = "";
        getNavigationTarget().setValue(7);
        return true;
    }

    /**
     * Counterpart of setLoginTarget for requestExit; it publishes target -1.
     */
    private boolean setExitTarget() {

        errorMessage = "";
        getNavigationTarget().setValue(-1);
        return true;
    }

    /**
     * The PIN lock timestamp is reset and the raw response is published on every reply, before
     * branching. Statuses 1 and 16 clear userId and loginState and go through routeOperation.
     * Other statuses go straight to handleAppStartResult.
     */
    private boolean onOperationComplete(ApiResponse r) {

        errorMessage = "";
        int opStatus = r.getStatusCode();
        PinLockManager.getInstance().resetTimeStamp();
        getOperationResult().setValue(r);

        if (opStatus == 1 || opStatus == 16) {

            setUserId("");
            loginState = 0;
            routeOperation(r);
            return true;
        }

        handleAppStartResult(r);
        return true;
    }

    /**
     * Reply handler for changePhoneNumber. On status 1, getData() is cast to UserProfile, so a
     * successful reply must carry one.
     */
    private boolean onNewPhoneNumber(ApiResponse r) {

        errorMessage = "";
        if (r.getStatusCode() == 1) {

            UserProfile p = (UserProfile) r.getData();
            String phoneNumber = p.getPhoneNumber();
            getNewPhoneNumber().setValue(phoneNumber);

            StringBuilder sb = new StringBuilder();
            sb.append("onComplete: New number: ").append(phoneNumber);
            // SMS verification is required when the returned profile's entries contain
            // "smsverify".
            boolean verifyRequired = p.getEntries().contains("smsverify");

            getSmsVerifyRequired().setValue(verifyRequired);

        } else {
            // On failure newPhoneNumber keeps its old value, so a later changePhoneNumber with the
            // same number is sent again.
            if (r.getResponseHandler().getMessage() != null && !r.getResponseHandler().getMessage().isEmpty()) {

                errorMessage = r.getResponseHandler().getMessage();
            }
        }

        return false;
    }

    /**
     * Reply handler for startWelcomeFlow. A null response or result code 1 is treated as offline
     * (start step 1).
     */
    private boolean onWelcomeInfoComplete(ApiResponse r) {

        errorMessage = "";
        if (r == null || r.getResultCode() == 1) {

            getStartStep().setValue(1);
            return false;
        }

        StringBuilder sb = new StringBuilder();
        sb.append("onComplete: opStatus ").append(r.getStatusCode());

        if (r.getStatusCode() == 1) {
            // The welcome message holds a language string: the stored consumer language, or the
            // SDK's current language when the stored one is empty.
            String welcomeString = WalletSdk.getInstance().getConsumerSession().getStoredLanguage();
            if (welcomeString.isEmpty()) {
                welcomeString = WalletSdk.getInstance().getCurrentLanguage();
            }

            setWelcomeMessage(welcomeString);
            getNavigationTarget().setValue(5);
            return false;
        }

        Log.e("AppStartViewModel", "Failed to get server info for welcome page.");
        if (r.getResponseHandler().getMessage() != null && !r.getResponseHandler().getMessage().isEmpty()) {

            errorMessage = r.getResponseHandler().getMessage();
        }

        // Staying on the start screen is only avoided when all four hold: server info is present,
        // keep-logged-in is set, no virtual consumer is in use, and linked accounts exist. Only
        // then is target 16 tried, and isLoginAllowed may choose 10 instead.
        if (!WalletSdk.getInstance().hasServerInfo()
                || !WalletSdk.getInstance().getConsumerSession().isKeepLoggedIn()
                || VirtualConsumerManager.getInstance().isVirtualConsumerInUse()
                || WalletSdk.getInstance().getConsumerSession().getLinkedAccounts().isEmpty()) {

            getStartStep().setValue(1);
            return false;
        }

        if (isLoginAllowed()) {
            getNavigationTarget().setValue(16);
        }

        return false;
    }

    /**
     * Reply handler for startSmsLogin; observers of checkOperation receive the full response.
     */
    private boolean onSmsVerifyComplete(ApiResponse r) {

        errorMessage = "";
        if (!r.isAccepted() && r.getResponseHandler().getMessage() != null
                && !r.getResponseHandler().getMessage().isEmpty()) {

            errorMessage = r.getResponseHandler().getMessage();
        }

        getCheckOperation().setValue(r);
        return true;
    }

    /**
     * startWelcomeFlow here is the terms-accepted flag from performLogin; it only decides whether
     * analytics reference parameters go with the request.
     */
    private void loginWithOtp(AuthResult a, boolean startWelcomeFlow) {

        if (a.hasCredentials()) {

            HashMap<String, String> params = null;
            if (startWelcomeFlow) {

                params = AnalyticsLogger.buildReferenceMap("login", "Login after otp fail");
            }

            WalletSdk.getInstance().submitConsumerForm(loginCallback, a.getUserId(), a.getToken(), params);

        } else {

            // No request is sent, so loginState must be reset here, or performLogin would stay
            // blocked at 1.
            loginState = 0;
            getNavigationTarget().setValue(7);
        }
    }

    /**
     * Reached from performLogin only when no OTP or Google credentials and no virtual consumer
     * apply. Without keep-logged-in it goes to target 7.
     */
    private void autoLogin(boolean startWelcomeFlow) {

        if (WalletSdk.getInstance().getConsumerSession().isKeepLoggedIn()) {

            // A request with empty user id and token is sent only in the welcome flow or when
            // server info is missing. Otherwise pendingLogin is set and the flow moves to target
            // 16 without contacting the server.
            if (startWelcomeFlow || !WalletSdk.getInstance().hasServerInfo()) {

                HashMap<String, String> params = AnalyticsLogger.buildReferenceMap("login", "Auto-login");
                WalletSdk.getInstance().submitConsumerForm(loginCallback, "", "", params);
                return;
            }

            pendingLogin = true;
            loginState = 0;
            getNavigationTarget().setValue(16);
            return;
        }

        loginState = 0;
        getNavigationTarget().setValue(7);
    }

    /**
     * The passed entry only gates the list update; the phone numbers are re-read from the session
     * state. Target 11 is set even when entry is null.
     */
    private void showSmsVerify(Session entry) {

        if (entry != null) {

            ArrayList<String> list = WalletSdk.getInstance().getConsumerSession().getState().getEntries();
            getPhoneNumbers().setValue(list);
        }

        getNavigationTarget().setValue(11);
    }

    @SuppressLint("ApplySharedPref")
    /**
     * Mark app first start processes to done.
     */
    private void markFirstStartDone(SharedPreferences settings) {

        // Writing false makes the key present, so loadFirstStart takes the stored-value branch on
        // later launches.
        settings.edit().putBoolean("firstStart", false).commit(); // Commit immediately, not apply()
    }

    /**
     * Monitor events only write start step; observing fragments react to the change.
     */
    private void initMonitor() {

        monitor = new NetworkCheckTask();
        monitor.setListener(new NetworkCheckTask.NetworkCheckListener() {

            @Override
            public void onDisconnected() {

                getStartStep().setValue(1);
            }

            @Override
            public void onConnected() {

                getStartStep().setValue(2);
            }
        });

        monitor.start();
    }

    /**
     * Example: on the first launch the key is absent, so true is published and false is stored; on
     * the next launch the key reads false. The false default in getBoolean is never used, because
     * contains was checked first.
     */
    private void loadFirstStart(SharedPreferences settings) {

        boolean result = true;

        if (settings.contains("firstStart")) {

            result = settings.getBoolean("firstStart", false);

        } else {

            markFirstStartDone(settings);
        }

        getFirstStart().setValue(result);
    }

    /**
     * A ready consumer session goes straight to target 8; otherwise the reply is handled like any
     * other app-start result.
     */
    private void routeOperation(ApiResponse r) {

        if (WalletSdk.getInstance().getConsumerSession().isReady()) {

            getNavigationTarget().setValue(8);
        } else {

            handleAppStartResult(r);
        }
    }

    /**
     * Logs in with the stored Google account.
     */
    private void loginWithGoogle(AuthResult a, boolean startWelcomeFlow) {

        // Same shape as loginWithOtp, but it fetches consumer data with the "google" provider and
        // the ID token.
        if (a.hasCredentials()) {

            HashMap<String, String> params = null;
            if (startWelcomeFlow) {

                params = AnalyticsLogger.buildReferenceMap("login", "Login after otp fail");
            }

            WalletSdk.getInstance().getConsumerData(loginCallback, a.getUserId(), a.getToken(), "google", params);

        } else {

            loginState = 0;
            getNavigationTarget().setValue(7);
        }
    }

    /**
     * Stores the Google account as an AuthResult of type 2, which performLogin routes to
     * loginWithGoogle. A null account only logs and leaves navigation untouched.
     */
    void handleSignInResult(GoogleSignInAccount account) {

        if (account != null) {

            AuthResult authResult = AuthResult.create(account.getEmail(), account.getIdToken(), 2);
            getAuthResult().setValue(authResult);
            getNavigationTarget().setValue(6);

        } else {

            Log.e("AppStartViewModel", "handleSignInResult: Google login failed!");
        }
    }

    void checkLoginStatus() {

        // Bypasses the cache so the check reflects the server state; the reply goes to
        // onCheckComplete.
        WalletSdk.getInstance().getConsumerSession().fetchConsumerSkipCache(s -> onCheckComplete(s));
    }

    void startWelcomeFlow() {

        pendingLogin = false;
        // The second argument to loadServerAndShopInfo is null here.
        WalletSdk.getInstance().loadServerAndShopInfo(c -> onWelcomeInfoComplete(c), null);
    }

    /**
     * Starts the login with the stored credentials.
     */
    synchronized void performLogin() {

        // synchronized plus loginState stops a second call from sending an overlapping request
        // while a reply is pending.
        if (loginState == 1) {

            // Account login flow is already in progress.
            return;
        }

        // Missing server info wins over everything else and gives target 3.
        if (!isServerReady()) {

            loginState = 0;
            getNavigationTarget().setValue(3);
            return;
        }

        loginState = 1;

        AuthResult authResult = getAuthResult().getValue();

        pendingLogin = false;

        boolean welcomeFlow = getTermsAccepted().getValue() == Boolean.TRUE;
        boolean hasVirtualUserId = VirtualConsumerManager.getInstance().isVirtualConsumerInUse();

        // Dispatch order: type 1 uses OTP, type 2 uses Google, and any other type (or no result)
        // uses auto-login unless a virtual consumer is in use. With a virtual consumer, target 14
        // is chosen when terms are accepted; otherwise the HIDE_VIRTUAL_LOGIN flag chooses between
        // 13 and 7.
        if (authResult != null && authResult.getType() == 1) {

            loginWithOtp(authResult, welcomeFlow);
            return;
        }

        if (authResult != null && authResult.getType() == 2) {

            loginWithGoogle(authResult, welcomeFlow);
            return;
        }

        if (!hasVirtualUserId) {

            autoLogin(welcomeFlow);
            return;
        }

        loginState = 0;
        if (welcomeFlow) {

            getNavigationTarget().setValue(14);
            return;
        }

        if (FeatureFlags.getInstance().isEnabled("HIDE_VIRTUAL_LOGIN")) {

            getNavigationTarget().setValue(13);

        } else {

            getNavigationTarget().setValue(7);
        }
    }

    /**
     * Starts at 0; the virtual consumer screen treats 1 specially and resets the count to 0 after
     * navigating.
     */
    MutableLiveData<Integer> getRetryCount() {

        if (retryCount == null) {
            retryCount = new MutableLiveData<>();
            retryCount.setValue(0);
        }

        return retryCount;
    }

    MutableLiveData<Boolean> getConnectionBlocked() {

        if (connectionBlocked == null) {

            connectionBlocked = new MutableLiveData<>();
            connectionBlocked.setValue(Boolean.FALSE);
        }

        return connectionBlocked;
    }

    void restartMonitor() {

        if (monitor != null) {

            monitor.start();
        }
    }

    MutableLiveData<Boolean> getFirstStart() {

        if (firstStart == null) {

            firstStart = new MutableLiveData<>();
        }

        return firstStart;
    }

    void startSmsLogin(String countryItem) {

        Matcher c = result -> onSmsVerifyComplete(result);
        WalletSdk.getInstance().verifyId(c, countryItem);
    }

    String getInitialFragment() {

        return initialFragment;
    }

    /**
     * The lazy default of 0 is overwritten with 3 by the constructor.
     */
    MutableLiveData<Integer> getStartStep() {

        if (startStep == null) {

            startStep = new MutableLiveData<>();
            startStep.setValue(0);
        }

        return startStep;
    }

    String getWelcomeMessage() {

        return welcomeMessage;
    }

    String getDefaultMessage() {

        return defaultMessage;
    }

    String getUserId() {

        return userId;
    }

    /**
     * Returns "" when no AuthResult is stored.
     */
    public String getAuthUserId() {

        AuthResult authResult = getAuthResult().getValue();
        String id = "";
        if (authResult != null) {

            id = authResult.getUserId();
        }

        return id;
    }

    boolean isActive() {

        return active;
    }

    String getErrorMessage() {

        return errorMessage;
    }

    String getCurrentFragment() {

        return currentFragment;
    }

    boolean isSkipAutoLogin() {

        return skipAutoLogin;
    }

    boolean isPendingLogin() {

        return pendingLogin;
    }

    boolean isHomeTarget() {

        // Reads the field directly; the constructor has already created it through
        // getNavigationTarget.
        return navigationTarget.getValue() != null && navigationTarget.getValue().intValue() == 9;
    }

    MutableLiveData<AuthResult> getAuthResult() {

        if (authResult == null) {

            authResult = new MutableLiveData<>(AuthResult.empty());
        }

        return authResult;
    }

    MutableLiveData<Integer> getPendingCode() {

        if (pendingCode == null) {

            pendingCode = new MutableLiveData<>();
        }

        return pendingCode;
    }

    /**
     * Navigation happens only when WalletSdk invokes the callback, not at call time.
     */
    void requestLoginFallback() {

        WalletSdk.getInstance().runOnlineCallback(() -> setLoginTarget());
    }

    void requestExit() {

        WalletSdk.getInstance().runOnlineCallback(() -> setExitTarget());
    }

    MutableLiveData<Boolean> getConsumerFound() {

        if (consumerFound == null) {

            consumerFound = new MutableLiveData<>();
        }

        return consumerFound;
    }

    MutableLiveData<List<String>> getAccountList() {

        if (accountList == null) {

            accountList = new MutableLiveData<>();
        }

        return accountList;
    }

    MutableLiveData<Boolean> getTermsAccepted() {

        if (termsAccepted == null) {

            termsAccepted = new MutableLiveData<>();
        }

        return termsAccepted;
    }

    MutableLiveData<Boolean> getEmailVerified() {

        if (emailVerified == null) {

            emailVerified = new MutableLiveData<>();
        }

        return emailVerified;
    }

    boolean isServerReady() {

        return WalletSdk.getInstance().hasServerInfo();
    }

    MutableLiveData<ArrayList<String>> getPhoneNumbers() {

        if (phoneNumbers == null) {

            phoneNumbers = new MutableLiveData<>();
        }

        return phoneNumbers;
    }

    MutableLiveData<Boolean> getRetryEnabled() {

        if (retryEnabled == null) {

            retryEnabled = new MutableLiveData<>();
        }

        return retryEnabled;
    }

    MutableLiveData<String> getNewPhoneNumber() {

        if (newPhoneNumber == null) {

            newPhoneNumber = new MutableLiveData<>();
        }

        return newPhoneNumber;
    }

    MutableLiveData<String[]> getPermissions() {

        if (permissions == null) {

            permissions = new MutableLiveData<>();
        }

        return permissions;
    }

    void setInitialFragment(String tag) {

        initialFragment = tag;
    }

    void loadPreferences(SharedPreferences settings) {

        loadFirstStart(settings);
    }

    void setDefaultMessage(String message) {

        defaultMessage = message;
    }

    MutableLiveData<String> getFragmentTag() {

        if (fragmentTag == null) {

            fragmentTag = new MutableLiveData<>();
        }

        return fragmentTag;
    }

    void setActive(boolean active) {

        this.active = active;
    }

    /**
     * Re-publishes the remembered fragment tag so observers can show it again; it returns false
     * for the "noneFragment" sentinel.
     */
    boolean showCurrentFragment() {

        String currentTag = getCurrentFragment();
        boolean result;
        if (!currentTag.equals("noneFragment")) {
            result = true;
            getFragmentTag().setValue(currentTag);
        } else {
            result = false;
        }

        return result;
    }

    MutableLiveData<Integer> getNavigationTarget() {

        if (navigationTarget == null) {

            navigationTarget = new MutableLiveData<>();
        }

        return navigationTarget;
    }

    void changePhoneNumber(String phoneNumber) {

        StringBuilder sb = new StringBuilder();
        sb.append("setNewPhoneNumber: ").append(phoneNumber);
        // Null, empty, or the same as the last confirmed number all return without a request.
        if (phoneNumber == null) {

            return;
        }

        if (phoneNumber.isEmpty()) {

            return;
        }

        if (phoneNumber.equals(getNewPhoneNumber().getValue())) {

            return;
        }

        HashMap<String, Object> userInfo = new HashMap<>();
        // The new number is sent under the server field key "consumer_str_telephone"; the reply
        // goes to onNewPhoneNumber.
        userInfo.put("consumer_str_telephone", phoneNumber);
        WalletSdk.getInstance().getConsumerSession().updateConsumer(c -> onNewPhoneNumber(c), userInfo, null);
    }

    MutableLiveData<Boolean> getLoading() {

        if (loading == null) {

            loading = new MutableLiveData<>();
        }

        return loading;
    }

    void setUserId(String userId) {

        this.userId = userId;
    }

    void setCurrentFragment(String currentFragment) {

        this.currentFragment = currentFragment;
    }

    void enableSkipAutoLogin() {

        this.skipAutoLogin = true;
    }

    /**
     * Accepted terms or an active SDK session allow login. Otherwise it has a side effect: it
     * publishes target 10 before returning false.
     */
    boolean isLoginAllowed() {

        boolean result = false;
        if (getTermsAccepted().getValue() == Boolean.TRUE) {

            result = true;

        } else if (WalletSdk.getInstance().hasActiveSession()) {

            result = true;

        } else {

            getNavigationTarget().setValue(10);
        }

        return result;
    }

    void setWelcomeMessage(String welcomeMessage) {

        this.welcomeMessage = welcomeMessage;
    }

    MutableLiveData<ApiResponse> getOperationResult() {

        if (operationResult == null) {

            operationResult = new MutableLiveData<>();
        }

        return operationResult;
    }

    MutableLiveData<Boolean> getSmsVerifyRequired() {

        if (smsVerifyRequired == null) {

            smsVerifyRequired = new MutableLiveData<>();
        }

        return smsVerifyRequired;
    }

    @Override
    protected void onCleared() {
        // Stops the monitor so it no longer writes start step after the view model is discarded.
        monitor.cancel();
        super.onCleared();
    }

    MutableLiveData<ApiResponse> getCheckOperation() {

        if (checkOperation == null) {

            checkOperation = new MutableLiveData<>();
        }

        return checkOperation;
    }

}
