package net.valdeza.turunjoukkoliikenne.activities.ui.appstart;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import app.account.AppManager;
import app.auth.Matcher;
import app.auth.Session;
import app.auth.VirtualConsumerManager;
import app.common.AuthResult;
import app.config.FeatureFlags;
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
     * 1 while a login request is in flight, otherwise 0. performLogin ignores calls while it is 1,
     * so every path that ends a login must set it back to 0.
     */
    private int loginState;

    private String welcomeMessage = "";

    private MutableLiveData<Integer> navigationTarget;

    private String currentFragment = "noneFragment";

    private boolean pendingLogin = false;
    private boolean skipAutoLogin = false;

    private NetworkCheckTask monitor = null;

    private String errorMessage = "";

    private String defaultMessage = "";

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

    private MutableLiveData<Integer> pendingCode;
    private MutableLiveData<Integer> retryCount;
    private MutableLiveData<Boolean> loading;

    private boolean active;

    private MutableLiveData<String> fragmentTag;
    private final Matcher loginCallback;

    /**
     * The monitor starts before startStep is set to 3, so its connect and disconnect callbacks (2
     * and 1) can replace that 3.
     */
    public AppStartViewModel() {
        super();

        loginCallback = result -> onOperationComplete(result);
        initMonitor();
        pendingLogin = false;
        getNavigationTarget().n(0);
        getStartStep().n(3);
        loginState = 0;
        initialFragment = "noneFragment";
    }

    /**
     * Branches on the status code first (1 and 16), then on the result code. It resets loginState
     * to 0 first so a later performLogin is not ignored.
     */
    private void handleAppStartResult(ApiResponse r) {

        loginState = 0;
        int opStatus = r.getStatusCode();

        if (opStatus == 1) {

            getAuthResult().n(AuthResult.copyOf(getAuthResult().getValue()));

            if (AppManager.getInstance().getConsumerSession().isTestMode()) {

                AppManager.getInstance().setTestMode(false);
            }

            Session entry = AppManager.getInstance().getConsumerSession().getSession();
            if (entry != null) {

                // An SMS verification entry takes precedence over a ready session and over an
                // existing consumer.
                if (entry.getEntries().contains("smsverify")) {

                    showSmsVerify(entry);
                    return;
                }

                if (entry.isReady()) {

                    getNavigationTarget().n(19);
                    return;
                }
            }

            boolean hasLogin = AppManager.getInstance().getConsumerSession().hasConsumer();
            getConsumerFound().n(hasLogin);

            if (getConsumerFound().getValue() == Boolean.TRUE) {

                getNavigationTarget().n(15);
                return;
            }

            // isLoginAllowed posts target 10 itself when it returns false, so this path can still
            // navigate.
            if (isLoginAllowed()) {

                if (getTermsAccepted().getValue() == Boolean.TRUE) {

                    getNavigationTarget().n(-2);
                    return;
                }

                getNavigationTarget().n(16);
                return;
            }

            // Reached only when login is not allowed: a result that carries credentials also turns
            // remember-me off.
            AuthResult a = getAuthResult().getValue();
            if (a != null && a.hasCredentials()) {

                AppManager.getInstance().setRememberMe(false);
            }

            return;
        }

        if (opStatus == 16) {

            if (AppManager.getInstance().getConsumerSession().isTestMode()) {

                AppManager.getInstance().setTestMode(false);
            }

            getConsumerFound().n(AppManager.getInstance().getConsumerSession().hasConsumer());

            Session entry1 = AppManager.getInstance().getConsumerSession().getSession();

            if (entry1 != null && entry1.getEntries().contains("smsverify")) {

                showSmsVerify(entry1);
                return;
            }

            if (getConsumerFound().getValue() != Boolean.TRUE) {

                return;
            }

            getNavigationTarget().n(15);
            return;
        }

        // A non-empty server message id replaces errorMessage. An empty or null id keeps what the
        // caller set.
        if (r.getResponseHandler().getId() != null && !r.getResponseHandler().getId().isEmpty()) {

            errorMessage = r.getResponseHandler().getId();
        }

        int resultCode = r.getResultCode();
        // Uses the same step value that the monitor posts on disconnect, so observers show the
        // no-network state.
        if (resultCode == 1) {

            getStartStep().n(1);
            return;
        }

        if (resultCode == 8194) {

            getNavigationTarget().n(3);
            return;
        }

        Log.e("AppStartViewModel", "error code : " + resultCode);

        if (resultCode != 8193 && resultCode != 5) {

            getNavigationTarget().n(17);
            getNavigationTarget().n(7);

        } else {

            // Codes 8193 and 5 clear local login data. Virtual consumers lose the login, others
            // only the cache. The user id from the auth result is kept for the next screen.
            if (VirtualConsumerManager.getInstance().isVirtualConsumerInUse()) {

                AppManager.getInstance().clearLogin();

            } else {

                AppManager.getInstance().clearCache();
            }

            errorMessage = defaultMessage;

            AuthResult authResult = getAuthResult().getValue();
            if (authResult != null) {

                setUserId(authResult.getUserId());
            }

            getStartStep().n(-1);
        }
    }

    private boolean onCheckComplete(ApiResponse r) {

        errorMessage = "";
        if (!r.isAccepted() && r.getResponseHandler().getId() != null
                && !r.getResponseHandler().getId().isEmpty()) {

            errorMessage = r.getResponseHandler().getId();
        }

        handleAppStartResult(r);
        return true;
    }

    private boolean setLoginTarget() {

        errorMessage = "";
        getNavigationTarget().n(7);
        return true;
    }

    private boolean setExitTarget() {

        errorMessage = "";
        getNavigationTarget().n(-1);
        return true;
    }

    /**
     * Resets the PIN timestamp and publishes the response before routing, so observers see every
     * outcome. Statuses 1 and 16 clear the user id and may divert to the merchant login first.
     */
    private boolean onOperationComplete(ApiResponse r) {

        errorMessage = "";
        int opStatus = r.getStatusCode();
        PinLockManager.getInstance().resetTimeStamp();
        getOperationResult().n(r);

        if (opStatus == 1 || opStatus == 16) {

            setUserId("");
            loginState = 0;
            routeOperation(r);
            return true;
        }

        handleAppStartResult(r);
        return true;
    }

    private boolean onNewPhoneNumber(ApiResponse r) {

        errorMessage = "";
        if (r.getStatusCode() == 1) {

            UserProfile p = (UserProfile) r.getData();
            String phoneNumber = p.getPhoneNumber();
            getNewPhoneNumber().n(phoneNumber);

            StringBuilder sb = new StringBuilder();
            sb.append("onComplete: New number: ").append(phoneNumber);
            boolean verifyRequired = p.getFlags().contains("smsverify");

            getSmsVerifyRequired().n(verifyRequired);

        } else {
            if (r.getResponseHandler().getId() != null && !r.getResponseHandler().getId().isEmpty()) {

                errorMessage = r.getResponseHandler().getId();
            }
        }

        return false;
    }

    /**
     * A null response or result code 1 goes to startStep 1, the no-network step. If the welcome
     * info arrives, the session language is used, with the current app language when it is empty.
     */
    private boolean onWelcomeInfoComplete(ApiResponse r) {

        errorMessage = "";
        if (r == null || r.getResultCode() == 1) {

            getStartStep().n(1);
            return false;
        }

        StringBuilder sb = new StringBuilder();
        sb.append("onComplete: opStatus ").append(r.getStatusCode());

        if (r.getStatusCode() == 1) {
            String welcomeString = AppManager.getInstance().getConsumerSession().getLanguage();
            if (welcomeString.isEmpty()) {
                welcomeString = AppManager.getInstance().getCurrentLanguage();
            }

            setWelcomeMessage(welcomeString);
            getNavigationTarget().n(5);
            return false;
        }

        Log.e("AppStartViewModel", "Failed to get server info for welcome page.");
        if (r.getResponseHandler().getId() != null && !r.getResponseHandler().getId().isEmpty()) {

            errorMessage = r.getResponseHandler().getId();
        }

        // After a failed request, offline start is tried only when server info and a stored login
        // exist, no virtual consumer is in use and offline use is allowed. Otherwise it falls back
        // to step 1.
        if (!AppManager.getInstance().hasServerInfo()
                || !AppManager.getInstance().getConsumerSession().hasStoredLogin()
                || VirtualConsumerManager.getInstance().isVirtualConsumerInUse()
                || !AppManager.getInstance().getConsumerSession().isOfflineAllowed()) {

            getStartStep().n(1);
            return false;
        }

        if (isLoginAllowed()) {
            getNavigationTarget().n(16);
        }

        return false;
    }

    private boolean onSmsVerifyComplete(ApiResponse r) {

        errorMessage = "";
        if (!r.isAccepted() && r.getResponseHandler().getId() != null
                && !r.getResponseHandler().getId().isEmpty()) {

            errorMessage = r.getResponseHandler().getId();
        }

        getCheckOperation().n(r);
        return true;
    }

    /**
     * Without credentials no request is sent, so loginState is reset here. With credentials, the
     * loginCallback completion resets it.
     */
    private void loginWithOtp(AuthResult a, boolean startWelcomeFlow) {

        if (a.hasCredentials()) {

            HashMap<String, String> params = null;
            if (startWelcomeFlow) {

                params = AnalyticsLogger.createParams("login", "Login after otp fail");
            }

            AppManager.getInstance().submitConsumerForm(loginCallback, a.getUserId(), a.getToken(), params);

        } else {

            loginState = 0;
            getNavigationTarget().n(7);
        }
    }

    /**
     * A stored login is submitted with an empty user id and token. When the welcome flow is not
     * running and payment is ready, no request is sent. pendingLogin is set and navigation goes
     * straight to 16.
     */
    private void autoLogin(boolean startWelcomeFlow) {

        if (AppManager.getInstance().getConsumerSession().hasStoredLogin()) {

            if (startWelcomeFlow || !AppManager.getInstance().isPaymentReady()) {

                HashMap<String, String> params = AnalyticsLogger.createParams("login", "Auto-login");
                AppManager.getInstance().submitConsumerForm(loginCallback, "", "", params);
                return;
            }

            pendingLogin = true;
            loginState = 0;
            getNavigationTarget().n(16);
            return;
        }

        loginState = 0;
        getNavigationTarget().n(7);
    }

    /**
     * The phone list is published only for a non-null entry. Target 11 is posted either way.
     */
    private void showSmsVerify(Session entry) {

        if (entry != null) {

            ArrayList<String> list = AppManager.getInstance().getConsumerSession().getSession().getEntries();
            getPhoneNumbers().n(list);
        }

        getNavigationTarget().n(11);
    }

    @SuppressLint("ApplySharedPref")
    /**
     * Mark app first start processes to done.
     */
    private void markFirstStartDone(SharedPreferences settings) {

        settings.edit().putBoolean("firstStart", false).commit(); // Commit immediately, not apply()
    }

    private void initMonitor() {

        monitor = new NetworkCheckTask();
        monitor.setListener(new NetworkCheckTask.NetworkCheckListener() {

            @Override
            public void onDisconnected() {

                getStartStep().n(1);
            }

            @Override
            public void onConnected() {

                getStartStep().n(2);
            }
        });

        monitor.start();
    }

    /**
     * The first launch has no key: it publishes true and writes false. For example, a fresh
     * install reports true and the next launch reports false.
     */
    private void loadFirstStart(SharedPreferences settings) {

        boolean result = true;

        if (settings.contains("firstStart")) {

            result = settings.getBoolean("firstStart", false);

        } else {

            markFirstStartDone(settings);
        }

        getFirstStart().n(result);
    }

    private void routeOperation(ApiResponse r) {

        if (AppManager.getInstance().getConsumerSession().isMerchantLoginRequired()) {

            getNavigationTarget().n(8);
        } else {

            handleAppStartResult(r);
        }
    }

    /**
     * Logs in with the stored Google account.
     */
    private void loginWithGoogle(AuthResult a, boolean startWelcomeFlow) {

        if (a.hasCredentials()) {

            HashMap<String, String> params = null;
            if (startWelcomeFlow) {

                params = AnalyticsLogger.createParams("login", "Login after otp fail");
            }

            AppManager.getInstance().getConsumerData(loginCallback, a.getUserId(), a.getToken(), "google", params);

        } else {

            loginState = 0;
            getNavigationTarget().n(7);
        }
    }

    /**
     * Type 2 is the value performLogin routes to loginWithGoogle. A null account is only logged.
     */
    void handleSignInResult(GoogleSignInAccount account) {

        if (account != null) {

            AuthResult authResult = AuthResult.create(account.e0(), account.i0(), 2);
            getAuthResult().n(authResult);
            getNavigationTarget().n(6);

        } else {

            Log.e("AppStartViewModel", "handleSignInResult: Google login failed!");
        }
    }

    void checkLoginStatus() {

        AppManager.getInstance().getConsumerSession().checkLogin(s -> onCheckComplete(s));
    }

    void startWelcomeFlow() {

        pendingLogin = false;
        AppManager.getInstance().loadServerAndShopInfo(c -> onWelcomeInfoComplete(c), null);
    }

    /**
     * Starts the login with the stored credentials.
     */
    synchronized void performLogin() {

        if (loginState == 1) {

            // Account login flow is already in progress.
            return;
        }

        // Without server info, no login is attempted and navigation goes to 3.
        if (!isServerReady()) {

            loginState = 0;
            getNavigationTarget().n(3);
            return;
        }

        loginState = 1;

        AuthResult authResult = getAuthResult().getValue();

        pendingLogin = false;

        // The welcome-flow flag here is just whether terms are accepted.
        boolean welcomeFlow = getTermsAccepted().getValue() == Boolean.TRUE;
        boolean hasVirtualUserId = VirtualConsumerManager.getInstance().isVirtualConsumerInUse();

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

        // A virtual consumer with no OTP or Google result sends no request, so the state is
        // released before navigating.
        loginState = 0;
        if (welcomeFlow) {

            getNavigationTarget().n(14);
            return;
        }

        if (FeatureFlags.getInstance().isEnabled("HIDE_VIRTUAL_LOGIN")) {

            getNavigationTarget().n(13);

        } else {

            getNavigationTarget().n(7);
        }
    }

    /**
     * Starts at 0. The virtual consumer screen treats 1 differently from other values.
     */
    MutableLiveData<Integer> getRetryCount() {

        if (retryCount == null) {
            retryCount = new MutableLiveData<>();
            retryCount.n(0);
        }

        return retryCount;
    }

    MutableLiveData<Boolean> getConnectionBlocked() {

        if (connectionBlocked == null) {

            connectionBlocked = new MutableLiveData<>();
            connectionBlocked.n(Boolean.FALSE);
        }

        return connectionBlocked;
    }

    void restartMonitor() {

        if (monitor != null) {

            monitor.restart();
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
        AppManager.getInstance().verifyId(c, countryItem);
    }

    String getInitialFragment() {

        return initialFragment;
    }

    /**
     * Starts at 0 and is set to 3 by the constructor.
     */
    MutableLiveData<Integer> getStartStep() {

        if (startStep == null) {

            startStep = new MutableLiveData<>();
            startStep.n(0);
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

        // Reads the field directly. It is non-null because the constructor calls
        // getNavigationTarget.
        return navigationTarget.getValue() != null && navigationTarget.getValue().intValue() == 9;
    }

    /**
     * Starts with AuthResult.empty(), so getValue is not null unless null is posted later.
     */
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

    void requestLoginFallback() {

        AppManager.getInstance().runOnlineCallback(() -> setLoginTarget());
    }

    void requestExit() {

        AppManager.getInstance().runOnlineCallback(() -> setExitTarget());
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

    boolean isServerReady() {

        return AppManager.getInstance().hasServerInfo();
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
     * "noneFragment" is the value meaning no fragment is recorded. Nothing is posted in that case.
     */
    boolean showCurrentFragment() {

        String currentTag = getCurrentFragment();
        boolean result;
        if (!currentTag.equals("noneFragment")) {
            result = true;
            getFragmentTag().n(currentTag);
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

    /**
     * Null, empty, or the same number as the last published one sends no update.
     */
    void changePhoneNumber(String phoneNumber) {

        StringBuilder sb = new StringBuilder();
        sb.append("setNewPhoneNumber: ").append(phoneNumber);
        if (phoneNumber == null) {

            return;
        }

        if (phoneNumber.isEmpty()) {

            return;
        }

        if (phoneNumber.equals(getNewPhoneNumber().getValue())) {

            return;
        }

        HashMap<String, String> userInfo = new HashMap<>();
        userInfo.put("consumer_str_telephone", phoneNumber);
        AppManager.getInstance().getConsumerSession().updateConsumer(c -> onNewPhoneNumber(c), userInfo, null);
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
     * This is not a pure check: when terms are not accepted and there is no active session, it
     * posts navigation target 10.
     */
    boolean isLoginAllowed() {

        boolean result = false;
        if (getTermsAccepted().getValue() == Boolean.TRUE) {

            result = true;

        } else if (AppManager.getInstance().hasActiveSession()) {

            result = true;

        } else {

            getNavigationTarget().n(10);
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
        // The monitor is created in the constructor, so it is non-null here.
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
