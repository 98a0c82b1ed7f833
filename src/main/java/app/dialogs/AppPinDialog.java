package app.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.account.WalletSdk;
import app.util.BiometricHandler;
import app.util.PinLockManager;

import net.valdeza.turunjoukkoliikenne.R;

/**
 * The app lock. With settings false it locks the app until the consumer's PIN (or a biometric
 * check) is given; with settings true the PIN opens the choice of the lock timeout
 * (PinLockManager).
 */
public class AppPinDialog extends DialogFragment {
    private static final String TAG = "AppPinDialog";
    private static final int[] TIMEOUTS = {-1, 0, 5, 15, 60};
    private static final int[] TIMEOUT_IDS = {R.id.app_pin_timeout_off, R.id.app_pin_timeout_0,
            R.id.app_pin_timeout_5, R.id.app_pin_timeout_15, R.id.app_pin_timeout_60};

    private final boolean settings;
    private final BiometricHandler biometricHandler = new BiometricHandler();
    private EditText pinEdit;
    private TextView warningText;
    private RadioGroup timeoutGroup;
    private Button okButton;
    private boolean pinAccepted = false;

    public AppPinDialog() {
        this(null, false);
    }

    public AppPinDialog(FragmentActivity activity, boolean settings) {
        this.settings = settings;
        setCancelable(settings);
    }

    public void showIn(FragmentManager fragmentManager, AppPinDialog dialog) {
        dialog.show(fragmentManager, TAG);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(requireActivity(), R.style.AppCompatDialogStyle);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_app_pin);
        pinEdit = dialog.findViewById(R.id.app_pin_edit);
        warningText = dialog.findViewById(R.id.app_pin_warning);
        timeoutGroup = dialog.findViewById(R.id.app_pin_timeout_group);
        okButton = dialog.findViewById(R.id.app_pin_ok);
        Button cancelButton = dialog.findViewById(R.id.app_pin_cancel);
        Button fingerprintButton = dialog.findViewById(R.id.app_pin_fingerprint);
        TextView title = dialog.findViewById(R.id.app_pin_title);
        title.setText(settings ? R.string.app_pin_settings_title : R.string.app_pin_locked_title);

        cancelButton.setVisibility(settings ? View.VISIBLE : View.GONE);
        cancelButton.setOnClickListener(v -> dismissAllowingStateLoss());
        okButton.setEnabled(false);
        okButton.setOnClickListener(v -> onOkClicked());
        pinEdit.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                okButton.setEnabled(s.length() >= 4);
            }
        });

        // Biometrics are offered when the consumer chose them (verification method 1).
        boolean biometrics = WalletSdk.getInstance().isAutoPay()
                && WalletSdk.getInstance().getConsumerStatusCode() == 1
                && biometricHandler.init(requireActivity())
                && biometricHandler.isHardwareAvailable(requireActivity());
        fingerprintButton.setVisibility(biometrics ? View.VISIBLE : View.GONE);
        fingerprintButton.setOnClickListener(v -> biometricHandler.authenticate(requireActivity(),
                getString(R.string.app_pin_locked_title), getString(R.string.app_pin_biometric_description),
                getString(R.string.dlg_common_button_cancel), this::onBiometricResult));

        int timeout = PinLockManager.getInstance().getLockTimeout();
        for (int i = 0; i < TIMEOUTS.length; i++) {
            if (TIMEOUTS[i] == timeout) {
                timeoutGroup.check(TIMEOUT_IDS[i]);
            }
        }
        timeoutGroup.setVisibility(View.GONE);
        return dialog;
    }

    private void onBiometricResult(int status, String message) {
        if (status == 1) {
            onPinAccepted();
        }
    }

    private void onOkClicked() {
        if (pinAccepted) {
            saveTimeout();
            return;
        }
        String pin = pinEdit.getText().toString();
        // 0 failures means the PIN was right; any other value is the failure count.
        int failures = WalletSdk.getInstance().getIntSetting(pin);
        if (failures == 0) {
            onPinAccepted();
        } else {
            pinEdit.setText("");
            warningText.setVisibility(View.VISIBLE);
            warningText.setText(getString(R.string.dlg_pin_invalid_message)
                    .replace("{attempt}", String.valueOf(failures)));
        }
    }

    private void onPinAccepted() {
        warningText.setVisibility(View.GONE);
        if (!settings) {
            PinLockManager.getInstance().updateTimeStamp();
            dismissAllowingStateLoss();
            return;
        }
        pinAccepted = true;
        pinEdit.setVisibility(View.GONE);
        timeoutGroup.setVisibility(View.VISIBLE);
        okButton.setEnabled(true);
    }

    private void saveTimeout() {
        int checked = timeoutGroup.getCheckedRadioButtonId();
        int timeout = -1;
        for (int i = 0; i < TIMEOUT_IDS.length; i++) {
            if (TIMEOUT_IDS[i] == checked) {
                timeout = TIMEOUTS[i];
            }
        }
        if (timeout < 0) {
            PinLockManager.getInstance().unlock(requireContext());
        } else {
            PinLockManager.getInstance().setLockTimeout(requireContext(), timeout);
            PinLockManager.getInstance().updateTimeStamp();
        }
        dismissAllowingStateLoss();
    }
}
