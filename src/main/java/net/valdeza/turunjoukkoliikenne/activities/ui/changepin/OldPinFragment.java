/*
 * Collects the current PIN for the change flow, either typed into a four-digit field shown as dots
 * or through a biometric prompt. Typing four digits calls handlePinFinished, which takes an
 * integer from WalletSdk.getIntSetting for that PIN, where 0 means correct. A correct PIN or a
 * biometric success resets the consumer session and sets the shared view model's pin success to
 * true, which ChangePinActivity turns into the new-PIN step. Once the session reports max
 * attempts, pin success becomes false and the activity offers logout. Start re-initialises the
 * biometric state, resume refreshes the fingerprint button and clears input, and stop and destroy
 * cancel authentication.
 */
package net.valdeza.turunjoukkoliikenne.activities.ui.changepin;

import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import app.account.WalletSdk;
import app.util.BiometricHandler;
import app.util.KeyboardUtils;

import net.valdeza.turunjoukkoliikenne.R;

public class OldPinFragment extends Fragment {
    /**
     * Views for the four digits in order; updatePinDots walks exactly four.
     */
    private static final int[] pinDotIds = {R.id.pinDot1, R.id.pinDot2, R.id.pinDot3, R.id.pinDot4};
    private View[] dotViews;
    private EditText pinEditText;
    private TextView messageView;
    private TextView warningView;
    private ChangePinViewModel viewModel;
    private Button fingerprintButton = null;
    private final BiometricHandler biometricManager = new BiometricHandler();
    /**
     * Set true in onCreateView; cleared when biometrics fail to init, consumer status isn't 1, the
     * user cancels, or a lockout resets to PIN entry.
     */
    private boolean biometricEnabled = false;
    private LinearLayout fingerprintConfirmArea = null;
    private TableLayout mainPinTableArea = null;
    private LinearLayout pinDotsLayout = null;
    private Button cancelFingerprintButton = null;

    /**
     * Callback from BiometricHandler, ignored once the fragment is no longer active. Status 1
     * passes the returned pin to handlePinFinished as a finger check, -3 cancels and returns to
     * the PIN pad, and -1 is ignored. Any other status shows the pin string as a toast, after
     * first resetting to PIN entry if the handler reports a lockout.
     */
    private void onBiometricResult(int status, String pin) {
        if (!isFragmentActive()) {
            return;
        } else {
            switch (status) {
                case 1: {
                    biometricManager.cancelAuthentication();
                    handlePinFinished(pin, "finger");
                    break;
                }

                case -3: {
                    biometricManager.cancelAuthentication();
                    fingerprintConfirmArea.setVisibility(View.GONE);
                    mainPinTableArea.setVisibility(View.VISIBLE);
                    pinDotsLayout.setVisibility(View.VISIBLE);
                    clearPinInput();
                    break;
                }

                case -1: {
                    break;
                }

                default: {
                    if (biometricManager.isLockedOut()) {
                        warningView.setText("");
                        fingerprintButton.setVisibility(View.GONE);
                        resetToPinEntry();
                    }

                    Toast.makeText(getActivity(), pin, Toast.LENGTH_LONG).show();
                    break;
                }
            }
        }
    }

    /**
     * The view argument is not used; the prompt gets confirm and cancel texts, an empty middle
     * text and the caller's callback.
     */
    private void showFingerprintConfirm(BiometricHandler.BiometricCallback callback, View bt) {
        String confirmText = getString(R.string.confirm);
        String cancelText = getString(R.string.dlg_common_button_cancel);
        biometricManager.authenticate(getActivity(), confirmText, "", cancelText, callback);
    }

    public static OldPinFragment newInstance() {
        OldPinFragment fragment = new OldPinFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Can only clear biometricEnabled. Outside auto pay the verification method is set to 1 and
     * status treated as 1, so biometrics stay as they were. The PIN pad is always made visible;
     * without biometrics the input is cleared and the fingerprint button hidden.
     */
    private void initFingerprintState() {
        if (!biometricManager.init(getActivity())) {
            biometricEnabled = (false);
        } else {
            int consumerStatusCode;

            if (WalletSdk.getInstance().isAutoPay()) {
                consumerStatusCode = WalletSdk.getInstance().getConsumerStatusCode();
            } else {
                WalletSdk.getInstance().setVerificationMethod(1);
                consumerStatusCode = 1;
            }

            if (consumerStatusCode != 1) {
                biometricEnabled = (false);
            }
        }

        fingerprintConfirmArea.setVisibility(View.GONE);
        mainPinTableArea.setVisibility(View.VISIBLE);
        pinDotsLayout.setVisibility(View.VISIBLE);
        warningView.setVisibility(View.VISIBLE);

        if (!biometricEnabled) {
            clearPinInput();
            fingerprintButton.setVisibility(View.GONE);
        }

        cancelFingerprintButton.setOnClickListener(this::onCancelFingerprint);
    }

    /**
     * Indexes below the PIN length get the active dot and the rest the disabled one; the last
     * filled dot fades in over 100 ms. Example: "12" makes dots 0 and 1 active and fades dot 1.
     */
    private void updatePinDots(String pin) {
        for (int i = 0; i < 4; i++) {
            if (i < pin.length()) {
                if (i == pin.length() - 1) {
                    ObjectAnimator fadeIn = ObjectAnimator.ofFloat(dotViews[i], "alpha", 0f, 1f);
                    fadeIn.setDuration(100);
                    fadeIn.start();
                }

                dotViews[i].setBackgroundResource(R.drawable.dot_active);
            } else {
                if (i == pin.length() - 1) {
                    ObjectAnimator fadeIn = ObjectAnimator.ofFloat(dotViews[i], "alpha", 0f, 1f);
                    fadeIn.setDuration(500);
                    fadeIn.start();
                }

                dotViews[i].setBackgroundResource(R.drawable.dot_disable);
            }
        }
    }

    /**
     * False makes ChangePinActivity show the logout dialog.
     */
    private synchronized void resetPinResult() {
        viewModel.getPinSuccess().setValue(false);
    }

    /**
     * While biometrics are enabled, a finger result that isn't the success marker returns early.
     * Typed PINs get their count from getIntSetting, and finger results keep the default 4.
     * Example: typed PIN giving 2 shows the invalid message with {attempt} replaced by 2, clears
     * the field and resets the dots, unless max attempts are reached, in which case pin success
     * becomes false. Exceptions are logged and swallowed.
     */
    private synchronized void handlePinFinished(String pin, String verificationMethod) {
        try {
            boolean biometricCheck = pin.equals("biometric_check_success");
            if (!biometricCheck && biometricEnabled && verificationMethod.equals("finger"))
                return;

            int pinFailCount = 4;

            if (verificationMethod.equals("pin")) {
                pinFailCount = WalletSdk.getInstance().getIntSetting(pin);
            }

            if (biometricCheck || pinFailCount == 0) {
                onPinCorrect();
            } else {
                StringBuilder sb = new StringBuilder();
                sb.append("Pin is not ok. Pin fail count is ");
                sb.append(pinFailCount);
                String message;

                if (WalletSdk.getInstance().getConsumerSession().isMaxAttemptsReached()) {
                    resetPinResult();
                } else {
                    message = getString(R.string.dlg_pin_invalid_message)
                            .replace("{attempt}", String.valueOf(pinFailCount));

                    warningView.setVisibility(View.VISIBLE);
                    warningView.setText(message);
                    pinEditText.setText("");
                    updatePinDots("");
                }
            }
        } catch (Exception e) {
            Log.e("EnterPinAFragment", "*** Exception in HandlePinFinished ***", e);
        }
    }

    /**
     * Resets the consumer session, then signals success; setValue notifies the activity right
     * away, which replaces this fragment.
     */
    private synchronized void onPinCorrect() {
        WalletSdk.getInstance().getConsumerSession().resetState();
        viewModel.getPinSuccess().setValue(true);
    }

    private void showKeyboard() {
        if (pinEditText != null && getActivity() != null) {
            KeyboardUtils.showKeyboard(getActivity(), pinEditText);
        }
    }

    /**
     * Tapping the pad refocuses input only when biometrics are off.
     */
    private void onPinAreaClick(View view) {
        if (!biometricEnabled) {
            clearPinInput();
        }
    }

    private void onPinEditClick(View view) {
        clearPinInput();
    }

    private void onDotClick(View view) {
        KeyboardUtils.showKeyboard(getActivity(), view);
    }

    private static void onFingerprintButtonClick(View view) {
    }

    private void onCancelFingerprint(View button) {
        fingerprintConfirmArea.setVisibility(View.GONE);
        mainPinTableArea.setVisibility(View.VISIBLE);
        pinDotsLayout.setVisibility(View.VISIBLE);
        messageView.setVisibility(View.VISIBLE);
        biometricManager.cancelAuthentication();
        biometricEnabled = false;
        clearPinInput();
    }

    /**
     * Returns whether the fingerprint button is shown. With biometrics off it just cancels any
     * prompt. Otherwise it re-inits the handler and, if hardware is available, shows the button
     * and wires it to the prompt, replacing the listener set in onCreateView.
     */
    public boolean refreshFingerprintButton() {
        if (!biometricEnabled) {
            biometricManager.cancelAuthentication();
            return false;
        } else {
            biometricManager.init(getActivity());

            BiometricHandler.BiometricCallback callback = (status, pin) -> {
                onBiometricResult(status, pin);
            };

            if (biometricManager.isHardwareAvailable(getActivity())) {
                fingerprintButton.setVisibility(View.VISIBLE);
                fingerprintButton.setOnClickListener(bt -> showFingerprintConfirm(callback, bt));
                return true;
            } else {
                fingerprintButton.setVisibility(View.GONE);
                return false;
            }
        }
    }

    /**
     * Same steps as onCancelFingerprint; onBiometricResult calls it on lockout.
     */
    public void resetToPinEntry() {
        fingerprintConfirmArea.setVisibility(View.GONE);
        mainPinTableArea.setVisibility(View.VISIBLE);
        pinDotsLayout.setVisibility(View.VISIBLE);
        messageView.setVisibility(View.VISIBLE);
        biometricManager.cancelAuthentication();
        biometricEnabled = false;
        clearPinInput();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActivity() != null) {
            this.viewModel = new ViewModelProvider(getActivity()).get(ChangePinViewModel.class);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState
    ) {
        View root = inflater.inflate(R.layout.fragment_change_pin_old_pin, container, false);

        // The WalletSdk session is cleared every time this view is built.
        WalletSdk.getInstance().clearSession();

        fingerprintConfirmArea = root.findViewById(R.id.fingerPrintConfirmArea);
        cancelFingerprintButton = root.findViewById(R.id.cancelFingerPrintButton);
        pinDotsLayout = root.findViewById(R.id.pinDots);
        pinEditText = root.findViewById(R.id.pinEdit);
        mainPinTableArea = root.findViewById(R.id.mainPinTableArea);
        TextView fingerPrintConfirmText = root.findViewById(R.id.fingerPrintConfirmText);
        fingerprintButton = root.findViewById(R.id.fingerprint_button);

        mainPinTableArea.setOnClickListener(this::onPinAreaClick);
        pinEditText.setOnClickListener(this::onPinEditClick);

        // Handle pin typed
        pinEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Clearing the field after a wrong PIN re-enters here with an empty string, which
                // only resets the dots.
                updatePinDots(s.toString());

                if (s.length() >= 4) {
                    // Verify PIN when 4 digits entered
                    handlePinFinished(s.toString(), "pin");
                }
            }
        });

        messageView = root.findViewById(R.id.txtMessage);
        warningView = root.findViewById(R.id.txtWarning);

        dotViews = new View[pinDotIds.length];

        for (int i = 0; i < pinDotIds.length; i++) {
            dotViews[i] = root.findViewById(pinDotIds[i]);
            dotViews[i].setOnClickListener(this::onDotClick);
        }

        // Biometrics start enabled; initFingerprintState below, and again in onStart, may turn
        // them off before onResume refreshes the button.
        biometricEnabled = true;

        cancelFingerprintButton.setVisibility(View.VISIBLE);

        initFingerprintState();

        fingerprintButton.setOnClickListener(OldPinFragment::onFingerprintButtonClick);

        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.biometricManager.cancelAuthentication();
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshFingerprintButton();
        clearPinInput();
    }

    @Override
    public void onStart() {
        super.onStart();
        initFingerprintState();
    }

    @Override
    public void onStop() {
        super.onStop();
        this.biometricManager.cancelAuthentication();
    }

    /**
     * Setting empty text runs afterTextChanged, which resets the dots too; the keyboard opens 300
     * ms later on the main looper and is skipped if the activity is gone by then.
     */
    public void clearPinInput() {
        pinEditText.setText("");
        updatePinDots("");
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(this::showKeyboard, 300);
    }

    /**
     * Guards biometric callbacks that arrive after the fragment leaves its activity.
     */
    public boolean isFragmentActive() {
        return isAdded() && !isDetached() && !isRemoving();
    }
}
