package api.request;

import android.util.Pair;

import app.api.HttpApiTask;
import app.auth.Matcher;
import app.model.ApiResponse;

import app.api.ApiCallback;

import java.util.ArrayList;

/**
 * A chain of requests, that will be send after another.
 *
 */
public class RequestChain  {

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
     * @param callback
     * @param onlySuccess only continue when previous is successful?
     */
    public RequestChain(Matcher callback, boolean onlySuccess) {
        this.callback = callback;
        this.onlySuccess = onlySuccess;
    }

    /**
     * Each pair is handed out at most once, in list order. The method returns null once nextIndex
     * has passed every added pair.
     */
    private synchronized Pair<ApiRequest, Matcher> nextHandler() {
        if (handlers.size() > nextIndex) {
            Pair<ApiRequest, Matcher> val = handlers.get(nextIndex) ;
            ++nextIndex;
            return val;
        }
        return null;
    }

    /**
     * When pair.second accepts the result, the next request is sent. With none left, the fallback,
     * if set, goes to the chain callback. Every other case hands the response itself to the
     * callback. onError always ends at the callback without advancing.
     */
    private synchronized void dispatch(String commandChain,
            final Pair<ApiRequest, Matcher> pair) {
        ApiCallback callback = new ApiCallback() {
            @Override
            public boolean onSuccess(ApiResponse response) {
                if (pair.second.matches(response)) {
                    Pair<ApiRequest, Matcher> nextPair = nextHandler();
                    if (nextPair != null) {
                        dispatch(commandChain,nextPair);
                        return true;
                    } else if (fallback != null) {
                        RequestChain.this.callback.matches(fallback);
                        return true;
                    }
                }
                RequestChain.this.callback.matches(response);
                return true;
            }

            @Override
            public boolean onError(ApiResponse response) {
                RequestChain.this.callback.matches(response);
                return true;
            }
        };
        HttpApiTask task = new HttpApiTask(commandChain, callback);
        task.submit(pair.first);
    }

    public synchronized void add(ApiRequest request) {
        addWithHandler(request, null);
    }

    /**
     * Add a new request to the chain with an optional matcher, matching the response.
     * @param request the request
     * @param matcher the matcher
     */
    public synchronized void addWithHandler(ApiRequest request,
            Matcher matcher) {
        if(matcher == null)
            matcher = new Matcher() {
                @Override
                public boolean matches(ApiResponse response) {
                    // onlySuccess is read when matching, and status code 1 counts as success.
                    return !onlySuccess || response.getStatusCode() == 1;
                }
            };
        handlers.add(Pair.create(request, matcher));
    }

    public synchronized void insertNext(ApiRequest request, Matcher matcher) {
        final boolean v = onlySuccess;
        if(matcher == null)
            matcher = new Matcher() {
                @Override
                public boolean matches(ApiResponse response) {
                    return !v || response.getStatusCode() == 1;
                }
            };
        // Inserting at nextIndex makes this request the next one sent, ahead of any requests still
        // waiting.
        handlers.add(nextIndex, Pair.create(request, matcher));
    }

    public synchronized void start(String commandChain) {
        // Only the first call starts the chain. An empty chain never reaches the callback.
        if (started) {
            return;
        }

        started = true;

        Pair<ApiRequest, Matcher> pair = nextHandler();
        if (pair != null) {
            dispatch(commandChain,pair);
        }
    }

    public synchronized void setFallback(ApiResponse response) {
        this.fallback = response;
    }

}
