/*
 * Authenticates the user with a fingerprint or biometric check and reports each outcome to a
 * BiometricCallback. On API 28 and up, authenticate shows the platform BiometricPrompt with no
 * crypto object. On API 23 to 27 it readies an AES/CBC cipher whose AndroidKeyStore key needs user
 * authentication, shows a FingerprintDialog, runs FingerprintManagerCompat.authenticate, and on
 * success proves the unlocked cipher by encrypting a fixed string. The listening flag, both
 * cancellation signals and lastErrorCode are shared by authenticate, the async callbacks,
 * cancelAuthentication and isLockedOut. Below API 23 each public method returns early.
 */
package app.util;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import app.dialogs.FingerprintDialog;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

/**
 * Fingerprint and biometric authentication. Callback codes are 1 success, 0 help text, -1 a
 * rejected attempt, -2 an error and -3 cancelled. init must run before authenticate.
 */
public class BiometricHandler {

    /**
     * Set by init only after the lock-screen and enrollment checks pass, so it is null before
     * that; initCipher then fails inside its try and returns false.
     */
    Cipher cipher;
    private KeyStore keyStore;
    private KeyGenerator keyGenerator;
    /**
     * Created in init and used by authenticateWithDialog, so init must have run before the API 23
     * to 27 path starts.
     */
    private FingerprintManagerCompat compat;
    /**
     * Cancels the running fingerprint check of the dialog path; its cancel listener reports -3 and
     * dismisses the dialog. Replaced on each authenticateWithDialog call and nulled by
     * cancelAuthentication.
     */
    private androidx.core.os.CancellationSignal cancelSignal;
    /**
     * Cancels the running BiometricPrompt; each prompt gets a new one.
     */
    private CancellationSignal biometricCancel;
    /**
     * Alias of the AES key in AndroidKeyStore, written by createKey and read by initCipher.
     */
    final String keyName = "KEYNAME";
    /**
     * Last error id from the dialog path's onAuthenticationError, read by isLockedOut; set back to
     * 0 when an attempt starts and on success.
     */
    private int lastErrorCode = 0;

    /**
     * Written by both init and isHardwareAvailable, so each call replaces the result of the other.
     */
    private boolean fingerprintAvailable = false;

    /**
     * True while a dialog-path check runs; cancelAuthentication clears it so later error, help and
     * success callbacks report nothing.
     */
    private boolean listening = false;

    public BiometricHandler() {
    }

    public interface BiometricCallback {
        void onResult(int result, String message);
    }

    /**
     * Generates the AES key under keyName for encryption and decryption with CBC and PKCS7
     * padding. Returns false below API 23 or when any step throws, in which case init leaves
     * fingerprintAvailable as it was.
     */
    private boolean createKey() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }

        try {
            // AndroidKeyStore must be loaded before use; null means no input stream and no
            // password.
            keyStore.load(null);
            // Set the alias of the entry in Android KeyStore where the key will appear
            // and the constrains (purposes) in the constructor of the Builder
            KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(keyName,
                    KeyProperties.PURPOSE_ENCRYPT |
                            KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    // Require the user to authenticate with a fingerprint to authorize every use
                    // of the key
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // With false the key stays usable after the user enrolls new fingerprints instead
                // of being invalidated.
                builder.setInvalidatedByBiometricEnrollment(false);
            }

            keyGenerator.init(builder.build());
            keyGenerator.generateKey();
            return true;

        } catch (Exception e) {
            Log.e("BiometricHandler", "Error generating secret key", e);
            return false;
        }
    }

    /**
     * Runs only on API 28 and up, and all prompt callbacks run on the activity's main executor. No
     * crypto object is passed, so success here means only that the platform accepted the
     * biometric.
     */
    @TargetApi(Build.VERSION_CODES.P)
    private void showBiometricPrompt(BiometricCallback callback, FragmentActivity activity, String title, String description, String negative) {
        final BiometricPrompt.Builder builder = new BiometricPrompt.Builder(activity);
        builder.setTitle(title);
        builder.setDescription(description);
        // The negative button reports -3, the same code as a cancel.
        builder.setNegativeButton(negative, activity.getMainExecutor(), (dialog, which) -> onNegativeButtonClick(callback, dialog, which));

        biometricCancel = new CancellationSignal();
        // Captured so the error callback checks this prompt's own signal even after
        // cancelAuthentication nulls the field or a later prompt replaces it.
        final CancellationSignal signal = biometricCancel;
        // Cancelling biometricCancel, as cancelAuthentication does, reports -3 through the
        // canceled error below, since the prompt replaces this listener.
        biometricCancel.setOnCancelListener(() -> onCancelled(callback));

        BiometricPrompt biometricPrompt = builder.build();

        biometricPrompt.authenticate(biometricCancel, activity.getMainExecutor(), new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errMessage) {
                super.onAuthenticationError(errorCode, errMessage);

                try {
                    String message = "";
                    if (errMessage != null) {
                        message = errMessage.toString();
                    }

                    // A user cancel, or a cancel of this prompt's signal, maps to -3, like the
                    // negative button. Every other error, lockout included, is -2. lastErrorCode
                    // is not set on this path, so isLockedOut stays false.
                    if (errorCode == BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED
                            || (errorCode == BiometricPrompt.BIOMETRIC_ERROR_CANCELED && signal.isCanceled())) {
                        callback.onResult(-3, message);   // operation canceled
                    } else {
                        callback.onResult(-2, message);
                    }
                } catch (Exception e) {
                    Log.e("BiometricHandler", "exception with onAuthenticationError", e);
                }
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
                // A biometric that was read but not matched gives -1 with a fixed message key
                // rather than platform text.
                callback.onResult(-1, "biometric_check_failed");
            }

            @Override
            public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                super.onAuthenticationHelp(helpCode, helpString);

                try {
                    String message = "";
                    if (helpString != null) {
                        message = helpString.toString();
                    }
                    // Help text goes out with code 0; a null text becomes an empty string.
                    callback.onResult(0, message);
                } catch(Exception e) {
                    Log.e("BiometricHandler", "Exception onAuthenticationHelp ", e);
                }
            }

            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);

                // Success gives 1; unlike the dialog path, no cipher is checked here.
                callback.onResult(1, "biometric_check_success");
            }
        });
    }

    /**
     * Loads the entry under keyName and puts the cipher in encrypt mode with it. Because the key
     * needs user authentication, the cipher is then handed to the fingerprint check as a
     * CryptoObject, and doFinal runs only after success. Returns false below API 23 or on any
     * exception, including a null cipher or key store when init has not completed.
     */
    private boolean initCipher(Cipher cipher, String keyName) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }

        try {
            keyStore.load(null);

            SecretKey key = (SecretKey) keyStore.getKey(keyName, null);
            cipher.init(Cipher.ENCRYPT_MODE, key);

            return true;

        } catch (Exception e) {
            Log.e("BiometricHandler", "Exception in initCipher!", e);
            return false;
        }
    }

    /**
     * Reports -3 when the prompt's negative button is pressed.
     */
    private static void onNegativeButtonClick(BiometricCallback callback, DialogInterface dialogInterface, int i) {
        callback.onResult(-3, "");   // operation canceled
    }

    private static void onCancelled(BiometricCallback callback) {
        callback.onResult(-3, "");   // operation canceled
    }

    /**
     * Cancel listener of the dialog path's signal: reports -3 and closes the dialog, so a cancel
     * ends both the check and its UI.
     */
    private static void onDialogCancelled(BiometricCallback callback, FingerprintDialog fingerprintDialog) {
        callback.onResult(-3, "");   // operation canceled
        fingerprintDialog.dismiss();
    }

    /**
     * Runs the API 23 to 27 fingerprint check with the cipher wrapped in cryptoObject. It is
     * synchronized like cancelAuthentication, so the two cannot interleave while cancelSignal and
     * listening change. Below API 23, or when isHardwareAvailable says no, it returns without any
     * callback.
     */
    private synchronized void authenticateWithDialog(FragmentActivity activity, FingerprintManagerCompat.CryptoObject cryptoObject, BiometricCallback callback, String title, String description, String negative) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        if (!isHardwareAvailable(activity)) {
            return;
        }

        // The dialog is handed cancelAuthentication as its cancel action; calling it cancels
        // cancelSignal and so reports -3 through onDialogCancelled.
        FingerprintDialog fingerprintDialog = new FingerprintDialog(title, description, negative, this::cancelAuthentication);
        fingerprintDialog.show(activity.getSupportFragmentManager(), fingerprintDialog.getTag());

        cancelSignal = new androidx.core.os.CancellationSignal();
        cancelSignal.setOnCancelListener(() -> onDialogCancelled(callback, fingerprintDialog));

        // Set before authenticate starts so this attempt's callbacks are reported; the reset error
        // code keeps isLockedOut false until a new error arrives.
        listening = true;
        lastErrorCode = 0;

        compat.authenticate(cryptoObject, 0 /* flags */, cancelSignal, new FingerprintManagerCompat.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationError(int errMsgId, CharSequence errString) {
                        try {
                            new StringBuilder()
                                    .append("onAuthenticationError : ")
                                    .append(errMsgId)
                                    .append(" ")
                                    .append(errString);

                            // Stored before the listening check, so isLockedOut sees the error
                            // even after a cancel.
                            lastErrorCode = errMsgId;
                            super.onAuthenticationHelp(errMsgId, errString);
                            CharSequence error = errString != null ? errString : "";

                            // Once cancelAuthentication has cleared listening, any later error is
                            // dropped, leaving the -3 from onDialogCancelled as the only result of
                            // a cancel.
                            if (listening) {
                                callback.onResult(-2, error.toString());
                            }
                        } catch(Exception e) {
                            Log.e("BiometricHandler", "Exception in onAuthenticationError", e);
                        }
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        // A failed match always reports -1 and flags the dialog, whether or not
                        // listening is set.
                        fingerprintDialog.showError(activity);
                        callback.onResult(-1, "biometric_check_failed");
                    }

                    @Override
                    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
                        new StringBuilder()
                                .append("onAuthenticationHelp : ")
                                .append(helpString);

                        try {
                            // Help goes out as code 0, and the dialog also shows its error state.
                            if (listening) {
                                callback.onResult(0, helpString.toString());
                                fingerprintDialog.showError(activity);
                            }
                        } catch (Exception e) {
                            Log.e("BiometricHandler", "Exception in onAuthenticationHelp", e);
                        }
                    }

                    @Override
                    public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {

                        new StringBuilder()
                                .append("onAuthenticationSucceeded ")
                                .append(result);

                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                            return;
                        }

                        try {
                            // Success clears the stored error, so isLockedOut turns false.
                            lastErrorCode = 0;

                            if (listening) {
                                if (cryptoObject != null) {
                                    // The success code comes from verifyCipher, not from this
                                    // callback: 1 only if the now authorized cipher encrypts,
                                    // otherwise -2. With a null cryptoObject nothing is reported.
                                    verifyCipher(activity, cryptoObject.getCipher(), callback);
                                }
                            }

                            // The dialog is dismissed after every success, even when no result was
                            // reported.
                            fingerprintDialog.dismiss();

                        } catch (Exception e) {
                            Log.e("BiometricHandler", "Exception in onAuthenticationSucceeded", e);
                        }
                    }
                },
                null /* handler */);
    }

    /**
     * Encrypts the five bytes of a fixed string with the authorized cipher; PKCS7 pads them to one
     * 16-byte AES block, and the output is discarded. Padding or block-size failures give -2 with
     * their message. Any other exception reaches the catch in onAuthenticationSucceeded and is
     * only logged, with no callback.
     */
    private void verifyCipher(Activity activity, Cipher cipher, BiometricCallback callback) {
        try {
            cipher.doFinal("puppu".getBytes());

            callback.onResult(1, "biometric_check_success");

        } catch (BadPaddingException | IllegalBlockSizeException e) {
            callback.onResult(-2, e.getLocalizedMessage());
        }
    }

    /**
     * Builds the key store, the AES key generator and the AES/CBC/PKCS7 cipher, then checks for a
     * secure lock screen and enrolled fingerprints before creating the key. A missing provider
     * throws RuntimeException, while a failed check returns false. Once the key exists it returns
     * whether fingerprint hardware is detected; if key creation fails it returns
     * fingerprintAvailable as earlier calls left it.
     */
    public boolean init(FragmentActivity activity) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }

        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
        } catch (KeyStoreException e) {
            throw new RuntimeException("Failed to get an instance of KeyStore", e);
        }

        try {
            keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            throw new RuntimeException("Failed to get an instance of KeyGenerator", e);
        }

        Cipher cipherInstance;
        try {
            cipherInstance = Cipher.getInstance("AES/CBC/PKCS7Padding");
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw new RuntimeException("Failed to get an instance of Cipher", e);
        }

        KeyguardManager keyguardManager = activity.getSystemService(KeyguardManager.class);
        compat = FingerprintManagerCompat.from(activity);

        // A null KeyguardManager skips this check; only a lock screen known to be insecure stops
        // setup.
        if (keyguardManager != null && !keyguardManager.isKeyguardSecure()) {
            return false;
        }

        try {
            if (compat != null && !compat.hasEnrolledFingerprints()) {
                return false;
            }
        } catch (Exception e) {
            // a failing check does not stop the setup
        }

        // Assigned only after both checks pass, so an early false return leaves any earlier cipher
        // in place.
        cipher = cipherInstance;

        if (createKey()) {

            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
                fingerprintAvailable = false;
            }

            fingerprintAvailable = compat.isHardwareDetected();
        }
        return fingerprintAvailable;
    }

    /**
     * True when the dialog path's last error is a temporary or permanent lockout. The error is
     * compared with the BiometricPrompt constants on API 28 and up and with the FingerprintManager
     * constants below that.
     */
    public boolean isLockedOut() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return lastErrorCode == BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT_PERMANENT ||
                    lastErrorCode == BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT;

        } else {
            return lastErrorCode == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT_PERMANENT ||
                    lastErrorCode == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT;
        }
    }

    /**
     * Checks in turn that hardware is detected, that fingerprints are enrolled and that the
     * permission is granted (USE_BIOMETRIC on API 28 and up, USE_FINGERPRINT below), stopping at
     * the first false. It builds its own FingerprintManagerCompat from the given context, so it
     * works before init, and it writes the result into fingerprintAvailable.
     */
    public boolean isHardwareAvailable(Context activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }

        FingerprintManagerCompat fingerprintCompat = FingerprintManagerCompat.from(activity);
        fingerprintAvailable = fingerprintCompat.isHardwareDetected();

        if (fingerprintAvailable) {
            fingerprintAvailable = fingerprintCompat.hasEnrolledFingerprints();
        }

        if (fingerprintAvailable) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                fingerprintAvailable =
                        (ContextCompat.checkSelfPermission(activity, Manifest.permission.USE_BIOMETRIC) == PackageManager.PERMISSION_GRANTED);
            } else {
                fingerprintAvailable =
                        (ContextCompat.checkSelfPermission(activity, Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED);
            }
        }
        return fingerprintAvailable;
    }

    /**
     * Picks the path by API level: 28 and up shows the BiometricPrompt, and 23 to 27 needs init to
     * have prepared the cipher and key. If initCipher fails, only a log entry is written and the
     * callback never runs; below API 23 nothing happens.
     */
    public void authenticate(FragmentActivity activity, String title, String description, String negative, BiometricCallback callback) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            showBiometricPrompt(callback, activity, title, description, negative);

        } else {
            if (initCipher(cipher, keyName)) {
                authenticateWithDialog(
                        activity,
                        new FingerprintManagerCompat.CryptoObject(cipher),
                        callback,
                        title,
                        description,
                        negative);
            } else {
                Log.e("BiometricHandler", "Failed to init Cipher");
            }
        }
    }

    /**
     * Clears listening first, even below API 23, so the dialog path stops reporting at once.
     * Cancelling cancelSignal runs onDialogCancelled, and cancelling biometricCancel leads to -3
     * through the prompt's error path. Each signal is cancelled at most once, so a second call
     * does nothing.
     */
    public synchronized void cancelAuthentication() {
        listening = false;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        if (cancelSignal != null) {
            cancelSignal.cancel();
            cancelSignal = null;
        }

        if (biometricCancel != null && !biometricCancel.isCanceled()) {
            biometricCancel.cancel();
            biometricCancel = null;
        }
    }
}
