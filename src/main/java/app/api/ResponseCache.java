/*
 * Static helpers that read and clear responses in the WebServiceCache singleton, keyed by command
 * name. Typed getters cover the "consumerget", "consumertransaction", "serverinfo" and "shopinfo"
 * entries. getCachedMessage and getCachedForRequest add a freshness rule. An entry counts only
 * while TimeProvider's current time is before its stored timestamp plus the per-command timeout
 * from RequestTimeouts. When TimeProvider uses system time, the current time is forced to 0, so
 * every entry is treated as expired. getCachedForRequest is the cache-first step that
 * HttpApiTask.fetchResponse uses.
 */
package app.api;

import android.util.Log;

import app.api.response.JsonResponseBuilder;

import app.account.WalletSdk;
import app.model.ApiResponse;
import app.model.PaymentConfig;
import app.model.PaymentRequest;

import api.request.ApiRequest;

import app.security.RequestTimeouts;
import app.security.TimeProvider;

public class ResponseCache {

    public static void clearCachedSession() {
        // The entry is cleared under the login identity. A null or empty identity clears nothing.
        String transactionId = WalletSdk.getInstance().getLoginIdentity();
        if (transactionId != null && !transactionId.isEmpty()) {
            WebServiceCache.getInstance().clearTransaction(transactionId);
        }
    }

    public static synchronized ApiResponse getCachedConsumer() {
        ApiResponse result = null;
        try {
            result = (ApiResponse)
                    WebServiceCache.getInstance().getResponse("consumerget");
            if (result != null) {
                // Flags the response as served from cache before handing it out.
                result.setCached(true);
            }
        } catch (Exception e) {
            Log.e("ResponseCache", "Exception from getConsumerGet", e);
        }
        return result;
    }

    public static synchronized ApiResponse getCachedTransaction() {
        ApiResponse result = null;
        try {
            result = (ApiResponse)
                    WebServiceCache.getInstance().getResponse("consumertransaction");
            if (result != null) {
                result.setCached(true);
            }
        } catch (Exception e) {
            Log.e("ResponseCache", "Exception from getConsumerTransaction", e);
        }
        return result;
    }

    /**
     * Returns null for a null command, a missing entry, or an entry that cannot be cast; failures
     * are logged.
     */
    private static ApiResponse getCachedResponse(String command) {
        if (command != null) {
            try {
                return (ApiResponse)
                        WebServiceCache.getInstance().getResponse(command);
            } catch (Exception e) {
                Log.e("ResponseCache", "Exception ");
                e.printStackTrace();
            }
        }
        return null;
    }

    public static long getCachedTime(String command) {
        try {
            ApiResponse cached = (ApiResponse)
                    WebServiceCache.getInstance().getResponse(command);
            if (cached != null) {
                // Returns 0 when there is no entry or the lookup fails.
                return cached.getLongTimestamp();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public synchronized static PaymentConfig getCachedServerInfo() {
        ApiResponse response = (ApiResponse)
                WebServiceCache.getInstance().getResponse("serverinfo");
        PaymentConfig result = null;
        if (response != null) {
            // Returns null when no "serverinfo" entry is stored; otherwise the stored data is
            // converted to PaymentConfig.
            result = response.getTypedData(PaymentConfig.class);
        }
        return result;
    }

    public synchronized static PaymentRequest getCachedShopInfo() {
        ApiResponse response = (ApiResponse)
                WebServiceCache.getInstance().getResponse("shopinfo");
        PaymentRequest result = null;
        if (response != null) {
            result = response.getTypedData(PaymentRequest.class);
        }
        return result;
    }

    /**
     * Only checks presence; a lookup failure counts as not cached.
     */
    private static boolean hasCached(String cacheKey) {
        boolean cached = false;
        if (cacheKey != null) {
            try {
                if (WebServiceCache.getInstance().hasEntry(cacheKey)) {
                    cached = true;
                }
            } catch (Exception e) {
                Log.e("ResponseCache", "Exception ", e);
            }
        }
        return cached;
    }

    /**
     * Example: with a stored timestamp of 1,000,000 ms and a timeout of 300,000 ms, the entry is
     * returned while the current time is between 1 and 1,299,999. It returns null at 1,300,000 or
     * later, when the current time is 0, or when nothing is stored under the key.
     */
    public static ApiResponse getCachedMessage(final String cacheKey) {
        ApiResponse result = null;
        try {
            if (hasCached(cacheKey)) {
                result = getCachedResponse(cacheKey);
                long validityUntil = result.getLongTimestamp();
                RequestTimeouts timeouts = RequestTimeouts.getInstance();
                long networkTimeout = timeouts.getTimeout(cacheKey);
                long currentTime = TimeProvider.getInstance().getCurrentTime();
                // Forcing 0 fails the "currentTime > 0" test below, so the cache is never used
                // while running on system time.
                if (TimeProvider.getInstance().isUsingSystemTime()) {
                    currentTime = 0;
                }
                new StringBuilder().append("app current time ").append(JsonResponseBuilder.longToDateString(currentTime));
                new StringBuilder().append(cacheKey).append(" @").append(JsonResponseBuilder.longToDateString(validityUntil));
                if (currentTime > 0 && currentTime < validityUntil + networkTimeout) {
                    if (networkTimeout / 1000 / 60 > 0) {
                        new StringBuilder().append("msg less than ").append(networkTimeout / 1000 / 60).append(" min old found from cache - get msg from cache");
                    } else {
                        new StringBuilder().append("msg less than ").append(networkTimeout / 1000).append(" sec old found from cache - get msg from cache");
                    }
                } else {
                    new StringBuilder().append("cache file (age ").append(JsonResponseBuilder.longToDateString(currentTime - validityUntil)).append(") expired - get msg from http api");
                    result = null;
                }
            }
        } catch (Exception e) {
            Log.e("ResponseCache", "Exception getting " + cacheKey + " from cache", e);
        }
        return result;
    }

    /**
     * Looks only when the request allows caching and an entry exists under its alternate command.
     * The rule "cache_rules" applies the freshness test. "force_cache" and any other rule return
     * the entry whatever its age. An exception is printed, and any entry already fetched is still
     * returned. A null request gives null.
     */
    public static ApiResponse getCachedForRequest(ApiRequest request) {
        ApiResponse result = null;
        try {
            if (request.shouldUseCache()
                    && hasCached(request.getAltCommand())) {
                result = getCachedResponse(request.getAltCommand());
                String cacheBehavior = request.getCacheRule();
                if (cacheBehavior.equals("cache_rules")) {
                    long validityUntil = result.getLongTimestamp();
                    String commandCode = request.getAltCommand();
                    RequestTimeouts timeouts = RequestTimeouts.getInstance();
                    long networkTimeout = timeouts.getTimeout(commandCode);
                    long currentTime = TimeProvider.getInstance().getCurrentTime();
                    if (TimeProvider.getInstance().isUsingSystemTime()) {
                        currentTime = 0;
                    }
                    new StringBuilder().append("app current time ").append(JsonResponseBuilder.longToDateString(currentTime));
                    new StringBuilder().append(commandCode).append(" @").append(JsonResponseBuilder.longToDateString(validityUntil));
                    if (currentTime > 0L && currentTime < validityUntil + networkTimeout) {
                        if (networkTimeout / 1000 / 60 > 0) {
                            new StringBuilder().append("msg less than ").append(networkTimeout / 1000 / 60).append(" min old found from cache - get msg from cache");
                        } else {
                            new StringBuilder().append("msg less than ").append(networkTimeout / 1000).append(" sec old found from cache - get msg from cache");
                        }
                    } else {
                        new StringBuilder().append("cache file (age ").append(JsonResponseBuilder.longToDateString(currentTime - validityUntil)).append(") expired - get msg from http api");
                        result = null;
                    }
                } else if (cacheBehavior.equals("force_cache")) {
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (result != null) {
            // The returned response gets the current request's session attached.
            result.setSession(request);
        }
        return result;
    }
}
