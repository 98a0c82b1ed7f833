/*
 * Drives adding a payment account as a state machine. The current step lives in the state field,
 * and each change is reported to one listener together with a single shared session object.
 * startAddAccount reaches state 2 by loading a license file, or skips the file when the consumer
 * already has the item. The caller then calls the session's refresh, which updates the consumer if
 * needed and creates the account. Accounts that are primary or of type IQ_BILLING go through a
 * payment request and polling at states 3 and 4 before being moved up. Other accounts are moved up
 * at once. After creation, errors and cancels first try to move the account back down.
 */
package app.payment.account;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import app.account.WalletSdk;
import app.api.ApiCallback;
import app.auth.Matcher;
import app.model.ApiResponse;
import app.model.Credential2;
import app.model.PaymentAccount;
import app.model.UserProfile;

public class AddPaymentAccountHandler
{

    /**
     * Type chosen at start; it also builds the license file name and the consumer parameter name,
     * and it selects the payment path when it equals IQ_BILLING.
     */
    private String accountType = null;
    /**
     * Holds a placeholder built from the type and number "0" while the account is created, then
     * the matching entry from the returned profile.
     */
    private PaymentAccount account = null;
    private AccountStateListener listener = null;
    /**
     * Values used: 0 after reset, 1 on cancel, 2 license ready, 3 account created, 4 waiting on
     * the payment session, 4369 after the move up, -1 on error. SessionImpl reads this field
     * directly.
     */
    private int state = 0;
    /**
     * Session id from a status 16 payment response; each later check, scheduled or retried, reuses
     * it.
     */
    private String sessionId = null;
    /**
     * The pending delayed check and its handler are kept so that cancel and retry can remove it.
     */
    private Runnable timeoutRunnable = null;
    private Handler handler = null;
    /**
     * One session object serves every flow; reset does not clear its error, license or token.
     */
    private final SessionImpl session = new SessionImpl();

    /**
     * Starts a payment request for the created account; its result goes to the callback from
     * createLicenseCallback.
     */
    private void queryLicense()
    {
        if (account == null) {
            ApiResponse errorResponse = new ApiResponse();
            errorResponse.setInternalErrorCode(6);
            handleError(errorResponse);
        }
        WalletSdk.getInstance().requestPayment(createLicenseCallback(), account, null, null, null);
    }

    /**
     * Final step of the flow: on status 1 the account is moved up and the state becomes 4369; any
     * other status goes to handleError.
     */
    private void moveAccountToFirst()
    {
        if (account == null) {
            ApiResponse errorResponse = new ApiResponse();
            errorResponse.setInternalErrorCode(-1);
            handleError(errorResponse);
            return;
        }

        // debug message, built but not logged
        new StringBuilder().append("moveAccountToFirst index = ").append(account.getStatus());
        WalletSdk.getInstance().moveAccountUp(new Matcher() {
            @Override
            public boolean matches(ApiResponse result) {

                if (result.getStatusCode() != 1) {
                    handleError(result);
                    return false;
                }

                // cancel treats 4369 as finished and skips the rollback for it.
                state = 4369;

                notifyListener(4369);
                return true;
            }
        }, account, "force_skip_cache");
    }


    /**
     * The guard on state 4 makes a delayed check do nothing once cancel or an error has changed
     * the state. Status 1 moves the account up, 16 schedules another check, and anything else is
     * an error.
     */
    private void checkLicense(String sessionId)
    {
        if (state != 4) {
            return;
        }

        WalletSdk.getInstance().queryAccount(new Matcher() {
            @Override
            public boolean matches(ApiResponse result) {

                switch (result.getStatusCode()) {
                    case 1:
                        moveAccountToFirst();
                        break;

                    case 16:
                        scheduleRetry();
                        break;

                    default:
                        handleError(result);
                        return false;
                }
                return true;
            }
        }, sessionId, null);

    }

    /**
     * Rollback helper. In every branch except the moveAccountDown call, the matcher is called
     * directly with a built response, so callers such as handleError still get to notify.
     */
    private void dispatchOrFail(Matcher matcher)
    {
        if (account == null) {
            if (matcher != null) {
                ApiResponse response = new ApiResponse();
                response.setInternalErrorCode(-1);
                matcher.matches(response);
            }
            return;
        }

        try {
            // Uses the same test as registerAccount, so only accounts that took the payment path
            // are moved down; other accounts get a built "consumerset" response.
            if (account.isPrimary() || accountType.equals("IQ_BILLING")) {
                WalletSdk.getInstance().moveAccountDown(matcher, account, null);
                return;
            }

            if (matcher != null) {
                matcher.matches(new ApiResponse("consumerset", 6, ""));
            }
        } catch (Exception e) {
            if (matcher != null) {
                ApiResponse response = new ApiResponse();
                response.setInternalErrorCode(-1);
                matcher.matches(response);
            }
        }
    }

    /**
     * Does not remove a pending delayed check; cancel removes it before calling this.
     */
    private synchronized void reset()
    {
        this.accountType = null;
        this.account = null;
        this.listener = null;
        this.state = 0;
        this.sessionId = null;
        this.handler = null;
        this.timeoutRunnable = null;
    }

    /**
     * Each call makes a new main-looper handler and overwrites the stored runnable. The delay is
     * 1000 * 5 = 5000 ms.
     */
    private void scheduleRetry()
    {

        timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                checkLicense(sessionId);
            }
        };

        handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(timeoutRunnable, 1000 * 5);
    }

    /**
     * Status 1 moves the account up straight away. Status 16 stores the session id, sets state 4
     * and starts polling through checkLicense.
     */
    private Matcher createLicenseCallback()
    {
        return new Matcher() {
            @Override
            public boolean matches(ApiResponse result)
            {
                switch (result.getStatusCode()) {
                    case 1:
                        moveAccountToFirst();
                        return false;

                    case 16:
                        sessionId = result.getId();
                        // getToken later returns this URL taken from the payment response.
                        session.token = result.getUrl();
                        state = 4;
                        notifyListener(state);
                        checkLicense(sessionId);
                        break;

                    default:
                        handleError(result);
                        return false;
                }
                return true;
            }
        };
    }

    private synchronized void registerAccount()
    {
        // findMatchingAccount later compares the profile's accounts against this placeholder's
        // type and number.
        account = new PaymentAccount(accountType, "0");
        WalletSdk.getInstance().createConsumerAccount(new Matcher() {
            @Override
            public boolean matches(ApiResponse result) {

                // Drops results that arrive after cancel, reset or an error has moved the state
                // off 2.
                if (state != 2) {
                    return true;
                }

                switch (result.getStatusCode()) {
                    case 1:
                        account = findMatchingAccount(result);

                        if (account == null) {
                            result.setInternalErrorCode(24);
                            handleError(result);
                            return true;
                        }

                        // Primary or IQ_BILLING accounts go through the payment path; any other
                        // account is moved up directly.
                        if (account.isPrimary() || accountType.equals("IQ_BILLING")) {
                            state = 3;
                            notifyListener(state);
                            queryLicense();
                        } else {
                            moveAccountToFirst();
                        }
                        return true;
                    default:
                        handleError(result);
                        return false;
                }
            }
        }, account, "force_skip_cache");
    }

    /**
     * After reset the listener is null, so notifications that come after a cancel are dropped.
     */
    private synchronized void notifyListener(int state)
    {
        if (listener != null) {
            listener.onStateChanged(state, session);
        }
    }

    /**
     * Scans from the end, so the last match wins: with matching entries at indexes 1 and 3, the
     * one at index 3 is returned.
     */
    private PaymentAccount findMatchingAccount(ApiResponse result)
    {
        UserProfile profile = (UserProfile) result.getData();

        List<PaymentAccount> accounts = profile.getAccounts();

        if (this.account == null) {
            return null;
        }

        for (int i = accounts.size() - 1; i >= 0; i--) {
            PaymentAccount item = accounts.get(i);

            if (item.getType().equals(this.account.getType())
                && item.getNumber().equals(this.account.getNumber())) {
                return item;
            }
        }

        return null;
    }

    /**
     * For example, the type "VISA" fetches "VISA.license.html". Statuses 64 and 1 are both treated
     * as success.
     */
    private void loadLicenseHtml()
    {
        String filename = accountType + ".license.html";

        WalletSdk.getInstance().getConsumerFile(new ApiCallback() {
            @Override
            public boolean onError(ApiResponse result) {
                handleError(result);
                return true;
            }

            @Override
            public boolean onSuccess(ApiResponse result) {

                switch (result.getStatusCode()) {
                    case 64:
                    case 1:
                        state = 2;
                        List<Credential2> list = (ArrayList<Credential2>)result.getData();
                        // With an empty list, session.license keeps whatever value it already had.
                        if (list.size() > 0) {
                            session.license = list.get(0);
                        }
                        notifyListener(state);
                        break;
                    default:
                        handleError(result);
                }

                return true;
            }
        }, filename, "force_skip_cache");
    }

    /**
     * Moves to state -1 and stores the error in the session before the listener hears -1.
     */
    synchronized private void handleError(ApiResponse result)
    {
        if (result != null && !result.getDescription().isEmpty()) {
            // debug message, built but not logged
            new StringBuilder().append("handleError : +  ").append(result.getDescription());
        } else {
            Log.e("AddPaymentAccountH", "NO ERROR!");
        }

        int stateOld = state;
        state = -1;
        session.error = result;
        // States 3 and above, 4369 included, mean an account was created, so -1 is reported only
        // after the rollback matcher runs.
        if (stateOld >= 3) {

            dispatchOrFail(new Matcher() {
                @Override
                public boolean matches(ApiResponse result) {

                    notifyListener(-1);
                    return true;
                }
            });
        } else {
            notifyListener(state);
        }


    }

    public void startAddAccount(String accountType, AccountStateListener listener)
    {
        if (accountType.isEmpty()) {
            ApiResponse errorResponse = new ApiResponse();
            errorResponse.setInternalErrorCode(8);
            handleError(errorResponse);
            return;
        }

        reset();

        this.accountType = accountType;
        this.listener = listener;

        // When the consumer already has the item, no file is fetched and license is null; refresh
        // then registers directly.
        if (WalletSdk.getInstance().getConsumerSession().getState().hasItem(this.accountType)) {
            state = 2;
            session.license = null;
            notifyListener(state);
        } else {
            loadLicenseHtml();
        }
    }

    /**
     * Sets state 1 first, so callbacks still in flight fail their state checks. Pending polling is
     * removed, and the rollback result is ignored by a matcher that does nothing.
     */
    synchronized public void cancel()
    {
        int stateOld = this.state;
        this.state = 1;
        if (this.timeoutRunnable != null && this.handler != null) {
            this.handler.removeCallbacks(this.timeoutRunnable);
        }

        // For example, a cancel at state 4 moves the account down, while one at 4369 keeps it.
        if (stateOld >= 2 && stateOld != 4369) {
            dispatchOrFail(new Matcher() {
                @Override
                public boolean matches(ApiResponse result)
                {
                    return true;
                }
            });
        }
        reset();
    }

    /**
     * Returns the same object for every flow this handler runs.
     */
    public AccountSession getSession()
    {
        return session;
    }

    /**
     * Inner class that reads the handler's state, type and retry fields directly.
     */
    private class SessionImpl implements AccountSession
    {
        private ApiResponse error = null;
        private Credential2 license = null;
        private String token = null;

        @Override
        public String getToken()
        {
            return token;
        }

        @Override
        public ApiResponse getError()
        {
            return error;
        }

        @Override
        public void refresh()
        {
            // Acts only at state 2, the state reached once the license has been loaded or skipped.
            if (state != 2) {
                return;
            }

            if (WalletSdk.getInstance().getConsumerSession().getState().hasItem(accountType)) {
                registerAccount();
                return;
            }

            // For example, the type "VISA" gives the key "_VISA_license" with the literal value
            // "{timestamp}".
            String cName = String.format("_%s_license", accountType);
            HashMap<String, Object> parameters = new HashMap<String, Object>();
            parameters.put(cName, "{timestamp}");

            WalletSdk.getInstance().getConsumerSession().updateConsumer(new Matcher() {
                @Override
                public boolean matches(ApiResponse result) {
                    if (result.getStatusCode() == 1) {
                        // Registration starts before the consumer is updated from the response
                        // JSON.
                        registerAccount();
                        JSONObject json = result.getJson();
                        WalletSdk.getInstance().getConsumerSession().updateConsumerFromJson(json);
                    }
                    else {
                        handleError(result);
                    }
                    return true;
                }
            }, parameters, "force_skip_cache" );
        }

        @Override
        public Credential2 getLicense()
        {
            return license;
        }

        @Override
        public void retry()
        {
            // Acts only once a check has been scheduled: it removes the delayed run and checks at
            // once, and that check still needs state 4.
            if (timeoutRunnable != null && handler != null) {
                handler.removeCallbacks(timeoutRunnable);
                checkLicense(sessionId);
            }
        }

        @Override
        public int getState()
        {
            return state;
        }
    }
}
