/*
 * Screen where the user types a PIN of at least four characters and chooses whether to verify with
 * fingerprint. A TextWatcher enables OK once the text reaches four characters. OK or the Enter key
 * reports to the PinResultListener, with true only when the consumer session has keep-logged-in
 * set. resetAndFocus restores focus and the keyboard on attach, view creation and resume, and
 * after the optional "dialog_message" dialog is dismissed. The static dialogShown flag is shared
 * by all instances, so only one such message dialog shows at a time.
 */
package app.ui;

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
import androidx.fragment.app.Fragment;

import app.util.BiometricHandler;
import app.util.KeyboardUtils;

import app.account.WalletSdk;

import net.valdeza.turunjoukkoliikenne.R;

import app.dialogs.MessageDialog;

public class PinEntryFragment extends Fragment {
    private EditText pinEditText;
    private PinResultListener resultListener;
    /**
     * Static, so it is shared across instances and survives fragment recreation. Only
     * onDialogDismissed clears it.
     */
    private static boolean dialogShown = false;
    private Button okButton;

    private final BiometricHandler pinHelper = new BiometricHandler();
    private SwitchCompat fingerprintSwitch;
    /**
     * True while the text is at least four characters long. onOkClicked does nothing while it is
     * false.
     */
    private boolean pinValid = false;
    /**
     * Message from the "dialog_message" argument. An empty value means no dialog is shown on
     * resume.
     */
    private String message = "";

    /**
     * Only Enter key events are consumed. Editor actions with no KeyEvent return false, so default
     * handling runs. Enter while OK is disabled is still consumed but does nothing.
     */
    private boolean onPinEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean consumed = false;
        if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            if(okButton.isEnabled())
                onOkClicked(okButton);
            consumed = true;
        }
        return consumed;
    }

    private void onDialogDismissed(DialogInterface dialogInterface) {
        dialogShown = false;
        resetAndFocus();
    }

    /**
     * Skips when the view has not been created or the fragment has no activity.
     */
    private void focusPinField() {
        if(pinEditText != null && getActivity() != null) {
            pinEditText.requestFocus();
            if(pinEditText.requestFocus()) {
                KeyboardUtils.showKeyboard(getActivity(), pinEditText);
            }
        }
    }

    /**
     * Maps the switch to a verification method: 1 when checked, 0 otherwise.
     * setupFingerprintSwitch treats the same value 1 as fingerprint.
     */
    private static void onFingerprintToggled(CompoundButton v, boolean checked) {
        int verificationMethod = 0;
        if(checked)
            verificationMethod = 1;
        WalletSdk.getInstance().setVerificationMethod(verificationMethod);
    }


    /**
     * The argument bundle is empty, so onCreate finds no message.
     */
    public static PinEntryFragment newInstance() {
        PinEntryFragment fragment = new PinEntryFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * With keep-logged-in set, remember-me is stored, the listener gets true and the keyboard
     * hides, but all of this happens only if a listener is set. Otherwise the listener gets false
     * and an error is logged.
     */
    private void onOkClicked(View view) {
        if(pinValid) {
            if(WalletSdk.getInstance().getConsumerSession().isKeepLoggedIn()){
                if (resultListener != null) {
                    WalletSdk.getInstance().setRememberMe(true);
                    resultListener.onPinResult(true);
                    KeyboardUtils.hideKeyboard(getActivity(), pinEditText);
                }
            } else {
                if (resultListener != null)
                    resultListener.onPinResult(false);
                Log.e("EnterNewPinFragment", "No active connection. getting pin failed.");
            }
        }
    }

    /**
     * Posts focusPinField to the main looper 300 ms later. Several lifecycle callbacks call this,
     * so several focus attempts can be queued.
     */
    private void resetAndFocus() {
        if (getView() != null)
            getView().requestLayout();
        new Handler(Looper.getMainLooper()).postDelayed(this::focusPinField, 300);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        resetAndFocus();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null)
            message = bundle.getString("dialog_message", "");
    }

    public interface PinResultListener {
        void onPinResult(boolean ok);
    }

    /**
     * Must run after fingerprintSwitch is bound. Without hardware the switch is hidden. With
     * auto-pay, getConsumerStatusCode decides the method; otherwise it is forced to 1 and saved.
     * The listener is attached after setChecked, so the initial state does not trigger
     * onFingerprintToggled.
     */
    private void setupFingerprintSwitch() {
        pinHelper.init(getActivity());
        if (!pinHelper.isHardwareAvailable(getActivity())) {
            fingerprintSwitch.setVisibility(View.GONE);
        } else {
            int verificationMethod;
            if (WalletSdk.getInstance().isAutoPay()) {
                verificationMethod = WalletSdk.getInstance().getConsumerStatusCode();
            } else {
                // Default to fingerprint verification
                WalletSdk.getInstance().setVerificationMethod(1);
                verificationMethod = 1;
            }
            boolean fingerActive = verificationMethod == 1;
            fingerprintSwitch.setChecked(fingerActive);
        }
        fingerprintSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onFingerprintToggled(buttonView, isChecked));
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_enter_new_pin, container, false);
        fingerprintSwitch = rootView.findViewById(R.id.switchUseFingerprintSensor);
        pinEditText = rootView.findViewById(R.id.newPinArea);

        okButton = rootView.findViewById(R.id.new_pin_ok_btn);
        // OK starts disabled until the text reaches four characters.
        okButton.setEnabled(false);
        okButton.setOnClickListener(this::onOkClicked);
        pinEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable editable) {
                // Example: "123" keeps OK disabled. "1234" enables it and passes the text to
                // setConsumerName, which repeats on every change while the length stays at four or
                // more.
                if(editable.length() >= 4) {
                    pinValid = true;
                    WalletSdk.getInstance().setConsumerName(editable.toString());
                    android.util.Log.e("EnterNewPinFragment", "Pin created!");
                    okButton.setEnabled(true);
                } else {
                    pinValid = false;
                    okButton.setEnabled(false);
                }
            }
        });
        pinEditText.setOnEditorActionListener(this::onPinEditorAction);

        setupFingerprintSwitch();
        resetAndFocus();
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        KeyboardUtils.hideKeyboard(getActivity(), pinEditText);
    }

    @Override
    public void onResume() {
        super.onResume();
        resetAndFocus();

        // Shows the message only when one was passed and it is not showing already; dismissing
        // the dialog clears that flag and refocuses the PIN field.
        if(message != null && !message.isEmpty() && !dialogShown) {
            // Set before showing, so another resume before dismissal does not open a second
            // dialog.
            dialogShown = true;
            MessageDialog dlg = MessageDialog.showStrings(getParentFragmentManager(), null,message);
            dlg.setOnDismissListener(this::onDialogDismissed);
        }
    }

    public void setResultListener(PinResultListener resultListener) {
        this.resultListener = resultListener;
    }
}
