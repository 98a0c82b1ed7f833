package api.request;

import android.util.Log;
import android.util.Pair;

import app.account.WalletSdk;
import app.api.LogSender;
import app.api.ResponseCache;
import app.api.WebServiceCache;
import app.api.response.ResponseBuilderFactory;
import app.auth.Matcher;
import app.model.ApiResponse;
import app.security.TimeProvider;

import app.api.ResponseCallback;

import java.util.ArrayList;

import org.json.JSONObject;

public class RequestQueue  {

    private Matcher callback;
    private int nextIndex = 0;
    private ArrayList<Pair<ApiRequest, Matcher>> handlers = new ArrayList<Pair<ApiRequest, Matcher>>();
    private boolean started = false;
    private boolean onlySuccess = false;
    private ApiResponse fallback = null;

    /**
     * Create a new request chain.
     *
     * The callback is called when there is no request so send or the result not valid.
     * @param cb the callback
     * @param success only continue when previous is successful?
     */
    public RequestQueue(Matcher cb, boolean success) {
        callback = cb;
        onlySuccess = success;
    }

    /**
     * Returns null when the response builder throws. A parse failure after building returns the
     * response but skips the time update and caching. Only status code 1 responses are cached,
     * under the alt command.
     */
    private ApiResponse buildResponse(ApiRequest request, String responseStr)
    {
        ApiResponse response = null;

        try{
            String altCommand = request.getAltCommand();
            response = ResponseBuilderFactory.build(request, responseStr);
            // Update the time reference from the response
            JSONObject result = new JSONObject(responseStr);
            TimeProvider.getInstance().updateFromJson(result);

            // cache possibly successful response
            if(response.getStatusCode() == 1){
                response.setSession(request);
                WebServiceCache.getInstance().putResponse(altCommand, response);
            }
        } catch(Exception ex) {
            Log.e("ApiMsgQNoPipe", "buildResponse " + ex);
        }
        return response;
    }

    /**
     * Returns null, after logging, when the request string is not valid JSON.
     */
    private JSONObject parseBody(ApiRequest request)
    {
        JSONObject json = null;
        try {
            json = new JSONObject(request.buildRequestString());
        } catch (Exception ex) {
            Log.e("ApiMsgQNoPipe", ex.getMessage());
        }
        return json;
    }

    private synchronized Pair<ApiRequest, Matcher> nextHandler() {
        if (handlers.size() > nextIndex) {
            Pair<ApiRequest, Matcher> val = handlers.get(nextIndex) ;
            ++nextIndex;
            return val;
        }
        return null;
    }

    /**
     * A cached response is matched synchronously and never goes to the network. A cache miss sends
     * through LogSender, and the next request is dispatched from its response callback.
     */
    private synchronized void dispatch(final String commandChain,
                                       final Pair<ApiRequest, Matcher> pair) {
        final ApiRequest request = pair.first;
        final Matcher matcher = pair.second;
        LogSender sender = null;
        ApiResponse response = null;

        // try to answer requests from cache if allowed
        response = ResponseCache.getCachedForRequest(request);
        if (response == null) {
            sender = new LogSender(parseBody(request), new ResponseCallback() {
                @Override
                public void onResponse(String responseStr) {
                    ApiResponse response = buildResponse(request, responseStr);

                    if (matcher.matches(response)) {
                        Pair<ApiRequest, Matcher> nextPair = nextHandler();
                        if (nextPair != null) {
                            dispatch(commandChain, nextPair);
                            return;
                        } else if (fallback != null) {
                            callback.matches(fallback);
                            return;
                        }
                    }
                    callback.matches(response);
                }
            });
        } else {
            // A cached response gets this request's session and an "accept" status before
            // matching, so the matcher judges it as a fresh reply.
            response.setSession(request);
            // this is a "virtual" response, not received from the backend, so the status
            // is set to "accept" before it is handed to the matcher
            response.setStatus("accept");
            if (matcher.matches(response)) {
                Pair<ApiRequest, Matcher> nextPair = nextHandler();
                if (nextPair != null) {
                    dispatch(commandChain, nextPair);
                    return;
                } else if (fallback != null) {
                    callback.matches(fallback);
                    return;
                }
            }
            callback.matches(response);
        }

        // The sender exists only on a cache miss. If sending throws, the error is only logged, and
        // neither the next request nor the callback is reached.
        if (sender != null) {
            try {
                String logServer = WalletSdk.getInstance().getAppIdentifier();
                sender.configure(logServer, 6000, false, commandChain);
                sender.execute();
            } catch (Exception e) {
                Log.e("ApiMsgQNoPipe", "Exception when executing", e);
            }
        }
    }

    /**
     * Add a new request to the chain queue, using the default matcher.
     * @param request - the API request
     */
    public synchronized void add(ApiRequest request) {
        addWithHandler(request, null);
    }

    /**
     * Add a new request to the chain queue. If no matcher is provided, the default matcher accepts
     * a missing response, any response when not only successes are required, or a response with
     * status code 0x01.
     * @param request - the request
     * @param matcher - the matcher for the response, or null for the default
     */
    public synchronized void addWithHandler(ApiRequest request, Matcher matcher)
    {
        if(matcher == null) {
            matcher = new Matcher() {
                @Override
                public boolean matches(ApiResponse response) {
                    // A null response, as buildResponse returns on failure, is accepted, so the
                    // queue moves on. If it was the last request and no fallback is set, the
                    // callback receives null.
                    return (response == null) || !onlySuccess || response.getStatusCode() == 1;
                }
            };
        }
        handlers.add(Pair.create(request, matcher));
    }

    /**
     * Only the first call starts the queue. An empty queue never reaches the callback.
     */
    public synchronized void start(String commandChain) {
        if (started) {
            return;
        }

        started = true;

        Pair<ApiRequest, Matcher> pair = nextHandler();
        if (pair != null) {
            dispatch(commandChain,pair);
        }
    }

}
