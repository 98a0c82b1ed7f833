/*
 * Runs one API request per task on that task's own background thread and reports the outcome to an
 * ApiCallback on the Android main thread. The path is submit, then execute, then fetchResponse,
 * which tries ResponseCache first and falls back to executeHttpApi and sendRequest over
 * HttpClient. The result is then posted to onResult, which calls notifySuccess or notifyError. The
 * errorCode field carries the failure kind through these steps. Static state is shared by every
 * instance: the execLock permit allows only one execute at a time across all tasks, and a list of
 * live tasks lets shutdownAll cancel them.
 */
package app.api;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.callback.ActionCallback;
import app.api.ApiCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

import app.exception.RequestException;
import app.exception.WrongHashException;

import api.request.ApiRequest;

import app.account.WalletSdk;
import app.model.ApiResponse;

import errors.ErrorUtils;

import app.auth.VirtualConsumerManager;

import app.security.HttpClient;
import app.security.RequestConfig;
import app.security.TimeProvider;

import org.json.JSONObject;

public class HttpApiTask {
    private HttpClient httpClient;
    private ApiCallback listener;
    /**
     * 0 means no failure; code paths set 1 (no usable reply), 4 (hash mismatch), 6 (cancelled
     * before running) or 30 (the OTP error code). notifyError copies a nonzero value into the
     * response it reports.
     */
    private int errorCode = 0;
    /**
     * One fair permit shared by all tasks. It is taken in execute and given back only in onResult
     * or finishWithResult, so the next task waits until this task's listener has been called.
     */
    private static final Semaphore execLock = new Semaphore(1, true);
    /**
     * While true, registerTask cancels a new task instead of listing it.
     */
    private static boolean shuttingDown = false;
    /**
     * Holds tasks built through the public constructor until their result is delivered; guarded by
     * listLock.
     */
    private static List<HttpApiTask> activeTasks = new ArrayList<>();
    private static final Semaphore listLock = new Semaphore(1, true);
    /**
     * Held by shutdownAll for the whole shutdown, so registerTask blocks until the shutdown has
     * finished.
     */
    private static final Semaphore shutdownLock = new Semaphore(1, true);
    private String baseUrl = "";
    /**
     * Static, so a new value applies to every task that sends after it is set.
     */
    private static String authToken;
    /**
     * Set from the request command in fetchResponse; names the fallback responses built in
     * onResult and notifyError.
     */
    private String requestName = "";
    private boolean cancelled = false;
    /**
     * Each task has its own single thread, so requests given to one task through submit run one
     * after another.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();


    /**
     * Gives HttpClient isCancelled as its cancel check, so cancel can stop a request in flight.
     * Instances built only through this constructor are never registered.
     */
    private HttpApiTask() {
        this.httpClient = new HttpClient(this::isCancelled);
    }

    public HttpApiTask(String baseUrl, ApiCallback listener) {
        this();
        this.baseUrl = baseUrl;
        this.listener = listener;
        // Registration happens at construction. A task built during a shutdown is cancelled right
        // away, and its later execute reports error code 6.
        registerTask(this);
    }

    /**
     * Only params[0] is used. Returns null when the body cannot be turned into a message; a reply
     * whose hash does not match gives an error message with errorCode 4. When no
     * body arrived, it returns an error message with errorCode 1 and switches to offline mode.
     */
    private ApiResponse executeHttpApi(ApiRequest... params) {

        String jsonResponse = null;


        // An empty params array throws here, before the try block, so the caller gets the
        // exception.
        ApiRequest request = params[0];
        new StringBuilder().append("useHttpApi ").append(request.getCommand());
        ApiResponse message = null;

        List<String> result = null;

        try {

            prepareRequest(request);

            // Before a payment is sent, drops the cached transaction entry stored under the
            // current login identity, so cache reads no longer return the state from before the
            // payment.
            if (request.getCommand().equals("consumerpayment")) {
                ResponseCache.clearCachedSession();
            }

            // -1 means the request carries no stamp. Otherwise the broadcast goes out before the
            // network call.
            long dbkeyId = request.getValidatorStampDbKeyId();
            if (dbkeyId != -1) {
                broadcastStamp(dbkeyId);
            }

            // sendRequest never returns null. Its first element is "cancel", "fail" or the
            // HttpClient status, and only "ok" leaves a body at index 1 to parse.
            result = sendRequest(request);

            result.size();

            if (result.get(0).equals("ok")) {
                jsonResponse = result.get(1);
            }
        } catch (Exception e) {
            Log.e("HttpApiAsync", "[" + request.getCommand() + "] failed " + e.getMessage());
        }
        if (jsonResponse != null) {
            try {
                new StringBuilder().append("response ").append(jsonResponse);
                message = request.execute(jsonResponse);
                if (message != null) {
                    message.toString();

                    String otp = message.getOtp();
                    // An error reply with no OTP and error code 30 switches to test mode and
                    // throws. The generic catch below keeps that error message as the return value
                    // with errorCode 30, so none of the storing and caching steps run.
                    if (otp.isEmpty() && message.isError()) {
                        int otpError = ErrorUtils.fromResponse(message).getCode();
                        if (otpError == 30) {
                            errorCode = 30;
                            WalletSdk.getInstance().setTestMode(true);
                            throw new Exception("wrong otp");
                        }
                    }
                    // Any other parsed reply stores its OTP as the consumer pin and leaves test
                    // mode.
                    WalletSdk.getInstance().setConsumerPin(otp);
                    WalletSdk.getInstance().setTestMode(false);
                    // notifyError checks this status when errorCode is 0; anything other than "ok"
                    // becomes internal error 1.
                    message.setInternalResponseStatus(result.get(0));

                    String commandCode = request.getAltCommand();
                    saveLoggedInUser(jsonResponse, message, request);

                    // Stored under the alternate command, the same key getCachedForRequest reads,
                    // so a fresh entry can serve the next matching request without a network call.
                    WebServiceCache.getInstance().putResponse(commandCode, message);

                    // Server time from the reply feeds TimeProvider, which the cache freshness
                    // checks compare against.
                    TimeProvider.getInstance().updateFromJson(message.getJson());

                } else {
                    Log.e("HttpApiAsync", "[" + request.getCommand() + "] bad response or cancelled. responseString is: \n" + jsonResponse);
                    errorCode = 1;
                }
            } catch (WrongHashException e) {
                Log.e("HttpApiAsync", "WrongHashException in HTTP", e);
                errorCode = 4;
                message = new ApiResponse(request.getCommand(), errorCode, "");
                message.setSession(request);
            } catch (Exception e) {
                Log.e("HttpApiAsync", "Exception in HTTP", e);
            }
        } else {
            try {
                errorCode = 1;
                message = new ApiResponse(request.getCommand(), errorCode, "");
                message.setSession(request);
                OnlineStatus.getInstance().setMode("offline_mode");
                if (result != null) {
                    // result is null only when a step before sendRequest threw. Otherwise its
                    // "fail" or "cancel" status is copied onto the error message.
                    message.setInternalResponseStatus(result.get(0));
                }
                Log.e("HttpApiAsync", "[" + request.getCommand() + "] null response or cancelled.");
            } catch (Exception e) {
                Log.e("HttpApiAsync", "Exception in message error handling", e);
            }
        }

        return message;
    }

    /**
     * The shuttingDown check runs before any lock is taken. The locks are then taken in the same
     * order as in shutdownAll, shutdownLock then listLock, so the two cannot deadlock.
     */
    private static void registerTask(HttpApiTask task) {
        if (shuttingDown) {
            task.cancel();
            return;
        }

        boolean shutdownLockAcquired = false;
        boolean listLockAcquired = false;
        try {
            shutdownLock.acquire();
            shutdownLockAcquired = true;

            listLock.acquire();
            listLockAcquired = true;

            activeTasks.add(task);

        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            if (shutdownLockAcquired) {
                shutdownLock.release();
            }
            if (listLockAcquired) {
                listLock.release();
            }
        }
    }

    /**
     * Broadcasts the stamp's database key id as the "dbKeyId" extra, using the WalletSdk context.
     */
    private void broadcastStamp(long dbKeyId) {
        Intent intent = new Intent("net.valdeza.turunjoukkoliikenne.validator.activities.StampingActivity");
        intent.putExtra("dbKeyId", dbKeyId);
        // A null context throws here, and the exception is caught by the try in executeHttpApi.
        Context context = WalletSdk.getInstance().getContext();
        context.sendBroadcast(intent);
    }

    /**
     * Runs on a new thread so the caller is never blocked. The finally block posts the callback to
     * the main thread whether the shutdown finished or was interrupted.
     */
    public static void shutdownAll(ActionCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Keeping this permit for the whole shutdown stops new tasks from registering
                    // until the flag is reset.
                    shutdownLock.acquire();
                    shuttingDown = true;

                    listLock.acquire();
                    try {
                        for (int r = 0; r < activeTasks.size(); r++) {
                            // Each cancel sets the task's flag and aborts its HttpClient. A task
                            // still waiting to run ends with code 6; one in flight gets the
                            // "cancel" result.
                            activeTasks.get(r).cancel();
                        }
                    } finally {
                        listLock.release();
                    }

                    // The list is rechecked after each 2000 ms sleep. Tracing timeout 10000 → 8000
                    // → … → 0 → -2000, it breaks after the sixth sleep, so the wait lasts at most
                    // about 12 s. It ends sooner once every task has removed itself in onResult or
                    // finishWithResult.
                    long timeout = 10000;
                    long now = TimeProvider.getInstance().getCurrentTime();
                    HttpApiTask temp = new HttpApiTask();

                    temp.executor.shutdownNow();

                    while (!activeTasks.isEmpty()) {
                        long now2 = TimeProvider.getInstance().getCurrentTime();
                        if (now2 > now + 1000) {
                            Log.e("HttpApiAsync", "waiting for async task list (size " + activeTasks.size() + ") emptied by the OS...");
                            now = TimeProvider.getInstance().getCurrentTime();
                        }
                        Thread.sleep(2000);
                        timeout -= 2000;
                        if (timeout < 0) {
                            break;
                        }
                    }
                    activeTasks.clear();
                    shuttingDown = false;
                    shutdownLock.release();
                } catch (InterruptedException e) {
                    Log.e("HttpApiAsync", "Exception interrupted", e);
                } finally {
                    if (callback != null) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                callback.execute();
                            }
                        });
                    }
                }
            }
        }).start();
    }

    /**
     * Also serves as HttpClient's cancel check, so the log line can appear once for each time the
     * client polls.
     */
    private boolean isCancelled() {
        if (this.cancelled) {
            Log.e("HttpApiAsync", "task cancelled.. exit.");
            return true;
        }
        return false;
    }

    private void deliverResult(ApiResponse result) {
        onResult(result);
    }

    private void runRequest(ApiRequest request) {
        execute(request);
    }

    private void prepareRequest(ApiRequest request) {
        // For transaction requests, only a log entry is written through the request manager.
        if (request.getCommand().equals("consumertransaction")) {
            request.getCacheRule().equals("force_skip_cache");
            WalletSdk.getInstance().getRequestManager().log("request_transactions", "forced request");
        }
    }

    private void notifySuccess(ApiResponse result) {
        if (listener != null) {
            listener.onSuccess(result);
        }
    }

    /**
     * The value of errorCode decides the reported code. For example, a task cancelled before
     * running gets status "error" and internal code 6; with errorCode 0, a response whose internal
     * status is not "ok" gets code 1. Exceptions, including ones thrown by the listener, are
     * logged and not passed on.
     */
    private void notifyError(ApiResponse message) {
        try {
            if (message == null) {
                // A null message, such as one from a failed parse, is replaced by a response named
                // after requestName and carrying the current errorCode.
                message = new ApiResponse(requestName, errorCode, "");
            }
            if (errorCode != 0) {
                new StringBuilder().append("status is error ").append(errorCode);
                message.setStatus("error");
                message.setInternalErrorCode(errorCode);
            } else if (!message.getInternalResponseStatus().equals("ok")) {
                message.setInternalErrorCode(1);
                message.setStatus("error");
            }
            if (listener != null) {
                listener.onError(message);
            }
        } catch (Exception e) {
            Log.e("HttpApiAsync", "Exception in performOnError ", e);
        }
    }

    /**
     * Takes only listLock, not shutdownLock, so tasks can still remove themselves while
     * shutdownAll holds shutdownLock and waits for the list to empty. Removing a task that is not
     * listed changes nothing.
     */
    private static void unregisterTask(HttpApiTask task) {
        try {
            listLock.acquire();
            activeTasks.remove(task);
            listLock.release();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


    /**
     * Also sets the shared online or offline mode from the outcome. Any failure becomes the
     * one-element list ["fail"], and a task cancelled before sending gets ["cancel"].
     */
    private List<String> sendRequest(ApiRequest request) {

        List<String> result = null;

        try {

            if (isCancelled()) {
                Log.e("HttpApiAsync", " sendRequest cancelled " + cancelled);
                result = new ArrayList<String>();
                result.add("cancel");
                return result;
            }

            if (!WalletSdk.getInstance().isOnline()) {
                // When WalletSdk reports offline, retries are turned off so the call fails on its
                // first attempt.
                httpClient.setMaxRetries(0);
            }

            httpClient.setUserAgent(authToken);
            String command = request.getCommand();
            // The connect timeout and cache use are looked up per command in RequestConfig.
            int suitableTimeout = RequestConfig.getInstance().getTimeout(command);
            httpClient.setConnectTimeout(suitableTimeout);
            boolean shouldCache = RequestConfig.getInstance().isCacheable(command);
            httpClient.setUseCache(shouldCache);
            String requestString = request.buildRequestString();
            result = httpClient.postJson(baseUrl, requestString);

            // Both throws only leave the block early. The catch below sets errorCode 1 and offline
            // mode, and the null result becomes ["fail"].
            if (result == null) {
                errorCode = 1;
                if (httpClient.getLastException() != null) {

                    OnlineStatus.getInstance().setMode("offline_mode");
                    throw httpClient.getLastException();
                } else {
                    OnlineStatus.getInstance().setMode("offline_mode");
                    throw new RequestException(httpClient.getResponseCode() + " " + httpClient.getErrorMessage());
                }
            } else {
                OnlineStatus.getInstance().setMode("online_mode");
            }
        } catch (Exception e) {
            errorCode = 1;
            OnlineStatus.getInstance().setMode("offline_mode");
        }
        if (result == null) {
            result = new ArrayList<>();
            result.add("fail");
        }
        return result;
    }


    public static void setAuthToken(String authToken) {
        HttpApiTask.authToken = authToken;
    }

    /**
     * Acts only on accepted or pending replies. A register/consumerset request takes the identity
     * from the "consumer_str_email" field of its own request JSON, and a login/consumerget request
     * takes it from "login_identity". If the field is missing, the JSON exception is swallowed and
     * the empty identity stores nothing. The identity becomes the consumer id and also the country
     * or the locale, depending on whether a virtual consumer is in use.
     */
    private synchronized void saveLoggedInUser(String responseString, ApiResponse message, ApiRequest request) {
        String loginIdentity;
        if (responseString != null && message != null && request != null
                && (message.isAccepted() || message.isPendingStatus())) {
            loginIdentity = "";
            if (request.getSession().equals("register")
                    && request.getCommand().equals("consumerset")) {
                String requestString = request.buildRequestString();
                try {
                    loginIdentity = new JSONObject(requestString).getString("consumer_str_email");
                } catch (Exception e) {
                    e.getMessage();
                }
                new StringBuilder().append("Add new user : ").append(loginIdentity);
                if (!loginIdentity.isEmpty()) {
                    WalletSdk.getInstance().setConsumerId(loginIdentity);
                    if (VirtualConsumerManager.getInstance().isVirtualConsumerInUse()) {
                        WalletSdk.getInstance().setConsumerCountry(loginIdentity);
                    } else {
                        WalletSdk.getInstance().setConsumerLocale(loginIdentity);
                    }
                }
            }

            if (request.getSession().equals("login")
                    && request.getCommand().equals("consumerget")) {

                String requestString = request.buildRequestString();
                try {
                    loginIdentity = new JSONObject(requestString).getString("login_identity");
                } catch (Exception e) {
                    e.getMessage();
                }
                new StringBuilder().append("User login: ").append(loginIdentity);
                if (!loginIdentity.isEmpty()) {
                    WalletSdk.getInstance().setConsumerId(loginIdentity);
                    if (VirtualConsumerManager.getInstance().isVirtualConsumerInUse()) {
                        WalletSdk.getInstance().setConsumerCountry(loginIdentity);
                    } else {
                        WalletSdk.getInstance().setConsumerLocale(loginIdentity);
                    }
                }

            }
        }
    }

    /**
     * A task that has not yet entered execute will skip the network call and report code 6.
     */
    public void cancel() {
        cancelled = true;
        httpClient.abort();
    }

    /**
     * On the cancelled path the permit is taken uninterruptibly and released by finishWithResult
     * on this background thread, so the listener's onError runs off the main thread. On the normal
     * path the permit stays held until onResult runs on the main thread.
     */
    protected void execute(ApiRequest request) {
        ApiResponse result = null;
        if (isCancelled()) {
            result = new ApiResponse();
            result.setInternalErrorCode(6);
            errorCode = 6;
            execLock.acquireUninterruptibly();
            finishWithResult(result);
            return;
        }

        try {
            execLock.acquire();

            result = fetchResponse(request);

            // A null result from fetchResponse is reported as internal error 1.
            if (result == null) {
                Log.e("HttpApiAsync", "doInBackground - message null");
                result = new ApiResponse();
                result.setInternalErrorCode(1);
                errorCode = 1;
            }

        } catch (InterruptedException e) {
            // deliver whatever result is available
        }
        HttpApiTask self = this;
        // Copied into an effectively final local so the lambda can capture it.
        ApiResponse finalResult = result;
        new Handler(Looper.getMainLooper()).post(() -> self.deliverResult(finalResult));
    }

    public void submit(ApiRequest request) {
        HttpApiTask self = this;
        // Runs the request on this task's own executor; the caller returns at once.
        executor.execute(() -> self.runRequest(request));
    }

    protected void finishWithResult(ApiResponse result) {
        unregisterTask(this);
        notifyError(result);
        // Clearing the listener means any later result from this task reaches no one.
        listener = null;
        execLock.release();
    }

    protected void onResult(ApiResponse result) {
        unregisterTask(this);
        // A null result, or one with an empty status, becomes an error response with code 1 named
        // after requestName.
        if (result == null || result.getStatus().isEmpty()) {
            Log.e("HttpApiAsync", "onPostExecute - result null!");
            result = new ApiResponse(requestName, 1, "");
            result.setStatus("error");
        }
        if (result.isError()) {
            notifyError(result);
        } else {
            notifySuccess(result);
        }
        listener = null;
        // Released last, after the listener has returned, so the next task's execute can only
        // start then.
        execLock.release();
    }

    ApiResponse fetchResponse(ApiRequest request) {
        if (request != null) {
            requestName = request.getCommand();
        }
        // The cache comes first. ResponseCache returns null when it has no usable entry, and only
        // then is the HTTP call made. A cached hit leaves errorCode untouched.
        ApiResponse result = ResponseCache.getCachedForRequest(request);
        if (result == null) {
            result = executeHttpApi(request);
            // A null result or a failed network reply both end with errorCode 1, which notifyError
            // will report.
            if (errorCode == 1 || result == null) {
                errorCode = 1;
            }
        }
        return result;
    }
}
