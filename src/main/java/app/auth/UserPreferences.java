/*
 * Holds a user's session and consumer state in memory and fronts a UserData store built over
 * Android SharedPreferences. Most setters and getters forward to that store and return a fixed
 * fallback ("", false, 0, -1 or 3) when the store could not be built. updateConsumer takes a
 * consumer JSON object, usually the cached "consumerget" response loaded by refreshConsumer, and
 * spreads it into in-memory fields: profile, login, language and region, registration, external
 * ids, keystore map, pending registrations, payment accounts and consumer number. Static lock
 * objects guard the keystore, consumer, pending and external-id fields, while the other fields use
 * the instance monitor. Product lookups combine the stored account list with cached transaction
 * and shop responses.
 */
package app.auth;

import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import app.api.ResponseCache;
import app.api.WebServiceCache;
import app.api.response.ConsumerResponseBuilder;
import app.account.WalletSdk;
import app.model.ApiResponse;
import app.model.BoughtProduct;
import app.model.PaymentAccount;
import app.model.PaymentMethod;
import app.model.PaymentOptions;
import app.model.PaymentRequest;
import app.model.UserProfile;
import app.security.JsonHelper;
import app.security.PasswordCipher;
import app.security.TimeProvider;

public class UserPreferences {

	private static final String TAG = "UserPreferences";

	/**
	 * These four locks are static, so they serialize access across every instance, and they are
	 * distinct from the instance monitor used by synchronized methods; a field must always be read
	 * and written under the same one of them.
	 */
	private final static Object keystoreLock = new Object();
	private final static Object consumerLock = new Object();
	private final static Object pendingLock = new Object();
	private final static Object externalIdLock = new Object();

	/**
	 * Stays null when the constructor's UserData creation throws, in which case the forwarding
	 * methods return their fallbacks instead of touching preferences.
	 */
	private UserData store = null;
	private JSONObject consumerJson = null;

	private String userLogin = null;
	private String virtualPassword = null;
	private String language = null;
	private String registration = null;

	/**
	 * Filled only by setKeystore from the consumer JSON and read through getKeystoreValue, both
	 * under keystoreLock.
	 */
	private final HashMap<String, String> keystore = new HashMap<>();

	/**
	 * These lists are replaced by freshly built lists rather than changed in place, and their
	 * getters hand out the current list itself.
	 */
	private ArrayList<String> pendingRegistrations = new ArrayList<>();
	private ArrayList<PaymentAccount> products = new ArrayList<>();
	private ArrayList<String> externalIds = new ArrayList<>();

	private String consumerNumber = null;
	private UserProfile consumer = null;

	/**
	 * Any exception while building UserData is swallowed, so a failed store shows up only as the
	 * fallback values of later calls.
	 */
	public UserPreferences(SharedPreferences prefs) {
		try {
			this.store = new UserData(prefs);
			new StringBuilder().append("User data login ").append(getSessionToken());
		} catch (Exception e) {
			// Initialization errors are ignored
		}
	}

	private String getLanguage() {
		return language;
	}

	public UserProfile getConsumer() {
		synchronized (consumerLock) {
			return consumer;
		}
	}

	/**
	 * A null array yields an empty list, so an update without this key clears earlier entries; the
	 * list is built outside the lock and only the reference swap is guarded.
	 */
	private void setPendingRegistrations(JSONArray array) {
		ArrayList<String> list = new ArrayList<>();
		if(array!=null) {
			for (int i = 0; i < array.length(); i++) {
				String value = array.optString(i);
				if(value!=null){
					list.add(value);
				}
			}
		}
		synchronized (pendingLock) {
			pendingRegistrations = list;
		}
	}

	/**
	 * A null or unchanged value keeps the old one, but an empty string does replace it; for
	 * example, old "A" and a consumer JSON without "consumer_registration" gives optString "" and
	 * leaves registration "", which isLoginValid treats differently from null.
	 */
	private synchronized void setRegistration(String value) {
		String old = getRegistration();
		if(value!=null && !value.equals(old)) {
			registration = value;
		}
	}

	/**
	 * Parsing runs outside the monitor; only the reference swap is guarded, matching getProducts
	 * and findBonusSubscription, which read under the same monitor.
	 */
	private void setProducts(JSONArray array) {
		ArrayList<PaymentAccount> list = JsonHelper.parseProducts(array);
		synchronized (this) {
			products = list;
		}
	}

	private void putKeystoreEntry(String key, String value) {
		synchronized (keystoreLock) {
			keystore.put(key, value);
		}
	}

	/**
	 * Setting "" rather than null still makes getVirtualPassword go back to the store on its next
	 * call, which the store call here also clears.
	 */
	private synchronized void clearVirtualPassword() {
		virtualPassword = "";
		if(store!=null) {
			store.clearVirtualPassword();
		}
	}

	/**
	 * A null object is ignored, so the previous consumer JSON stays readable by isReceiptEnabled
	 * and getConsumerValue.
	 */
	private void setConsumerJson(JSONObject obj) {
		if(obj!=null) {
			synchronized (consumerLock) {
				consumerJson = obj;
			}
		}
	}

	private synchronized void setConsumerNumber(String value) {
		String old = getConsumerNumber();
		if(value!=null && !value.equals(old)) {
			consumerNumber = value;
		}
	}

	/**
	 * A null object leaves the existing entries untouched, unlike the list setters, which empty
	 * their lists; putKeystoreEntry takes keystoreLock again, which Java's reentrant monitors
	 * allow on the same thread.
	 */
	private void setKeystore(JSONObject json) {
		synchronized (keystoreLock) {
			if(json != null) {
				keystore.clear();
				Iterator<String> it = json.keys();
				while (it.hasNext()) {
					String key = it.next();
					putKeystoreEntry(key, json.optString(key));
				}
			}
		}
	}

	private void setExternalIds(JSONArray array) {
		ArrayList<String> list = new ArrayList<>();
		if(array!=null) {
			for (int i = 0; i < array.length(); i++) {
				String value = array.optString(i);
				if(value!=null){
					list.add(value);
				}
			}
		}
		synchronized (externalIdLock) {
			externalIds = list;
		}
	}

	private void setLanguage(String lang) {
		String old = getLanguage();
		if(lang!=null && !lang.equals(old)) {
			language = lang;
		}
	}

	/**
	 * The in-memory value is a cache: when it is null or empty it is reloaded from the store, so
	 * after clearVirtualPassword the next call returns whatever the store now holds.
	 */
	public synchronized String getVirtualPassword() {

		if(virtualPassword==null || virtualPassword.isEmpty()) {
			if (store != null) {
				virtualPassword =store.getVirtualPassword();
			}
		}
		return virtualPassword;
	}

	public synchronized void setVirtualPassword(final String virtualPassword) {
		this.virtualPassword = virtualPassword;
		if(store!=null) {
			store.setVirtualPassword(virtualPassword);
		}
	}

	public boolean isAutoLogin(){
		if(store!=null){
			return store.isAutoLogin();
		}
		return false;
	}

	public void setAutoLogin(boolean val){
		if(store!=null){
			store.setAutoLogin(val);
		}
	}

	/**
	 * Returns the live list, not a copy; a later setPendingRegistrations installs a new list, so a
	 * held reference keeps the old contents.
	 */
	public ArrayList<String> getPendingRegistrations() {
		synchronized (pendingLock) {
			return pendingRegistrations;
		}
	}

	public boolean isPushEnabled(){
		if(store!=null){
			return store.isPushEnabled();
		}
		return false;
	}

	public void setPushEnabled(boolean val){
		if(store!=null){
			store.setPushEnabled(val);
		}
	}

	public int getRetryCount(){
		if(store!=null){
			return store.getRetryCount();
		}
		// -1 is returned only when no store exists.
		return -1;
	}

	public void setRetryCount(int value){
		if(store!=null){
			store.setRetryCount(value);
		}
	}

	public String getSessionToken(){
		if(store!=null){
			return store.getSessionToken();
		}
		return "";
	}

	public void setSessionToken(String accessToken){
		if(store!=null){
			store.setSessionToken(accessToken);
		}
	}

	public String getRefreshToken(){
		if(store!=null){
			return store.getRefreshToken();
		}
		return "";
	}

	public void setRefreshToken(String refreshToken){
		if(store!=null){
			store.setRefreshToken(refreshToken);
		}
	}

	public String getDeviceKey(){
		if(store!=null){
			return store.getDeviceKey();
		}
		return "";
	}

	public void setDeviceKey(String encryptionKey){
		if(store!=null){
			store.setDeviceKey(encryptionKey);
		}
	}

	public synchronized String getRegistration() {
		return registration;
	}

	/**
	 * Reads the flag straight from the raw consumer JSON; with no consumer loaded yet the answer
	 * is false.
	 */
	public boolean isReceiptEnabled() {
		synchronized (consumerLock) {
			return consumerJson != null && consumerJson.optBoolean("consumer_bool_receipt", false);
		}
	}

	public synchronized void setAccessKey(String value) {
		if(store!=null){
			store.setAccessKey(value);
		}
	}

	public String getClientId(){
		if(store!=null){
			return store.getClientId();
		}
		return "";
	}

	public void setTimeoutSeconds(int value){
		if(store!=null){
			store.setTimeoutSeconds(value);
		}
	}

	public int getLoginAttempts(){
		if(store!=null){
			return store.getLoginAttempts();
		}
		return 0;
	}

	/**
	 * Returns a copy so callers can iterate without holding the monitor while updateConsumer swaps
	 * the list.
	 */
	public synchronized ArrayList<PaymentAccount> getProducts() {
		return new ArrayList<>(products);
	}

	public synchronized void setUserLogin(String value) {
		new StringBuilder().append("setUserLogin ").append(value);
		userLogin = value;
		if(store!=null){
			store.setUserLogin(value);
		}
	}

	public synchronized UserData getPreferenceStore() {
		return store;
	}

	public void setSyncEnabled(boolean enabled){
		if(store!=null){
			store.setSyncEnabled(enabled);
		}
	}

	/**
	 * Like getVirtualPassword, an empty or null in-memory login is refreshed from the store on
	 * each call.
	 */
	public synchronized String getUserLogin() {
		if(userLogin==null || userLogin.isEmpty()) {
			if (store != null) {
				userLogin = store.getUserLogin();
			}
		}
		return userLogin;
	}

	public void setRememberLogin(boolean remember){
		if(store!=null){
			store.setRememberLogin(remember);
		}
	}

	public boolean isVerified() {
		return store != null && store.isVerified();
	}

	/**
	 * Copies the current login into the store's virtual e-mail slot, which restoreLoginFromVirtual
	 * later reads back.
	 */
	public boolean saveUserLogin() {
		String login = getUserLogin();
		if (!login.isEmpty()) {
			setVirtualEmail(login);
			return true;
		}
		Log.e(TAG, "User missing - cannot store login into registered user");
		return false;
	}

	public boolean isOnboarded() {
		return store != null && store.isOnboarded();
	}

	/**
	 * Copies the current login into the store's registered login via setRegisteredLogin.
	 */
	public boolean saveVirtualLogin() {
		String login = getUserLogin();
		if (!login.isEmpty()) {
			setRegisteredLogin(login);
			return true;
		} else {
			Log.e(TAG, "usr missing. Cannot store login into virtual usr.");
			return false;
		}
	}

	public boolean hasActiveProducts() {
		ArrayList<BoughtProduct> activeList = findActiveProducts();
		int amountActive = activeList.size();
		if (amountActive > 0) {
			new StringBuilder().append(getUserLogin()).append(" has ").append(amountActive).append(" active products(s)");
			return true;
		} else {
			new StringBuilder().append(getUserLogin()).append(" does not have any active products(s)");
			return false;
		}
	}

	/**
	 * Reads the password from the store directly, bypassing the in-memory cache, and copies it
	 * into the registered password slot.
	 */
	public boolean saveRegisteredPassword() {
		String password = store.getVirtualPassword();
		if (!password.isEmpty()) {
			store.setRegisteredPassword(password);
			return true;
		} else {
			Log.e(TAG, "User password missing - cannot store login password into registered user password");
			return false;
		}
	}

	/**
	 * clearSession and logout run the same three steps; logoutAll also clears the login, resetAll
	 * additionally clears the refresh token and device data, and resetCredentials keeps the
	 * virtual password.
	 */
	public void clearSession() {
		clearVirtualPassword();
		clearCredentials();
		setPushEnabled(false);
	}

	/**
	 * Copies the in-memory (or lazily loaded) password into the stored virtual slot;
	 * restoreVirtualPassword performs the reverse copy.
	 */
	public boolean saveVirtualPassword() {
		String password = getVirtualPassword();
		if (!password.isEmpty()) {
			setStoredVirtualPassword(password);
			return true;
		} else {
			Log.e(TAG, "Password missing - cannot store login password into virtual user password");
			return false;
		}
	}

	public boolean isAccountLocked() {
		return store != null && store.isAccountLocked();
	}

	/**
	 * The fallback applies only when a consumer JSON exists but lacks the key; with no consumer
	 * loaded the result is "" regardless, e.g. getConsumerValue("x", "d") before any update
	 * returns "".
	 */
	public String getConsumerValue(String key, String fallback) {
		synchronized (consumerLock) {
			String value = "";
			if(consumerJson!=null) {
				value = consumerJson.optString(key, fallback);
			}
			return value;
		}
	}

	/**
	 * store.loadLogin runs first so the login and saved password read afterwards come from freshly
	 * loaded store data; the decision itself is made by isLoginValid.
	 */
	public boolean isLoginExisting() {
		store.loadLogin();
		new StringBuilder().append("Login exists: ").append(isAccountLocked());

		String login = getUserLogin();
		String password = store.getSavedLoginPassword();
		return isLoginValid(login, password);
	}

	/**
	 * The whole update holds the instance monitor and briefly consumerLock inside it, always in
	 * that order; readers using only consumerLock can see the new JSON before the parsed profile
	 * is stored.
	 */
	public synchronized void updateConsumer(JSONObject json){
		if(json!=null) {
			setConsumerJson(json);
			UserProfile consumer = new ConsumerResponseBuilder().parse(json);
			synchronized (consumerLock) {
				this.consumer = consumer;
			}

			// A JSON without "login_identity" sets the login to "" both in memory and in the
			// store.
			setUserLogin(json.optString("login_identity", ""));

			String language = json.optString("consumer_str_language", "");
			setLanguage(language);
			// Languages shorter than two characters leave the region alone; otherwise an
			// unregistered store always gets the language, while a registered one is rewritten
			// only when its region does not contain it, e.g. region "de_DE" with language "de"
			// stays, region "en" becomes "de".
			int minLength = 2;
			if (language == null || language.length() < minLength) {
				//Consumer's language is not set.
			} else if (isRegistered()) {
				String currentRegion = getRegion();
				if (!currentRegion.contains(language)) {
					new StringBuilder().append("Write Consumer's language ( ").append(language)
							.append(" ) into preferences.");
					setRegion(language);
				}
			} else {
				new StringBuilder().append("Write Consumer's language ( ").append(language).append(" ) into preferences.");
				setRegion(language);
			}

			setRegistration(json.optString("consumer_registration", ""));
			// Only true is forwarded, so a false or missing flag never clears a previously stored
			// lost-password mark.
			boolean lostPasswordUsed = json.optBoolean("lostpassword_used", false);
			if(lostPasswordUsed){
				setLostPasswordUsed(true);
			}
			json.optBoolean("consumer_bool_receipt", false);
			// Missing arrays empty the external ids and pending registrations, whereas a missing
			// keystore object leaves the old keystore entries in place.
			setExternalIds(json.optJSONArray("consumer_list_externalid"));
			setKeystore(json.optJSONObject("consumer_dict_keystore"));
			setPendingRegistrations(json.optJSONArray("consumer_registration_pending"));
			setProducts(json.optJSONArray("consumer_account"));
			setConsumerNumber(json.optString("consumer_number", ""));

		}
	}

	public void logout() {
		clearVirtualPassword();
		clearCredentials();
		setPushEnabled(false);
	}

	public boolean isVirtualAccount() {
		return store != null && store.isVirtualAccount();
	}

	public void logoutAll() {
		clearLogin();
		clearVirtualPassword();
		clearCredentials();
		setPushEnabled(false);
	}

	/**
	 * Both arguments must be non-empty; the saved password is decrypted with the SDK app id and
	 * the user counts as existing when the plaintext is non-empty. An empty registration triggers
	 * one refreshConsumer before re-reading, while a null one skips that and goes to the
	 * unregistered branch. Registered users are valid when they exist; others also need a verified
	 * consumer session, e.g. registration null and isVerifiedUser false gives false.
	 */
	public boolean isLoginValid(String username,
								String savedLoginPassword) {
		String emptyString = "";

		boolean isLoginValid = false;

		if (savedLoginPassword != null && !savedLoginPassword.isEmpty()
				&& username != null && !username.isEmpty()) {
			PasswordCipher cipher = new PasswordCipher();
			String appId = WalletSdk.getInstance().getAppId();
			boolean requireConsumerNumber = WalletSdk.getInstance().getConsumerSession().isVerifiedUser();

			boolean userExists = false;
			String registration;
			userExists = cipher.decrypt(savedLoginPassword, appId).equals(
					emptyString);
			userExists = !userExists;
			registration = getRegistration();

			if (registration!=null && registration.isEmpty()) {
				refreshConsumer();
				registration = getRegistration();
			}

			if (registration!=null && !registration.isEmpty()) {
				isLoginValid = userExists;
			} else {
				// not yet reg. (registration not completed)
				isLoginValid = requireConsumerNumber && userExists;
			}
		}

		return isLoginValid;
	}

	/**
	 * Builds the key "_<id>_license"; an entry with an empty value still counts as present, and
	 * hasLicense builds the same key and returns the opposite answer.
	 */
	public boolean isLicenseMissing(String payoneClientId) {
		String licenseKey =	String.format("_%1$s_license", payoneClientId);

		return getKeystoreValue(licenseKey)==null;
	}

	public boolean isEmailConfirmed() {
		return store != null && store.isEmailConfirmed();
	}

	public boolean hasLicense(String payoneClientId) {
		String licenseKey =	String.format("_%s_license", payoneClientId);

		return getKeystoreValue(licenseKey)!=null;

	}

	public boolean restoreLoginFromVirtual() {
		String login = getVirtualEmail();
		if (!login.isEmpty()) {
			setUserLogin(login);
			return true;
		} else {
			Log.e(TAG, "virtual usr missing. Cannot re-store virtual into login usr.");
			return false;
		}
	}

	/**
	 * True when the keystore has no or an empty "virtual_email" entry, or when that entry differs
	 * from the store's virtual e-mail.
	 */
	public boolean isVirtualEmailChanged() {
		return getKeystoreValue("virtual_email") == null
				|| getKeystoreValue("virtual_email").isEmpty()
				|| !(getKeystoreValue("virtual_email").equals(getVirtualEmail()));
	}

	public boolean restoreVirtualPassword() {
		String password = getStoredVirtualPassword();
		if (!password.isEmpty()) {
			setVirtualPassword(password);
			return true;
		} else {
			Log.e(TAG, "virtual pw missing. Cannot re-store virtual pw into login usr pw.");
			return false;
		}
	}

	/**
	 * Terms count as unaccepted when the "_TERMS" keystore entry is absent or empty.
	 */
	public boolean isTermsUnaccepted() {
		return getKeystoreValue("_TERMS") == null || getKeystoreValue("_TERMS").isEmpty();
	}

	/**
	 * A cache miss yields an empty JSONObject, not null, so updateConsumer still runs and its key
	 * defaults set login, registration and consumer number to "" and empty the external ids and
	 * pending registrations.
	 */
	public void refreshConsumer() {
		JSONObject consumer = loadConsumerFromCache();
		updateConsumer(consumer);
	}

	public int getTypeCode(String product){
		if(store!=null){
			return store.getTypeCode(product);
		}
		// 3 is returned only when no store exists.
		return 3;
	}

	public void clearStoredData() {
		if(store!=null) {
			store.clearStoredData();
		}
	}

	public synchronized void clearLogin() {
		userLogin = "";
		if(store!=null) {
			store.clearLogin();
		}
	}

	public void clearDeviceData() {
		if(store!=null) {
			store.clearDeviceData();
		}
	}

	/**
	 * Reports whether the store holds a consumer language; updateConsumer uses this to decide
	 * whether to overwrite the region.
	 */
	public boolean isRegistered(){
		if(store!=null){
			return store.hasConsumerLanguage();
		}
		return false;
	}

	public void clearRefreshToken(){
		if(store!=null) {
			store.clearRefreshToken();
		}
	}

	/**
	 * The cached entry is cast to ApiResponse; any exception, including a failed cast, is logged
	 * and the empty object is returned.
	 */
	public synchronized JSONObject loadConsumerFromCache() {
		JSONObject result = new JSONObject();
		try {
			ApiResponse consumerResponse = (ApiResponse) WebServiceCache.getInstance().getResponse("consumerget");
			if(consumerResponse!=null) {
				result = consumerResponse.getJson();
			}
		} catch (Exception e) {
			Log.e(TAG, "No consumer in cache!");
		}

		return result;
	}

	public void clearAccessKey(){
		if(store!=null) {
			store.clearAccessKey();
		}
	}

	/**
	 * Takes the cached transaction's payment options and keeps each product valid at the
	 * TimeProvider's current time; a missing response or options gives an empty list.
	 */
	public ArrayList<BoughtProduct> findActiveProducts() {
		ArrayList<BoughtProduct> activeList = new ArrayList<>();

		ApiResponse response = ResponseCache.getCachedTransaction();
		if(response!=null) {
			PaymentOptions options = response.getTypedData(PaymentOptions.class);
			if (options != null) {
				ArrayList<BoughtProduct> productList = options.getProducts();
				if (productList.size() > 0) {
					for (BoughtProduct p : productList) {
						if (p.isValidAt(TimeProvider.getInstance().getCurrentTime())) {
							long expiry = p.getEndTimeMillis();
							new StringBuilder().append(TimeProvider.getInstance().formatTime(expiry)).append(" ").append(p.getName());

							activeList.add(p);
						}
					}
				}
			}

		}
		new StringBuilder().append("Found ").append(activeList.size()).append(" active product(s)");
		return activeList;
	}

	public boolean hasPendingSync(){
		if(store!=null) {
			return store.hasPendingSync();
		}
		return false;
	}

	public void clearCredentials(){
		if(store!=null) {
			store.clearCredentials();
		}
	}

	/**
	 * Returns the first "IQ_BONUS" account in stored order; a null or empty productId matches any
	 * bonus account, otherwise the account number must equal it, and null is returned when none
	 * match.
	 */
	public PaymentAccount findBonusSubscription(String productId) {
		synchronized (this) {
			for (PaymentAccount account : products) {
				boolean isBonusProduct = account.getType().equals("IQ_BONUS");

				if (isBonusProduct) {
					boolean isMatch = productId == null || productId.isEmpty() || account.getNumber().equals(productId);
					if(isMatch) {
						return account;
					}
				}
			}
		}

		return null;
	}

	public void resetCredentials() {
		clearCredentials();
		setPushEnabled(false);
	}

	public void resetAll() {
		clearRefreshToken();
		clearDeviceData();
		clearLogin();
		clearVirtualPassword();
		clearCredentials();
		setPushEnabled(false);
	}

	/**
	 * Keeps accounts whose type equals an entry of whiteList, preserving account order; for
	 * example, whitelist ["A"] over types A, B, A returns the two A accounts.
	 */
	public ArrayList<PaymentAccount> filterProductsByIds(ArrayList<String> whiteList) {
		ArrayList<PaymentAccount> activeSubscriptions = new ArrayList<>();
		ArrayList<PaymentAccount> allSubscriptions = getProducts();

		PaymentRequest cachedResponse = ResponseCache.getCachedShopInfo();
		PaymentMethod method = null;
		if(cachedResponse!=null) {
			method = cachedResponse.getMethod();
		}

		for (PaymentAccount product : allSubscriptions) {
			boolean isWhitelisted = false;
			for (String productCode : whiteList) {
				if (productCode.equals(product.getType())) {
					isWhitelisted = true;
					if(method!=null) {
						method.isAllowed(productCode);
					}
					break;
				}
			}

			if (isWhitelisted) {
				activeSubscriptions.add(product);
			}
		}

		return activeSubscriptions;
	}

	public void setSyncOnStart(boolean syncOnStart){
		if(store!=null) {
			store.setSyncOnStart(syncOnStart);
		}
	}

	public JSONObject getConsumerJson() {
		synchronized (consumerLock) {
			return consumerJson;
		}
	}

	public String getRegion(){
		if(store!=null) {
			return store.getConsumerLanguage();
		}
		return "";
	}

	public void setRegion(String region){
		if(store!=null) {
			store.setConsumerLanguage(region);
		}
	}

	public synchronized String getConsumerNumber(){
		return consumerNumber;
	}

	/**
	 * Returns the first non-"IQ_BONUS" account; when cached shop info supplies a payment method,
	 * that method must also allow the account type, and without shop info any non-bonus account
	 * qualifies.
	 */
	public PaymentAccount findFirstNonBonusProduct() {
		ArrayList<PaymentAccount> accounts = getProducts();

		PaymentRequest cachedResponse = ResponseCache.getCachedShopInfo();
		PaymentMethod method = null;
		if(cachedResponse!=null) {
			method = cachedResponse.getMethod();
		}
		if(accounts!=null) {
			for (PaymentAccount p : accounts) {
				boolean isMiqBonus = "IQ_BONUS".equals(p.getType());
				if(method!=null) {
					if (!isMiqBonus && method.isAllowed(p.getType())) {
						return p;
					}
				}else if (!isMiqBonus){
					return p;
				}
			}
		}

		return null;
	}

	/**
	 * Returns null for an absent key, which is what isLicenseMissing, hasLicense and the keystore
	 * checks rely on.
	 */
	public String getKeystoreValue(String key) {
		synchronized (keystoreLock) {
			return keystore.get(key);
		}
	}

	public void setDebugMode(boolean value){
		if(store!=null) {
			store.setDebugMode(value);
		}
	}

	public boolean isSynced() {
		if(store!=null) {
			return store.isSynced();
		}
		return false;
	}

	/**
	 * Returns the live list, not a copy, like getPendingRegistrations.
	 */
	public ArrayList<String> getExternalIds() {
		synchronized (externalIdLock) {
			return externalIds;
		}
	}

	public void setVirtualEmail(String value){
		if(store!=null) {
			store.setVirtualEmail(value);
		}
	}

	/**
	 * Reads the store's registered-login value, returning "" without a store.
	 */
	public String getDeviceName(){
		if(store!=null) {
			return store.getLoginRegistered();
		}
		return "";
	}

	public void setRegisteredLogin(String value){
		if(store!=null) {
			store.setRegisteredLogin(value);
		}
	}

	public String getVirtualEmail(){
		if(store!=null) {
			return store.getVirtualEmail();
		}
		return "";
	}

	public void setStoredVirtualEmail(String email){
		if(store!=null) {
			store.setStoredVirtualEmail(email);
		}
	}

	public String getStoredVirtualPassword(){
		if(store!=null) {
			return store.getStoredVirtualPassword();
		}
		return "";
	}

	public void setStoredVirtualPassword(String value){
		if(store!=null) {
			store.setStoredVirtualPassword(value);
		}
	}

	public String getDeviceToken(){
		if(store!=null) {
			return store.getDeviceToken();
		}
		return "";
	}

	public synchronized void setLostPasswordUsed(boolean value){
		if(store!=null) {
			store.setLostPasswordUsed(value);
		}
	}

	public synchronized boolean isLoggedIn(){
		if(store!=null) {
			return store.isLoggedIn();
		}
		return false;
	}

	public void setDeviceToken(String value){
		if(store!=null) {
			store.setDeviceToken(value);
		}
	}

	public String getSessionId(){
		if(store!=null) {
			return store.getSessionId();
		}
		return "";
	}

	public void setSessionId(String sessionId){
		if(store!=null) {
			store.setSessionId(sessionId);
		}
	}

	/**
	 * Marks the virtual consumer as registered; isVirtualAccount reads it.
	 */
	public void setVerificationPending(boolean value){
		if(store!=null) {
			store.setVirtualUserReg(value);
		}
	}

	/**
	 * Marks that an e-mail was added to the virtual consumer; isEmailConfirmed and
	 * isAccountActive read it.
	 */
	public void setAccountConfirmed(boolean value){
		if(store!=null) {
			store.setVirtualEmailAdded(value);
		}
	}

	public boolean isAccountActive() {
		return store != null && store.isVirtualEmailAdded();
	}
}
