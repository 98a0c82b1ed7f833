/*
 * Builds one backend API call and its parameters. The constructor reads the shop id and password
 * from WalletSdk. It then fills the params map with any custom params, the device id, a version
 * marker, 64 random hex characters and, when location data exists, one location entry. Callers add
 * more with putParam. buildRequestString then writes shop, consumer token, params, command and
 * hash through the RequestForm. execute passes the request to the ResponseBuilder. Request-id
 * state is static and shared by every instance: without a prior resetIdSeed, startTime and nonce
 * stay 0 in built ids.
 */
package api.request;

import android.util.Log;

import app.account.WalletSdk;
import app.model.ApiResponse;
import app.security.LocationFinder;
import app.security.RequestTimeouts;
import app.security.TimeProvider;

import app.exception.WrongHashException;

import api.form.RequestForm;
import api.form.ResponseBuilder;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class ApiRequest<Resp> {

    private static long startTime; // seconds
    private static long nonce;
    private static long counter;
    /**
     * Stays empty until buildRequestId runs, and getRequestId builds it only while empty. Example:
     * startTime 1000, time 1005, nonce 42, counter 3 gives "1000_1005_42_3".
     */
    private static String cachedRequestId = ""; // format is "startTime_time_nonce_counter"

    private static char[] HEX_DIGITS =
            {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    final RequestForm entityBuilder;
    final ResponseBuilder transport;
    final String command;
    private String altCommand;
    private String shopId;
    private String shopPassword;
    private String session = "none";
    private long validatorStampDbKeyId = -1;
    /**
     * Replaced only in the constructor, and only for commands that RequestTimeouts reports a
     * timeout for.
     */
    private String cacheRule = ApiRequest.CACHE_RULE_FORCE_SKIP_CACHE; // from backend or locally set

    final HashMap<String, Object> params = new HashMap<String, Object>();

    public ApiRequest(String command, RequestForm entityBuilder, ResponseBuilder transport, String cacheRule, HashMap<String, String> customParams) {
        // cache the consumerset request under consumerget
        if (command.equals("consumerset")) {
            // If RequestTimeouts also has a timeout for "consumerset", the branch below overwrites
            // this with the command itself.
            setAltCommand("consumerget");
        }

        // Custom params go in first, so the identity, version, random and location values put
        // later replace custom entries with the same keys.
        if (customParams != null && !customParams.isEmpty()) {
            for (HashMap.Entry<String, String> param : customParams.entrySet()) {
                putParam(param.getKey(), param.getValue());
            }
        }


        // The caller's rule is matched by substring, and force_skip_cache is checked first.
        // "x,force_cache" gives force_cache, a string holding both gives force_skip_cache, and
        // null or no match keeps cache_rules.
        if (RequestTimeouts.getInstance().hasTimeout(command)) {
            setAltCommand(command);
            this.cacheRule = ApiRequest.CACHE_RULE_CACHE_RULES;
            if (cacheRule != null) {
                if (cacheRule.contains(ApiRequest.CACHE_RULE_FORCE_SKIP_CACHE)) {
                    this.cacheRule = ApiRequest.CACHE_RULE_FORCE_SKIP_CACHE;
                }
                else if (cacheRule.contains(ApiRequest.CACHE_RULE_FORCE_CACHE)) {
                    this.cacheRule = ApiRequest.CACHE_RULE_FORCE_CACHE;
                }
            }
        }
        this.command = command;

        // Read once here; the setters can replace them before the request is built or executed.
        shopId = WalletSdk.getInstance().getShopId();
        shopPassword = WalletSdk.getInstance().getShopPassword();

        this.entityBuilder = entityBuilder;
        this.transport = transport;

        String deviceId = WalletSdk.getInstance().getDeviceId();
        // Only a non-empty device id is sent.
        if (!deviceId.isEmpty()) {
            putParam("identity_plugindata", deviceId);
        }

        // Add some standard values that we always use in each request
        putParam("version", "1");
        // 64 random hex chars
        putParam("random", ApiRequest.randomHex(64));

        LocationFinder locationFinder = LocationFinder.getInstance();

        if (locationFinder != null) {
			HashMap<String, String> locationData = locationFinder.getLocationData();

			if (!locationData.isEmpty()) {
				// A mutable ArrayList holding one map. ProductQuantity.addToRequest appends
				// product locations to this same list, so it must stay a list.
				ArrayList<Map<String, String>> locations = new ArrayList<Map<String, String>>();
				HashMap<String, String> location = new HashMap<String, String>();

				location.put("latitude", locationData
						.get("LATITUDE"));
				location.put("longitude", locationData
						.get("LONGITUDE"));
				location.put("type", locationData
						.get("PROVIDER"));

				// Timestamp and accuracy are optional; each is added only when non-empty.
				String ts = locationData.get("TIMESTAMP");
				if ((ts != null) && !ts.isEmpty()) {
					location.put("timestamp", ts);
				}

				String acc = locationData.get("ACCURACY");
				if (!acc.isEmpty()) {
					location.put("accuracy", acc);
				}

				locations.add(location);
				putParam("location", locations);
			}
		}
    }

    /**
     * Each character is drawn independently from the 16 uppercase hex digits with SecureRandom.
     * Length 64 gives 256 random bits, and length 0 gives an empty string.
     */
    public static String randomHex(int length) {
        SecureRandom random = new SecureRandom();
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < length; i++) {
            sb.append(HEX_DIGITS[random.nextInt(HEX_DIGITS.length)]);
        }

        return sb.toString();
    }

    //////////////////////////////////////////////7
    // REQUEST ID functions

    public static String getRequestId() {
        if (cachedRequestId.isEmpty()) {
            // build it on first use
            buildRequestId();
        }
        return cachedRequestId;
    }

    public String getCommand() {
        return command;
    }

    public static void resetIdSeed() {
        // Milliseconds divided by 1000 give whole seconds. The nonce lies in 0..9999, and the
        // counter restarts so the next built id ends in _1.
        startTime = TimeProvider.getInstance().getCurrentTime() / 1000;
        nonce = new Random().nextInt(10000);
        counter = 0;
	}

    public static void buildRequestId() {
        // Each call bumps the counter and takes a fresh time, while startTime and nonce keep their
        // values from the last reset.
        counter += 1;
        long time = TimeProvider.getInstance().getCurrentTime() / 1000;
        cachedRequestId = String.format(Locale.US,"%d_%d_%d_%d", startTime, time, nonce, counter);
    }

    //////////////////////////////////////////////7
    // PARAMS functions

    public void putParam(String key, Object value) {
        // Null becomes an empty string, so a null from getParam means only that the key is absent.
        if (value == null) {
            value = "";
        }
        params.put(key, value);
    }

    public void putAllParams(HashMap<String, Object> params) {
        if (params != null) {
            // Unlike putParam, null values are copied as they are, and existing keys are
            // overwritten.
            this.params.putAll(params);
        }
    }

    ////////////////////////////////////////////////7
    // GET functions

    public ApiResponse execute(String endpoint) throws WrongHashException {
        // The transport gets the shop password along with the request; the response is then tagged
        // with this request's shop id and session.
        ApiResponse response = transport.build(this, endpoint, shopPassword);
        response.setShopId(shopId);
        response.setSession(this);
        return response;
    }

    public String getAltCommand() {
        return altCommand;
    }

    public String getCacheRule() {
        return cacheRule;
    }

    public Object getParam(String key) {
        return params == null ? null : params.get(key);
    }

    public String buildRequestString() {
        // Clears the builder so a second call does not carry entries from an earlier build.
        entityBuilder.reset();

        if (this.shopId != null) {
            entityBuilder.put("shop", this.shopId);
        }
        else {
            Log.e("Message", "Error, shop ID is null");
        }


        // session defaults to "none", so the consumer token is added unless the session is
        // register or login. It is also skipped for the three signup-related commands and when the
        // caller already supplied login_password.
        if (!getSession().equals(ApiRequest.REGISTER) && !getSession().equals(ApiRequest.LOGIN))  {
            // This logic checks if command is signup related so it doesnt need to include consumer param
            boolean includeLoginPassword =
                    !this.command.equals("shopinfo") &&
                            !this.command.equals("serverinfo") &&
                            !this.command.equals("consumeroauth");

            if (getParam("login_password") == null && includeLoginPassword) {
                entityBuilder.put("login_password", WalletSdk.getInstance().getConsumerToken());
            }
        }

        for(HashMap.Entry<String, Object> param : params.entrySet()) {
            // Skip elements with null keys
            if (param.getKey() == null) {
                continue;
            }
            entityBuilder.put(param.getKey(), param.getValue());
        }

        entityBuilder.put("command", command);

        // Called only after every field has been put, and only with a non-empty shop password.
        if (shopPassword != null && !shopPassword.isEmpty()) {
            entityBuilder.setHash(this.shopPassword);
        } else {
            Log.e("Message", "shop pw missing!");
        }

        return entityBuilder.toString();
    }

    public String getSession() {
        return session;
    }

    public String getShopPassword() {
        return shopPassword;
    }

    public long getValidatorStampDbKeyId() {
        return validatorStampDbKeyId;
    }

    public boolean shouldUseCache() {
        // Caching applies unless the rule is force_skip_cache, and never while TimeProvider runs
        // on system time.
        boolean bRet = !cacheRule.equals(ApiRequest.CACHE_RULE_FORCE_SKIP_CACHE);
        TimeProvider.getInstance().getCurrentTime();

        if (TimeProvider.getInstance().isUsingSystemTime()) {
            // don't use cache when using system time
            bRet = false;
        }
        return bRet;
    }

    // SET functions
    public void setAltCommand(String altCommand) {
        this.altCommand = altCommand;
    }

    public void setSession(String session) {
        this.session = session;
    }

    public void setShopId(String shopId) {
        this.shopId = shopId;
    }

    public void setShopPassword(String shopPassword) {
        this.shopPassword = shopPassword;
    }

    private String getShopId() {
        return shopId;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        // format: [command] request to {first 4 chars of shopId}...{last 4 chars of shopId} for {login identity}
        sb.append("[").append(getCommand()).append("] request to ");
        // Ids longer than 9 characters are masked as first 4, an ellipsis, and last 4:
        // "ABCDEFGHIJKL" shows as "ABCD…IJKL". Shorter ids are shown whole.
        int shopIdLength = getShopId().length();
        if (shopIdLength > 9) {
            sb.append(getShopId().substring(0, 4));
            sb.append('\u2026');
            sb.append(getShopId().substring(shopIdLength - "abcd".length(), shopIdLength));
        } else {
            sb.append(getShopId());
        }
        sb.append(" for ").append(WalletSdk.getInstance().getLoginIdentity());

        return sb.toString();
    }

    //
    // CONSTANTS
    //

    private static final String CACHE_RULE_FORCE_SKIP_CACHE = "force_skip_cache"; // default
    /**
     * Matched by substring against the rule passed to the constructor.
     */
    private static final String CACHE_RULE_FORCE_CACHE = "force_cache";
    private static final String CACHE_RULE_CACHE_RULES = "cache_rules"; // don't override local rules
    /**
     * Session values that stop buildRequestString from adding the consumer token.
     */
    private static final String REGISTER = "register";
    private static final String LOGIN = "login";

}
