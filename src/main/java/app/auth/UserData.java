/*
 * Keeps the signed-in user's account, PIN and app settings as fields mirrored to one
 * SharedPreferences store. The constructor loads the stored fields once, and recovers the current
 * password from the encrypted "password" entry only when a login is stored. After that, getters
 * read the fields, and most setters write a field and its key only when the new value is non-null
 * and differs. Secrets go through PasswordCipher with the WalletSdk app id as key, except the PIN:
 * the PIN is the key that wraps the app id, so checkPin can test an entry by unwrapping it. A
 * later block exposes the same keys under other member names and adds the "sessionId",
 * "rememberMe" and "pushEnabled" entries.
 */
package app.auth;

import android.content.SharedPreferences;
import android.util.Log;

import app.account.WalletSdk;
import app.security.PasswordCipher;

/**
 * Most public members are synchronized on the instance, so an incrementPinFails or a
 * compare-then-store setter runs with no other synchronized member in between. decrypt, encrypt,
 * setPinAndKey, onPinEntered, setOtpErrorState, isOtpErrorState, isAppLoggerEnabled, getShareCode
 * and getLoginRegisteredPassword are not synchronized.
 */
public class UserData {
	private static final String KEY_PASSWORD = "password";
	private static final String KEY_VIRTUAL_USER_REG = "virtualUserReg";
	private static final String KEY_VIRTUAL_EMAIL_ADDED = "virtualEmailAdded";
	private static final String KEY_APP_UPGRADE_SESSION = "appUpgradeSession";
	private static final String KEY_HIDE_VIRTUAL = "hideVirtual";
	
	private String previousLogin;
	private String loginRegistered;
	private String loginRegisteredPassword;
	private String loginVirtual;
	private String loginVirtualPassword;
	private String loginVirtualRealPassword;
	private String notifyUser;
	
	/**
	 * The app id encrypted with the PIN as key, as built by setPinAndKey, and persisted under
	 * deviceIdKey; checkPin decrypts it to test an entered PIN.
	 */
	private String encryptedPin;
	/**
	 * Held only in memory: set by setPinAndKey and never loaded from preferences, so it is null
	 * after construction.
	 */
	private String pin;
	/**
	 * The current password as plain text in memory; it stays null unless the constructor recovers
	 * it or setOtp, clearPassword or setVirtualPassword set it.
	 */
	private String otp = null;
	private boolean appUpgradeSession;
	private boolean virtualUserReg;
	
	private boolean pinCreated;
	
	private boolean virtualEmailAdded;
	private int pinFails;
	/**
	 * The preference key under which encryptedPin is stored and cleared.
	 */
	private String deviceIdKey = "deviceId";

	private PasswordCipher cipher = new PasswordCipher();

	private String consumerLanguage;
	private String region, regionFilename;

	/**
	 * Also read and written by getLoginAttempts, setTimeoutSeconds and setSyncEnabled, which share
	 * this one "use_fingerprint_sensor" entry.
	 */
	private int useFingerprintSensor;

	private int consumerDarkMode;

	private boolean showDataSavingAlert;

	private String shareCode = "";
	private SharedPreferences prefs = null;
	private String login;

	private boolean appLoggerEnabled;

	/**
	 * prefs must be non-null, because every read below goes through it. Both decrypt calls here
	 * use WalletSdk.getInstance().getAppId() as key, matching the key that decrypt uses when
	 * writing.
	 */
	public UserData(SharedPreferences prefs) {
		if(this.prefs==null){
			this.prefs = prefs;
		}

		// Each field takes its stored value, or an empty string, false or 0 when the key is
		// missing.
		previousLogin = getString("previousLogin", "");
		loginVirtual = getString("loginVirtual", "");
		loginVirtualPassword = getString("loginVirtualPassword", "");
		// Stored encrypted like the other passwords; a value an earlier version stored in plain text
		// does not decrypt and is read as it is.
		String storedRealPassword = getString("loginVirtualRealPassword", "");
		loginVirtualRealPassword = cipher.decrypt(storedRealPassword, WalletSdk.getInstance().getAppId());
		if (loginVirtualRealPassword.isEmpty())
			loginVirtualRealPassword = storedRealPassword;
		loginRegistered = getString("loginRegistered", "");
		loginRegisteredPassword = getString("loginRegisteredPassword", "");
		virtualUserReg = getBoolean(KEY_VIRTUAL_USER_REG, false);
		virtualEmailAdded = getBoolean(KEY_VIRTUAL_EMAIL_ADDED, false);
		pinCreated = getBoolean("pinCreated", false);
		pinFails = getInt("pinFails", 0);
		notifyUser = getString("notifyUser", "");

		encryptedPin = getString(deviceIdKey, "");
        getBoolean(KEY_HIDE_VIRTUAL, false);
        appUpgradeSession = getBoolean(KEY_APP_UPGRADE_SESSION, false);
        consumerLanguage = getString("consumer_language", "");
        region = getString("region", "");
		regionFilename = getString("region_filename", "");

		useFingerprintSensor = getInt("use_fingerprint_sensor", 0);
		consumerDarkMode = getInt("consumer_dark_mode", 0);
		showDataSavingAlert = getBoolean("show_data_saving_alert", false);
		shareCode = getString("SHARECODE", "");
        // The encrypted password is read here but only decrypted further down, once the login is
        // known.
        String passwordBlob= getString(KEY_PASSWORD, "");

		login = getString("login", "");
		appLoggerEnabled = getBoolean("APP_LOGGER_ENABLED", false);

		appLoggerEnabled = getBoolean("APP_LOGGER_ENABLED", false);
		// With no stored login, otp stays null, so getOtp returns null and getVirtualPassword
		// returns an empty string.
		if (!login.isEmpty()) {
            otp = cipher.decrypt(passwordBlob, WalletSdk.getInstance().getAppId());
        } else {
        	Log.e("UserData", "LOGIN empty. Cannot recover otp/password!");
		}

		logFields();
	}

	/**
	 * apply updates the in-memory preferences at once and writes to disk in the background, so a
	 * read right after this call already sees the new value.
	 */
	private void putString(String key, String value) {
		prefs.edit().putString(key, value).apply();
	}

	/**
	 * Tests whether the key exists, not its value; hasLogin, isPinCreated, hasConsumerLanguage and
	 * hasFingerprintSensor use this to tell a stored false, 0 or empty string from a missing
	 * entry.
	 */
	private boolean hasKey(String key){
		return this.prefs.contains(key);
	}

	private boolean getBoolean(String key, boolean defaultValue) {
		return this.prefs.getBoolean(key, defaultValue);
	}

	private int getInt(String key, int def) {
		return this.prefs.getInt(key, def);
	}

	private String getString(String key, String def) {
		return this.prefs.getString(key, def);
	}

	private void removeKey(String key){
		this.prefs.edit().remove(key).apply();
	}

	/**
	 * With a non-null key, runs cipher.decrypt on r with that key; with a null key it returns null
	 * without calling the cipher. checkPin passes encryptedPin with the entered PIN as the key.
	 */
	private String encryptIfNotNull(String r, String key) {
        return key != null ? cipher.decrypt(r, key) : null;
    }

	/**
	 * @param otp the otp to set
	 */
	private synchronized void setOtp(String otp) {
		this.otp = otp;
	}

	/**
	 * @param pin the pin to set
	 */
	private synchronized void setPin(String pin) {
		this.pin = pin;
	}

	private void putBoolean(String key, boolean value) {
		this.prefs.edit().putBoolean(key, value).apply();
	}

	/**
	 * The branch depends on the login field at the time of the call, so the login must already be
	 * set for the password to land in the right entry.
	 */
	private void storeOtp(String otp) {
		if (VirtualConsumerManager.getInstance().isVirtualLogin(login))
			setLoginVirtualPassword(otp);
		else
			setLoginRegisteredPassword(otp);
	}

	/**
	 * Does nothing while otp is null or empty, so nothing stored is overwritten by a blank
	 * password.
	 */
	private synchronized void savePassword() {
		final String r = getOtp();
		if (r == null || r.isEmpty())
			return;
		// decrypt runs cipher.encrypt with the app id. The same encrypted text is then written to
		// the virtual or registered password entry and under "password", and the constructor
		// reverses the "password" entry with cipher.decrypt.
		final String enc = decrypt(r);
		storeOtp(enc);
		putString(KEY_PASSWORD, enc);
	}

	/**
	 * A null or empty encryptedPin is never written, so an earlier stored value is kept.
	 */
	private synchronized void saveEncryptedPin() {
		if (encryptedPin != null && !encryptedPin.isEmpty())
			putString(deviceIdKey, encryptedPin);
	}

	private void putInt(String key, int value) {
		prefs.edit().putInt(key, value).apply();
	}

	public synchronized int getUseFingerprintSensor() {
		return useFingerprintSensor;
	}

	public synchronized boolean isVirtualUserReg() {
		return virtualUserReg;
	}

	public synchronized boolean isVirtualEmailAdded() {
		return virtualEmailAdded;
	}

	/**
	 * Example: with pinFails at 2, this stores 3 and returns 3.
	 */
	public synchronized int incrementPinFails() {
        setPinFails(getPinFails()+1);
		return getPinFails();
	}

	public void logPreferences() {
		new StringBuilder()
		.append(String.format("%26s", "login")).append(" ").append(getString("login", ""))
		.append(String.format("%26s", "previousLogin")).append(" ").append(getString("previousLogin", ""))
		.append(String.format("%26s", KEY_PASSWORD)).append(" ").append(getString(KEY_PASSWORD, ""))
		.append(String.format("%26s", "loginVirtual")).append(" ").append(getString("loginVirtual", ""))
		.append(String.format("%26s", "loginVirtualPassword")).append(" ").append(getString("loginVirtualPassword", ""))
		.append(String.format("%26s", "loginRegistered")).append(" ").append(getString("loginRegistered", ""))
		.append(String.format("%26s", "loginRegisteredPassword")).append(" ").append(getString("loginRegisteredPassword", ""))
		.append(String.format("%26s", KEY_VIRTUAL_USER_REG)).append(" ").append(getBoolean(KEY_VIRTUAL_USER_REG, false))
		.append(String.format("%26s", KEY_VIRTUAL_EMAIL_ADDED)).append(" ").append(getBoolean(KEY_VIRTUAL_EMAIL_ADDED, false))
		.append(String.format("%26s", KEY_HIDE_VIRTUAL)).append(" ").append(getBoolean(KEY_HIDE_VIRTUAL, false))
		.append(String.format("%26s", "pinCreated")).append(" ").append(getBoolean("pinCreated", false))
		.append(String.format("%26s", "pinFails")).append(" ").append(getInt("pinFails", 0))
		.append(String.format("%26s", "notifyUser")).append(" ").append(getString("notifyUser", ""))
		.append(String.format("%26s", deviceIdKey)).append(" ").append(getString(deviceIdKey, ""))
		.append(String.format("%26s", "consumer_language")).append(" ").append(getString("consumer_language", ""))
		.append(String.format("%26s", "region")).append(" ").append(getString("region", ""))
		.append(String.format("%26s", "region_filename")).append(" ").append(getString("region_filename", ""))
		.append(String.format("%26s", "use_fingerprint_sensor")).append(" ").append(getInt("use_fingerprint_sensor", 0))
		.append(String.format("%26s", "consumer_dark_mode")).append(" ").append(getInt("consumer_dark_mode", 0))
		.append(String.format("%26s", KEY_APP_UPGRADE_SESSION)).append(" ").append(getBoolean(KEY_APP_UPGRADE_SESSION, false))
		.append(String.format("%26s", "SHARECODE")).append(" ").append(getString("SHARECODE", ""));
	}

	public void logFields() {
		logPreferences();
		new StringBuilder()
		.append(String.format("%26s", "mLogin")).append(" ").append(login)
		.append(String.format("%26s", "mPreviousLogin")).append(" ").append(previousLogin)
		.append(String.format("%26s", "mOtp")).append(" ").append(otp)
		.append(String.format("%26s", "mLoginVirtual")).append(" ").append(loginVirtual)
		.append(String.format("%26s", "mLoginVirtualPassword")).append(" ").append(loginVirtualPassword)
		.append(String.format("%26s", "mLoginVirtualRealPassword")).append(" ").append(loginVirtualRealPassword)
		.append(String.format("%26s", "mLoginRegistered")).append(" ").append(loginRegistered)
		.append(String.format("%26s", "mLoginRegisteredPassword")).append(" ").append(loginRegisteredPassword)
		.append(String.format("%26s", "mVirtualConsumerRegistered")).append(" ").append(virtualUserReg)

		.append(String.format("%26s", "mPin")).append(" ").append(pin)
		.append(String.format("%26s", "mEncryptedPin")).append(" ").append(encryptedPin)
		.append(String.format("%26s", "mPinCreated exists")).append(" ").append(hasKey("pinCreated"))
		.append(String.format("%26s", "mPinCreated")).append(" ").append(pinCreated)
		.append(String.format("%26s", "mPinFailsCount")).append(" ").append(pinFails)
		.append(String.format("%26s", "mVirtualUserEmailAdded")).append(" ").append(virtualEmailAdded)

		.append(String.format("%26s", "mConsumerLanguage")).append(" ").append(consumerLanguage)
		.append(String.format("%26s", "mRegion")).append(" ").append(region)
		.append(String.format("%26s", "mRegionFilename")).append(" ").append(regionFilename)
		.append(String.format("%26s", "mUseFingerprintSensor")).append(" ").append(useFingerprintSensor)
		.append(String.format("%26s", "mConsumerDarkMode")).append(" ").append(consumerDarkMode)
		.append(String.format("%26s", "mDisableDataSavingAlert")).append(" ").append(showDataSavingAlert)
		.append(String.format("%26s", "mAppUpgradedSession")).append(" ").append(appUpgradeSession)
		.append(String.format("%26s", appUpgradeSession)).append(" ").append(shareCode);

	}


	/**
	 * @return whether a login is stored
	 */
	public synchronized boolean hasLogin() {
		// True once the "login" key exists; only clearLogin removes it.
		return hasKey("login");
	}

	/**
	 * @return whether the pinCreated flag is stored
	 */
	public synchronized boolean isPinCreated() {
		// Returns whether the key exists, not its value. After setPinCreated(true) and then
		// setPinCreated(false), the key holds false and this still returns true; getPinCreated
		// returns the value.
		return hasKey("pinCreated");
	}

	public synchronized void clearLogin() {
		login = "";
		removeKey("login");
	}

	/**
	 * Clear the loginRegisteredPassword and its persistent storage
	 */
	public synchronized void clearLoginRegisteredPassword() {
		loginRegisteredPassword = "";
		removeKey("loginRegisteredPassword");
	}

	/**
	 * Clear the loginVirtual and its persistent storage
	 */
	public synchronized void clearLoginVirtual() {
		loginVirtual = "";
		removeKey("loginVirtual");
	}

	/**
	 * Clear the loginVirtualPassword and its persistent storage
	 */
	public synchronized void clearLoginVirtualPassword() {
		loginVirtualPassword = "";
		removeKey("loginVirtualPassword");
	}

	/**
	 * Clear the notifyUser and its persistent storage
	 */
	public synchronized void clearNotifyUser() {
		notifyUser = "";
		removeKey("notifyUser");
	}

	/**
	 * Sets the in-memory password to an empty string rather than null and removes only the
	 * "password" entry; the virtual and registered password entries are left as they are.
	 */
	public synchronized void clearPassword() {
		otp = "";
		removeKey(KEY_PASSWORD);
	}

	/**
	 * Clear the pinfails and its persistent storage
	 */
	public synchronized void clearPinFails() {
		pinFails = 0;
		removeKey("pinFails");
	}

	public synchronized void setAppLoggerEnabled(boolean enabled) {
		appLoggerEnabled = enabled;
		putBoolean("APP_LOGGER_ENABLED", appLoggerEnabled);
	}

	/**
	 * Writes when the key is still missing, even if the value matches the default false, so the
	 * key exists afterwards; with the key present it writes only on a change. Example: no key,
	 * field false, set false → stores false. Key present, field false, set false → returns without
	 * writing.
	 */
	public synchronized void setAppUpgradeSession(boolean appUpgradeSession) {
		if (!hasKey(KEY_APP_UPGRADE_SESSION)) {
			this.appUpgradeSession = appUpgradeSession;
		} else if (this.appUpgradeSession != appUpgradeSession) {
			this.appUpgradeSession = appUpgradeSession;
		} else {
			return;
		}
		putBoolean(KEY_APP_UPGRADE_SESSION, appUpgradeSession);
	}

	/**
	 * @param consumerLanguage the consumerLanguage to set
	 */
	public synchronized void setConsumerLanguage(String consumerLanguage) {
		// Same rule as most setters below: a null argument is ignored, and an equal value skips
		// the preference write.
		String tmp = getConsumerLanguage();
		if (consumerLanguage != null) {
			if (!consumerLanguage.equals(tmp)){
				this.consumerLanguage = consumerLanguage;
				putString("consumer_language", consumerLanguage);
			}
		}
	}

	public synchronized void setShowDataSavingAlert(boolean showDataSavingAlert) {
		if(isShowDataSavingAlert() != showDataSavingAlert){
			this.showDataSavingAlert = showDataSavingAlert;
			putBoolean("show_data_saving_alert", showDataSavingAlert);
		}

	}

	/**
	 * @param login the login to set
	 */
	public synchronized void setLogin(String login) {
		// Unlike the other string setters, an empty login is also ignored; clearLogin is the
		// member that blanks it.
		if (login != null && !login.isEmpty()) {
			if (!this.login.equals(login)){
				this.login = login;
				putString("login", login);
			}
		}
	}

	/**
	 * @param loginRegistered the loginRegistered to set
	 */
	public synchronized void setLoginRegistered(String loginRegistered) {
		final String tmp = getLoginRegistered();
		if (loginRegistered != null && !loginRegistered.equals(tmp))
		{
			this.loginRegistered = loginRegistered;
			putString("loginRegistered", loginRegistered);
		}
	}

	/**
	 * Returns 0 on a match and resets the fail count; otherwise returns the fail count, as
	 * described next.
	 */
	public synchronized int checkPin(String pin) {
		// Starts at 3, so a null PIN returns 3 without touching the stored count.
		int fails = 3;
		String message;
		if (pin != null) {
			// setPinAndKey stored the app id encrypted with the PIN as key; decrypting that with
			// the entered PIN and getting the app id back counts as a match.
			if (encryptIfNotNull(encryptedPin, pin).equals(
					WalletSdk.getInstance().getAppId())) {
				setPinFails(0);
				return 0;
			}
			// Example: with pinFails at 1, a wrong PIN stores 2 and checkPin returns 2.
			fails = incrementPinFails();
			message = "pin fails: " + fails;
		} else
			message = "pin is null";
		Log.e("UserData", message);
		return fails;
	}

	/**
	 * @param loginRegisteredPassword the loginRegisteredPassword to set
	 */
	public synchronized void setLoginRegisteredPassword(
			String loginRegisteredPassword) {
		final String r = getLoginRegisteredPassword();
		if (loginRegisteredPassword != null
				&& !loginRegisteredPassword.equals(r)) {
			this.loginRegisteredPassword = loginRegisteredPassword;
			putString("loginRegisteredPassword", loginRegisteredPassword);
		}
	}

	/**
	 * @return the hasChosenLanguage
	 */
	public synchronized boolean hasConsumerLanguage() {
		return hasKey("consumer_language");
	}

	/**
	 * @param loginVirtual the loginVirtual to set
	 */
	public synchronized void setLoginVirtual(String loginVirtual) {
		final String r = getLoginVirtual();
		if (loginVirtual != null
				&& !loginVirtual.equals(r)) {
			this.loginVirtual = loginVirtual;
			putString("loginVirtual", loginVirtual);
		}
	}

	/**
	 * @param loginVirtualPassword the loginVirtualPassword to set
	 */
	public synchronized void setLoginVirtualPassword(String loginVirtualPassword) {
		final String r = getLoginVirtualPassword();
		if (loginVirtualPassword != null
				&& !loginVirtualPassword.equals(r)) {
			this.loginVirtualPassword = loginVirtualPassword;
			putString("loginVirtualPassword", loginVirtualPassword);
		}
	}

	/**
	 * Runs cipher.encrypt on password with the app id as key; savePassword and
	 * setLoginVirtualRealPassword store its result, and the constructor undoes it with
	 * cipher.decrypt and the same key.
	 */
	public String decrypt(String password) {
		final String key = WalletSdk.getInstance().getAppId();
		return cipher.encrypt(password, key);
	}

	/**
	 * The virtual user real password.
	 *
	 * @param password the loginVirtualRealPassword to set
	 */
	public synchronized void setLoginVirtualRealPassword(String password) {
		// The comparison and the field use the plain password, while the preference gets the
		// encrypted form that the constructor decrypts.
		final String r = getLoginVirtualRealPassword();
		if (password != null
				&& !password.equals(r)) {
			this.loginVirtualRealPassword = password;
			putString("loginVirtualRealPassword", decrypt(password));
		}
	}

	/**
	 * Encrypts with whatever key the caller gives; setPinAndKey passes the app id as the text and
	 * the PIN as the key.
	 */
	public String encrypt(String str, String key) {
		return cipher.encrypt(str, key);
	}

	/**
	 * No field backs this flag; isLostPasswordUsed reads it straight from preferences.
	 */
	public synchronized void setLostPasswordUsed(boolean isLostPassword) {
		putBoolean("lostPasswordUsed", isLostPassword);
	}

	public boolean isAppLoggerEnabled() {
		return appLoggerEnabled;
	}

	/**
	 * Resets the fail count, keeps the PIN in memory, then wraps the app id with the PIN so that
	 * checkPin can later recognise the same PIN. An empty result is not persisted by
	 * saveEncryptedPin.
	 */
	public void setPinAndKey(String pin) {
		setPinFails(0);
		setPin(pin);
		encryptedPin = encrypt(WalletSdk.getInstance().getAppId(), pin);
		saveEncryptedPin();
	}

	public synchronized boolean isAppUpgradeSession() {
		return appUpgradeSession;
	}

	/**
	 * @param notifyUser the notifyUser to set
	 */
	public synchronized void setNotifyUser(String notifyUser) {
		String tmp = getNotifyUser();
		if (notifyUser != null && !notifyUser.equals(tmp)){
			this.notifyUser = notifyUser;
			putString("notifyUser", notifyUser);
		}
	}

	public synchronized String getConsumerLanguage() {
		return consumerLanguage;
	}

	public synchronized boolean isShowDataSavingAlert() {
		return showDataSavingAlert;
	}

	/**
	 * No field backs this flag; isOtpErrorState and isAutoLogin read the key on each call.
	 */
	public void setOtpErrorState(boolean state) {
		putBoolean("OTP_ERROR_STATE", state);
	}

	/**
	 * Returns the stored encrypted text, not the plain otp.
	 */
	public synchronized String getPassword(){
		return getString(KEY_PASSWORD, "");
	}

	/**
	 * Falls back to preferences when the field is null or empty, and caches what it reads.
	 */
	public synchronized String getLogin() {
		if (login == null || login.isEmpty())
			login = getString("login", "");
		return login;
	}

	/**
	 * @param pinCreated the pinCreated to set
	 */
	public synchronized void setPinCreated(boolean pinCreated) {
		if(getPinCreated() != pinCreated){
			this.pinCreated = pinCreated;
			putBoolean("pinCreated", pinCreated);
		}
	}

	public synchronized String getLoginRegistered() {
		return loginRegistered;
	}

	/**
	 * @param pinFails the pinFails to set
	 */
	public synchronized void setPinFails(int pinFails) {
		// An equal value skips the write, so setPinFails(0) on a count already at 0 does not
		// create a "pinFails" key.
		if(getPinFails()!= pinFails){
			this.pinFails = pinFails;
			putInt("pinFails", pinFails);
		}
	}

	public String getLoginRegisteredPassword() {
		return loginRegisteredPassword;
	}

	public synchronized void setPreviousLogin(String previousLogin) {
		final String tmp = getPreviousLogin();
		if (previousLogin != null && !previousLogin.equals(tmp)) {
			new StringBuilder()
					.append("setPreviousLogin: ")
					.append(previousLogin);
			this.previousLogin = previousLogin;
			putString("previousLogin", previousLogin);
		}
	}

	public synchronized String getLoginVirtual() {
		return loginVirtual;
	}

	/**
	 * @param region the region to set
	 */
	public synchronized void setRegion(String region) {
		String tmp = getRegion();
		if (region != null && !region.equals(tmp)){
			this.region = region;
			putString("region", region);
		}
	}

	public synchronized String getLoginVirtualPassword() {
		return loginVirtualPassword;
	}

	/** @param regionFilename the regionFilename to set */
	public synchronized void setRegionFilename(String regionFilename) {
		String tmp = getRegionFilename();
		if (regionFilename != null && !regionFilename.equals(tmp)){
			this.regionFilename = regionFilename;
			putString("region_filename", regionFilename);
		}
	}

	public synchronized String getLoginVirtualRealPassword() {
		return loginVirtualRealPassword;
	}

	/** @param shareCode the shareCode to set */
	public synchronized void setShareCode(String shareCode) {
		// No null or equality check here: each call writes, and the field takes the value as
		// given.
		this.shareCode = shareCode;
		putString("SHARECODE", shareCode);
	}

	public synchronized boolean isLostPasswordUsed() {
		return getBoolean("lostPasswordUsed", false);
	}

	/**
	 * Any int is stored as given; setSyncEnabled and setTimeoutSeconds also write this entry.
	 */
	public synchronized void setUseFingerprintSensor(int value) {
		if (getUseFingerprintSensor() != value) {
			this.useFingerprintSensor = value;
			putInt("use_fingerprint_sensor", value);
		}
	}

	public synchronized String getNotifyUser() {
		return notifyUser;
	}

	public synchronized void setVirtualUserReg(boolean virtualUserReg) {
		if (isVirtualUserReg() != virtualUserReg) {
			this.virtualUserReg = virtualUserReg;
			putBoolean(KEY_VIRTUAL_USER_REG, virtualUserReg);
		}
	}

	public synchronized String getOtp() {
		return otp;
	}

	public synchronized void setVirtualEmailAdded(boolean virtualEmailAdded) {
		if(isVirtualEmailAdded() != virtualEmailAdded){
			this.virtualEmailAdded = virtualEmailAdded;
			putBoolean(KEY_VIRTUAL_EMAIL_ADDED, virtualEmailAdded);
		}
	}

	public boolean isOtpErrorState() {
		return getBoolean("OTP_ERROR_STATE", false);
	}

	/**
	 * A null or empty PIN is ignored. Otherwise the PIN becomes the current password, the fail
	 * count goes to 0, and savePassword encrypts and persists it.
	 */
	public void onPinEntered(String pin) {
		if (pin != null && !pin.isEmpty()) {
			setOtp(pin);
			setPinFails(0);
			savePassword();
		}
	}

	public synchronized boolean getPinCreated(){
		return pinCreated;
	}

	public synchronized boolean hasFingerprintSensor(){
		return hasKey("use_fingerprint_sensor");
	}

	public synchronized int getPinFails() {
		return pinFails;
	}

	public synchronized String getPreviousLogin() {
		return previousLogin;
	}

	public synchronized String getRegion() {
		return region;
	}

	public synchronized String getRegionFilename() {
		return regionFilename;
	}

	public String getShareCode() {
		return shareCode;
	}

	// Members UserPreferences calls, kept over the keys above. Key "sessionId" holds the pending
	// verifications of the consumer; "rememberMe" (signed in: set once the new PIN is stored or a
	// PIN is entered correctly, cleared when a consumer registers) and "pushEnabled" (the
	// session's active state, set after a correct PIN and cleared by logout) are flags without an
	// older key.

	public synchronized String getUserLogin() {
		return getLogin();
	}

	public synchronized void setUserLogin(String value) {
		setLogin(value);
	}

	public synchronized String loadLogin() {
		return getLogin();
	}

	/**
	 * Never returns null: a null otp comes back as an empty string.
	 */
	public synchronized String getVirtualPassword() {
		return otp == null ? "" : otp;
	}

	/**
	 * The current login password (the rolling token); kept encrypted under "password".
	 */
	public synchronized void setVirtualPassword(String value) {
		// An empty or null value clears the password and removes the "password" entry; any other
		// value is encrypted and stored by savePassword.
		setOtp(value);
		if (value == null || value.isEmpty()) {
			clearPassword();
		} else {
			savePassword();
		}
	}

	public synchronized void clearVirtualPassword() {
		clearPassword();
	}

	public synchronized String getSavedLoginPassword() {
		return getPassword();
	}

	public synchronized String getVirtualEmail() {
		return getLoginVirtual();
	}

	public synchronized void setVirtualEmail(String value) {
		setLoginVirtual(value);
	}

	public synchronized String getStoredVirtualPassword() {
		return getLoginVirtualRealPassword();
	}

	public synchronized void setStoredVirtualPassword(String value) {
		setLoginVirtualRealPassword(value);
	}

	public synchronized void setStoredVirtualEmail(String value) {
		setLoginVirtual(value);
	}

	/**
	 * Reads the loginVirtualPassword entry, the same one storeOtp fills for a virtual login.
	 */
	public synchronized String getDeviceToken() {
		return getLoginVirtualPassword();
	}

	public synchronized void setDeviceToken(String value) {
		setLoginVirtualPassword(value);
	}

	/**
	 * Reads the "region" entry, which setRefreshToken and setAccessKey both write.
	 */
	public synchronized String getRefreshToken() {
		return getRegion();
	}

	public synchronized void setRefreshToken(String value) {
		setRegion(value);
	}

	/**
	 * Clears the loginVirtualPassword entry, the one getDeviceToken reads, not "region".
	 */
	public synchronized void clearRefreshToken() {
		clearLoginVirtualPassword();
	}

	public synchronized void setAccessKey(String value) {
		setRegion(value);
	}

	/**
	 * Removes only "sessionId", like clearStoredData and clearCredentials.
	 */
	public synchronized void clearAccessKey() {
		removeKey("sessionId");
	}

	public synchronized String getSessionId() {
		return getString("sessionId", "");
	}

	/**
	 * Writes without comparing to the current value; hasPendingSync turns true once this holds a
	 * non-empty string.
	 */
	public synchronized void setSessionId(String value) {
		putString("sessionId", value);
	}

	public synchronized String getSessionToken() {
		return getPreviousLogin();
	}

	public synchronized void setSessionToken(String value) {
		setPreviousLogin(value);
	}

	/**
	 * Reads and writes the "region_filename" entry.
	 */
	public synchronized String getDeviceKey() {
		return getRegionFilename();
	}

	public synchronized void setDeviceKey(String value) {
		setRegionFilename(value);
	}

	/**
	 * Returns the notifyUser value; setNotifyUser and clearNotifyUser change it.
	 */
	public synchronized String getClientId() {
		return getNotifyUser();
	}

	/**
	 * Reads the "OTP_ERROR_STATE" flag written by setOtpErrorState and setAutoLogin.
	 */
	public boolean isAutoLogin() {
		return isOtpErrorState();
	}

	public void setAutoLogin(boolean value) {
		setOtpErrorState(value);
	}

	public synchronized boolean isPushEnabled() {
		return getBoolean("pushEnabled", false);
	}

	public synchronized void setPushEnabled(boolean value) {
		putBoolean("pushEnabled", value);
	}

	/**
	 * Shares the "pinFails" count with checkPin, so a wrong PIN raises this value by one.
	 */
	public synchronized int getRetryCount() {
		return getPinFails();
	}

	public synchronized void setRetryCount(int value) {
		setPinFails(value);
	}

	/**
	 * Writes the "use_fingerprint_sensor" entry, which getLoginAttempts and
	 * getUseFingerprintSensor read back.
	 */
	public synchronized void setTimeoutSeconds(int value) {
		setUseFingerprintSensor(value);
	}

	public synchronized int getLoginAttempts() {
		return getUseFingerprintSensor();
	}

	/**
	 * Inverts the flag into that same int entry: true stores 0 and false stores 1.
	 */
	public synchronized void setSyncEnabled(boolean value) {
		setUseFingerprintSensor(value ? 0 : 1);
	}

	/**
	 * setRememberLogin and setSyncOnStart write the same "rememberMe" flag that isSynced and
	 * isLoggedIn read.
	 */
	public synchronized void setRememberLogin(boolean value) {
		putBoolean("rememberMe", value);
	}

	public synchronized void setSyncOnStart(boolean value) {
		putBoolean("rememberMe", value);
	}

	public synchronized boolean isSynced() {
		return getBoolean("rememberMe", false);
	}

	/**
	 * Reads the "pushEnabled" flag.
	 */
	public synchronized boolean isVerified() {
		return isPushEnabled();
	}

	public synchronized boolean isOnboarded() {
		return hasLogin();
	}

	/**
	 * True once a non-empty registered login is held in memory; clearing it needs a setter call
	 * with an empty string, since null is ignored.
	 */
	public synchronized boolean isAccountLocked() {
		return loginRegistered != null && !loginRegistered.isEmpty();
	}

	public synchronized void setRegisteredLogin(String value) {
		setLoginRegistered(value);
	}

	public synchronized void setRegisteredPassword(String value) {
		setLoginRegisteredPassword(value);
	}

	/**
	 * Checks an entered PIN; 0 when it matches, else the count of failed tries.
	 */
	public synchronized int getTypeCode(String pin) {
		// A null PIN returns 3 without being counted as a failed try.
		return checkPin(pin);
	}

	public synchronized void clearStoredData() {
		removeKey("sessionId");
	}

	public synchronized void clearCredentials() {
		removeKey("sessionId");
	}

	/**
	 * Forgets the wrapped PIN and resets the fail count; the in-memory pin field and the
	 * "pinCreated" flag stay unchanged.
	 */
	public synchronized void clearDeviceData() {
		encryptedPin = "";
		removeKey(deviceIdKey);
		clearPinFails();
	}

	/**
	 * True while "sessionId" holds a non-empty string; clearAccessKey, clearStoredData and
	 * clearCredentials remove it.
	 */
	public synchronized boolean hasPendingSync() {
		return !getSessionId().isEmpty();
	}

	/**
	 * Stores the flag under "APP_LOGGER_ENABLED", which the constructor loads and
	 * isAppLoggerEnabled returns.
	 */
	public void setDebugMode(boolean value) {
		setAppLoggerEnabled(value);
	}

	public synchronized boolean isVirtualAccount() {
		return isVirtualUserReg();
	}

	public synchronized boolean isEmailConfirmed() {
		return isVirtualEmailAdded();
	}

	/**
	 * Reads the "rememberMe" flag through isSynced.
	 */
	public synchronized boolean isLoggedIn() {
		return isSynced();
	}
}
