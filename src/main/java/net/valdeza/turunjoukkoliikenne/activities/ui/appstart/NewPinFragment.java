/*
 * Lets the user create a PIN of at least four characters and choose the fingerprint verification
 * method, within the start flow driven by the shared AppStartViewModel. Listeners are attached
 * each time the fragment becomes visible and removed when it is hidden, so onCreateView only binds
 * views. On activation a description dialog may be shown, and 300 ms after setup or after the
 * dialog closes, focus moves to the PIN field. OK posts 16 to the navigation target once the PIN
 * is valid and the session keeps the login.
 */
package net.valdeza.turunjoukkoliikenne.activities.ui.appstart;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import app.account.WalletSdk;
import app.auth.VirtualConsumerManager;
import app.dialogs.MessageDialog;
import app.util.BiometricHandler;
import app.util.KeyboardUtils;

import base.BaseFragment;

import net.valdeza.turunjoukkoliikenne.R;

public class NewPinFragment extends BaseFragment {
    private Button okButton;
    private EditText pinInput;
    /**
     * Static, so all instances share it: while one description dialog is up no other opens, and
     * scheduleFocus clears it.
     */
    private static boolean dialogShowing = false;
    /**
     * Mirrors the watcher's length check; OK does nothing while it is false.
     */
    private boolean isPinValid = false;
    private final BiometricHandler fingerprintHelper = new BiometricHandler();
    private AppStartViewModel viewModel;
    /**
     * Dialog text built in onAttach; an empty value means no dialog is shown.
     */
    private String description = "";
    private boolean viewCreated = false;
    private SwitchCompat fingerprintSwitch;
    /**
     * A new watcher is made on each activation and kept here so that the same one can be removed
     * on deactivation.
     */
    private TextWatcher pinWatcher = null;

    public static NewPinFragment newInstance() {
        NewPinFragment fragment = new NewPinFragment();
        Bundle args = new Bundle();
        args.putString("name", "newPin");
        fragment.setArguments(args);
        return fragment;
    }

    private void onDialogDismissed(DialogInterface dialog) {
        scheduleFocus();
    }

    /**
     * Runs after setup and again when the dialog is dismissed, and clears the dialog flag so a
     * later activation can show it again.
     */
    private void scheduleFocus() {
        View view = getView();
        if (view != null) {
            view.requestLayout();
        }
        dialogShowing = false;
        new Handler(Looper.getMainLooper()).postDelayed(this::focusPinInput, 300);
    }

    /**
     * With a valid PIN and a session that keeps the login, remember-me is set, the keyboard hidden
     * and 16 posted. Otherwise only an error is logged and the screen stays.
     */
    private void onOkClicked(View view) {
        if (isPinValid) {
            if (WalletSdk.getInstance().getConsumerSession().isKeepLoggedIn()) {
                WalletSdk.getInstance().setRememberMe(true);
                KeyboardUtils.hideKeyboard(getActivity(), pinInput);
                viewModel.getNavigationTarget().setValue(16);
            } else {
                Log.e("EnterNewPinFragment", "Login user missing. getting pin failed.");
            }
        }
    }

    /**
     * Checked stores method 1 and unchecked stores 0; setupFingerprintSwitch reads the same values
     * back.
     */
    private static void onFingerprintToggled(CompoundButton compoundButton, boolean checked) {
        WalletSdk.getInstance().setVerificationMethod(checked ? 1 : 0);
    }

    /**
     * A null key event (an IME action) or Enter triggers OK when it is enabled, and the event is
     * consumed either way; other keys pass through.
     */
    private boolean onPinEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        if (keyEvent == null || keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            if (okButton.isEnabled()) {
                onOkClicked(okButton);
            }
            return true;
        }
        return false;
    }

    /**
     * Guarded because the delayed call can run after the fragment has left its activity.
     */
    private void focusPinInput() {
        if (pinInput != null && getActivity() != null) {
            pinInput.requestFocus();
            KeyboardUtils.showKeyboard(getActivity(), pinInput);
        }
    }

    private TextWatcher createPinWatcher() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Four or more characters count as valid: "123" disables OK, while "1234" enables
                // it and passes the text to WalletSdk.setConsumerName. Every later edit of a valid
                // length passes the text again.
                if (s.length() >= 4) {
                    isPinValid = true;
                    WalletSdk.getInstance().setConsumerName(s.toString());
                    String TAG = "EnterNewPinFragment";
                    Log.e(TAG, "Pin created!");
                    okButton.setEnabled(true);
                } else {
                    isPinValid = false;
                    okButton.setEnabled(false);
                }
            }
        };
    }

    /**
     * Without fingerprint hardware the switch is hidden. Otherwise it shows the stored method when
     * isAutoPay reports one, or stores and shows 1 when it does not. The listener is attached
     * after setChecked so that the initial state does not fire it.
     */
    private void setupFingerprintSwitch() {
        FragmentActivity activity = getActivity();
        fingerprintHelper.init(activity);
        if (!fingerprintHelper.isHardwareAvailable(activity)) {
            fingerprintSwitch.setVisibility(View.GONE);
        }else {
            boolean methodStored = WalletSdk.getInstance().isAutoPay();
            int method;
            if (methodStored) {
                method = WalletSdk.getInstance().getConsumerStatusCode();
            } else {
                WalletSdk.getInstance().setVerificationMethod(1);
                method = 1;
            }
            boolean usingBiometrics = method == 1;
            fingerprintSwitch.setChecked(usingBiometrics);
        }
        fingerprintSwitch.setOnCheckedChangeListener((compoundButton, z) -> onFingerprintToggled(compoundButton, z));
    }

    @Override
    public void onVisibilityChanged(boolean activated) {
        StringBuilder sb = new StringBuilder();
        sb.append("activate ");
        sb.append(activated);
        if (activated) {
            if (viewCreated) {
                pinWatcher = createPinWatcher();
                if (description != null && !description.isEmpty() && !dialogShowing) {
                    dialogShowing = true;
                    MessageDialog.showStrings(getParentFragmentManager(), null, description)
                            .setOnDismissListener(this::onDialogDismissed);
                }
                okButton.setEnabled(false);
                okButton.setOnClickListener(view -> onOkClicked(view));
                pinInput.addTextChangedListener(pinWatcher);
                pinInput.setOnEditorActionListener((textView, i, keyEvent) -> onPinEditorAction(textView, i, keyEvent));
                setupFingerprintSwitch();
                scheduleFocus();
            }
        } else {
            KeyboardUtils.hideKeyboard(getActivity(), pinInput);
            Button button = okButton;
            if (button != null) {
                button.setOnClickListener(null);
            }
            EditText editText = pinInput;
            if (editText != null) {
                TextWatcher textWatcher = pinWatcher;
                if (textWatcher != null) {
                    editText.removeTextChangedListener(textWatcher);
                }
                pinInput.setOnEditorActionListener(null);
            }
            SwitchCompat switchCompat = fingerprintSwitch;
            if (switchCompat != null) {
                switchCompat.setOnCheckedChangeListener(null);
            }
        }
    }

    @Override
    public void onBackPressed() {
        viewModel.getNavigationTarget().setValue(18);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        FragmentActivity activity = getActivity();
        if (activity != null) {
            this.viewModel = new ViewModelProvider(activity).get(AppStartViewModel.class);
            try {
                String str = this.getString(R.string.registration_p_pin_desc);
                String second = getString(R.string.email_for_receipt_app_settings);
                if (VirtualConsumerManager.getInstance().isVirtualConsumerInUse()) {
                    description = str + " " + second;
                }else {
                    description = str;
                }
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only binds the views and sets viewCreated; listeners are attached in
        // onVisibilityChanged.
        View view = inflater.inflate(R.layout.fragment_app_start_enter_new_pin, container, false);
        fingerprintSwitch = view.findViewById(R.id.switchUseFingerprintSensor);
        pinInput = view.findViewById(R.id.newPinArea);
        okButton = view.findViewById(R.id.new_pin_ok_btn);
        viewCreated = true;
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
