/*
 * Confirms account deletion behind a four-digit PIN or a biometric check, then asks the server to
 * delete the consumer. Each edit of the PIN field redraws the four dots, and at four characters
 * the PIN is verified. A correct PIN or a biometric pass enables OK, which sends the delete
 * request. onStart decides whether biometrics may be offered, and onResume then wires the
 * biometric button and restarts PIN entry. Reaching the maximum number of wrong PINs leads through
 * a logout message to the change-PIN screen, whose result reopens a fresh dialog or returns to app
 * start.
 */
package app.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.DialogFragment;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import app.util.BiometricHandler;
import app.util.KeyboardUtils;

import app.account.WalletSdk;

import app.model.ApiResponse;

import app.api.ApiCallback;

import com.google.android.gms.tasks.Task;

import net.valdeza.turunjoukkoliikenne.R;
import net.valdeza.turunjoukkoliikenne.activities.ui.appstart.AppStartActivity;
import net.valdeza.turunjoukkoliikenne.activities.ui.changepin.ChangePinActivity;

public class DeleteAccountFragment extends DialogFragment {
    /**
     * Any running prompt is cancelled on stop, on destroy and on lockout.
     */
    private final BiometricHandler biometricHelper = new BiometricHandler();
    private final ActivityResultLauncher<Intent> changePinLauncher;
    private TextView biometricButton;
    private TextView emailText;
    private TextView warningText;
    private EditText pinInput;
    /**
     * Holds the last invalid-PIN warning, so beforeTextChanged keeps that warning visible while
     * the user retypes but clears any other message.
     */
    private String lastError;
    private Button okButton;
    private View layoutDots = null;
    private View[] pinDots;
    /**
     * Set only by onPinAccepted; onResume reads it so that an accepted state is kept instead of
     * being cleared.
     */
    private boolean pinCompleted;
    private Animation blinkAnimation;

    /**
     * The blinking circles, indexed like DOT_CIRCLE_IDS; only the circle at the next empty
     * position is visible and animated.
     */
    private View[] dotCircles;

    /**
     * Starts true and is only ever set to false, by lockout or by refreshBiometricState, so once
     * off, biometrics stay off for this instance.
     */
    private boolean usePinOrBiometric = true;

    /**
     * Four entries, which match the hard-coded loop bound of 4 in blinkFirstDot and updatePinDots
     * and the four-digit PIN length.
     */
    private static final int[] PIN_DOT_IDS = {
            R.id.pinDot1,
            R.id.pinDot2,
            R.id.pinDot3,
            R.id.pinDot4
    };

    private static final int[] DOT_CIRCLE_IDS = {
            R.id.dot1Circle,
            R.id.dot2Circle,
            R.id.dot3Circle,
            R.id.dot4Circle
    };
    public DeleteAccountFragment() {
        // Rekisteröi callback constructor-vaiheessa ENNEN onStart()/onResume()-kutsuja.
        changePinLauncher = registerForActivityResult( new ActivityResultContracts.StartActivityForResult(), resultContext -> {
            onChangePinResult(resultContext);
        });

    }
    private void deleteAccount() {
        DialogFragment waitDialog = ProgressDialog.showProgress(getChildFragmentManager());
        WalletSdk.getInstance().getConsumerSession().deleteConsumer(new ApiCallback() {
            private void onDeleteConfirmed() {
                navigateToAppStart();
            }

            @Override
            public boolean onError(ApiResponse response) {
                waitDialog.dismiss();
                // The server message is shown inline and is also put into the error dialog; if
                // account_delete_error has no {reason} placeholder, the dialog shows that string
                // unchanged.
                warningText.setVisibility(View.VISIBLE);
                warningText.setText(response.getResponseHandler().getMessage());
                String message = getResources().getString(R.string.account_delete_error);
                if (message.indexOf("{reason}") != -1) {
                    message = getResources().getString(R.string.account_delete_error)
                            .replace("{reason}", response.getResponseHandler().getMessage());
                }
                Context context = getContext();
                if (context != null) {
                    new OkDialog2(context, message).show();
                    dismiss();
                }
                return false;
            }

            @Override
            public boolean onSuccess(ApiResponse response) {
                // If the session is still active after deletion, Google sign-out runs first and
                // its completion shows the success dialog; otherwise the success dialog is shown
                // directly.
                if (WalletSdk.getInstance().getConsumerSession().getState().isActive()) {
                    signInWithGoogle();
                } else {
                    Context context = getContext();
                    if (context != null) {
                        OkDialog2 dialog = new OkDialog2(context, getResources().getString(R.string.account_delete_ok));
                        dialog.setOnOkListener(() -> onDeleteConfirmed());
                        dialog.show();
                    }
                }
                return false;
            }
        });
    }

    /**
     * Runs on biometric lockout: hides the button, cancels the prompt and turns biometrics off for
     * the rest of this instance's life.
     */
    private void disableBiometric() {
        biometricButton.setVisibility(View.GONE);
        biometricHelper.cancelAuthentication();
        this.usePinOrBiometric = false;
    }

    /**
     * Shared end point of a correct PIN and a biometric pass (err 1). It enables OK and replaces
     * the title with the email text.
     */
    private void onPinAccepted() {
        okButton.setEnabled(true);
        biometricButton.setVisibility(View.GONE);
        layoutDots.setVisibility(View.GONE);
        pinCompleted = true;
        updateEmailText();
    }
    /**
     * The result returns to onChangePinResult through the launcher registered in the constructor;
     * FLAG_ACTIVITY_SINGLE_TOP reuses an existing top instance instead of stacking another.
     */
    private void launchChangePin() {
        Intent intent = new Intent(requireContext(), ChangePinActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("EnableBackButton", false);
        intent.putExtra("FromAcceptPurchase", true);
        changePinLauncher.launch(intent);
    }
    private void clearAndAccept() {
        WalletSdk.getInstance().getConsumerSession().resetState();
        KeyboardUtils.hideKeyboard(getActivity(), pinInput);
        warningText.setVisibility(View.GONE);
        onPinAccepted();
    }
    /**
     * Dismissing the message dialog by any means opens the change-PIN screen. Any exception, such
     * as requireActivity failing on a detached fragment, is swallowed, and then nothing is shown.
     */
    private void showLogoutDialog() {
        try {
            MessageDialog.showMessage(requireActivity().getSupportFragmentManager(), 0, R.string.dlg_pin_logout_message)
                    .setOnDismissListener(dialog -> onLogoutDialogDismissed(dialog));
        } catch (Exception ignore) {}
    }
    private void onLogoutDialogDismissed(DialogInterface dialog) {
        launchChangePin();
    }
    /**
     * RESULT_OK replaces this dialog with a new instance, so the PIN, warnings and biometric flag
     * all start fresh. RESULT_CANCELED goes to app start, and any other code does nothing.
     */
    private void onChangePinResult(ActivityResult result) {
        if(result.getResultCode() == Activity.RESULT_OK) {
            if(getActivity() != null) {
                DeleteAccountFragment dialog = new DeleteAccountFragment();
                dismiss();
                dialog.show(getActivity().getSupportFragmentManager(), null);
            }
            return;
        }

        if(result.getResultCode() == Activity.RESULT_CANCELED) {
            navigateToAppStart();
        }

    }

    private void onCancelClick(View view) {
        dismiss();
    }

    private void onOkClick(View view) {
        deleteAccount();
    }
    private void onDotsClick(View view) {
        clearPin();
    }

    /**
     * Receives every biometric outcome, not only errors.
     */
    private void onBiometricError(int err, String message) {
        switch(err) {
            // authentication completed with success
            case 1:
                biometricHelper.cancelAuthentication();
                warningText.setVisibility(View.GONE);
                onPinAccepted();
                break;

            // back to pin entry
            case -3:
                biometricHelper.cancelAuthentication();
                clearPin();
                break;

            // nothing to do
            case -1:
                break;

            default:
                // Only lockout turns biometrics off; after other errors the button stays usable.
                // In every default case the message is shown as a toast.
                if(biometricHelper.isLockedOut()) {
                    warningText.setText("");
                    warningText.setVisibility(View.GONE);
                    disableBiometric();
                }

                Toast.makeText(getActivity().getApplicationContext(), message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns silently when there is no biometric hardware. The prompt has an empty subtitle and
     * reports back through callback, which forwards to onBiometricError.
     */
    private void onBiometricButtonClick(BiometricHandler.BiometricCallback callback, View view) {
        if(!biometricHelper.isHardwareAvailable(getActivity())) {
            return;
        }
        String title = getString(R.string.android_use_biometry);
        String cancelTitle = getString(R.string.dlg_common_button_cancel);
        KeyboardUtils.hideKeyboard(getActivity(), pinInput);
        biometricHelper.authenticate(getActivity(), title, "", cancelTitle, callback);
    }

    /**
     * Focus is requested at once, and the keyboard is requested 300 ms later through a post to the
     * field's queue. With clearPin's 50 ms delay, the keyboard opens about 350 ms after clearPin.
     */
    private void focusPinField() {
        try {
            if (pinInput != null) {
                pinInput.requestFocus();
                new Handler(Looper.getMainLooper()).postDelayed(this::focusPinLater, 300);
            }
        } catch (Exception e) {
            Log.e("DeleteAccount", "Exception when focusing pin, maybe activity has been closed", e);
        }
    }

    private void showKeyboard() {
        KeyboardUtils.showKeyboard(getActivity(), pinInput);
    }

    private void focusPinLater() {
        try {
            if (pinInput != null) {
                pinInput.post(() -> showKeyboard());
            }
        } catch (Exception e) {
            Log.e("DeleteAccount", "Exception when focusing pin, maybe activity has been closed", e);
        }
    }

    private void onSignInResult(Task<Void> completedTask) {
        Context context = getContext();
        if(context != null) {
            OkDialog2 dialog = new OkDialog2(context, getResources().getString(R.string.account_delete_ok));
            dialog.setOnOkListener(() -> {
                navigateToAppStart();
            });
            dialog.show();
        }
    }

    private void blinkFirstDot() {
        // Ensin nollaa kaikki kohdat
        for (int i = 0; i < 4; i++) {
            pinDots[i].setBackgroundResource(R.drawable.dot_disable);
            dotCircles[i].clearAnimation();
            dotCircles[i].setVisibility(View.INVISIBLE);
        }

        // Sitten aktivoi ensimmäinen
        dotCircles[0].startAnimation(blinkAnimation);
        dotCircles[0].setVisibility(View.VISIBLE);
    }

    /**
     * Fills {user_email} with the session's login identity; if the string lacks the placeholder,
     * the title keeps its previous text.
     */
    private void updateEmailText() {
        String template = getString(R.string.account_delete_message);
        String key = "{user_email}";
        int pos = template.indexOf(key);
        if(pos != -1) {
            template = getString(R.string.account_delete_message).replace(key, WalletSdk.getInstance().getConsumerSession().getLoginIdentity());
            emailText.setText(template);
        }
    }

    /**
     * Runs in onStart, before setupBiometric in onResume reads usePinOrBiometric. With hardware
     * present, auto-pay takes the status from the consumer status code; otherwise the method is
     * set to 1 and the status is forced to 1. For example, auto-pay with status code 2 gives
     * isPinOk false, so biometrics are switched off and the button is hidden.
     */
    private void refreshBiometricState() {
        biometricHelper.init(getActivity());
        boolean hardware_Ok = biometricHelper.isHardwareAvailable(getContext());
        boolean isPinOk = true;
        if(hardware_Ok) {
            int status;
            int VERIFICATION_PIN = 1;
            if(WalletSdk.getInstance().isAutoPay()) {
                status = WalletSdk.getInstance().getConsumerStatusCode();
            } else {
                // Muuten siirrytään pin koodin yksinkertaiseen tarkistukseen
                WalletSdk.getInstance().setVerificationMethod(VERIFICATION_PIN);
                status = VERIFICATION_PIN;
            }

            isPinOk = status == VERIFICATION_PIN;
        }
        if(!hardware_Ok || !isPinOk) {
            usePinOrBiometric = false;
        }
        if(usePinOrBiometric) {
            emailText.setText(getString(R.string.android_account_delete_use_pin_or_biometry));
        }
        biometricButton.setVisibility(usePinOrBiometric ? View.VISIBLE : View.GONE);
    }
    /**
     * Called on every resume; returns whether the biometric button is offered.
     */
    private boolean setupBiometric() {
        if(!usePinOrBiometric) {
            biometricHelper.cancelAuthentication();
            return false;
        }
        biometricHelper.init(getActivity());
        BiometricHandler.BiometricCallback callback = (err, message) -> onBiometricError(err, message);
        if(biometricHelper.isHardwareAvailable(getContext())) {
            biometricButton.setVisibility(View.VISIBLE);
            biometricButton.setOnClickListener( view -> onBiometricButtonClick(callback, view));
            return true;
        } else {
            biometricButton.setVisibility(View.GONE);
            return false;
        }
    }

    /**
     * Clearing the text also fires the TextWatcher, which redraws the dots again. The focus
     * request is delayed by 50 ms.
     */
    private void clearPin() {
        pinInput.setText("");
        updatePinDots("");
        new Handler(Looper.getMainLooper()).postDelayed(() -> focusPinField(), 50);
    }

    /**
     * Calls signOut on a Google client; completion of that task, whether it succeeded or not,
     * reaches onSignInResult.
     */
    private void signInWithGoogle() {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestIdToken("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com")
                .build();

        GoogleSignIn.getClient(getActivity(), gso).signOut().addOnCompleteListener(this::onSignInResult);
    }

    /**
     * NEW_TASK together with CLEAR_TASK starts AppStartActivity in a fresh task and removes the
     * current back stack; the extra passes stage number 7.
     */
    private void navigateToAppStart() {
        Intent intent = new Intent(requireContext(), AppStartActivity.class);
        intent.putExtra("appStartActivityNextStage", 7);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        dismiss();
    }


    /**
     * For example, pin "12" fills dots 0 and 1, blinks circle 2 and leaves dot 3 empty. At length
     * 4 all four dots fill, then blinkFirstDot resets them to empty with the first circle
     * blinking. A longer string fills all four dots and blinks none.
     */
    private void updatePinDots(String pin) {
        for (int i = 0; i < 4; i++) {
            if (i < pin.length()) {
                // Täytetty kohta - näytä aktiivinen kuva
                pinDots[i].setBackgroundResource(R.drawable.dot_active);
                dotCircles[i].clearAnimation();
                dotCircles[i].setVisibility(View.INVISIBLE);
            } else {
                // Tyhjä kohta - näytä disabled tai animaatio
                pinDots[i].setBackgroundResource(R.drawable.dot_disable);
                dotCircles[i].setVisibility(View.INVISIBLE);
                dotCircles[i].clearAnimation();

                // Jos tämä on seuraava tyhjä kohta, animoi se
                if (i == pin.length()) {
                    dotCircles[i].setVisibility(View.VISIBLE);
                    dotCircles[i].startAnimation(blinkAnimation);
                }
            }
        }
        if (pin.length() == 4) {
            blinkFirstDot();
        }
    }

    /**
     * A value of 0 from getIntSetting(pin) means the PIN is correct; any other value is shown as
     * {attempt}. At max attempts the logout dialog opens instead. Clearing the field goes back
     * through the TextWatcher with an empty string.
     */
    private void verifyPin(String pin) {
        try {
            int invalidCount = WalletSdk.getInstance().getIntSetting(pin);

            if (invalidCount == 0) {
                // Pin oikein
                WalletSdk.getInstance().getConsumerSession().resetState();
                warningText.setText("");
                warningText.setVisibility(View.GONE);
                clearAndAccept();
            } else {
                // Pin väärin
                if (WalletSdk.getInstance().getConsumerSession().isMaxAttemptsReached()) {
                    showLogoutDialog();
                } else {
                    String warning = getString(R.string.dlg_pin_invalid_message).replace("{attempt}", String.valueOf(invalidCount));
                    warningText.setVisibility(View.VISIBLE);
                    warningText.setText(warning);
                    lastError = warning;
                    pinInput.setText("");
                    updatePinDots("");
                }
            }
        } catch (Exception ignore) {}
    }
    /**
     * Back presses and outside taps cannot cancel this dialog, so it closes only through dismiss()
     * calls in this class.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(requireContext(), R.style.AppCompatDialogStyle);
        dialog.setContentView(R.layout.dialog_delete_account);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        biometricButton = dialog.findViewById(R.id.btnUseBiometric);

        emailText = dialog.findViewById(R.id.txtTitle);

        pinInput = dialog.findViewById(R.id.edtPin);
        pinInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (!warningText.getText().toString().equals(lastError)) {
                    warningText.setText("");
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updatePinDots(s.toString());
                if (s.length() >= 4) {
                    verifyPin(s.toString());
                }
            }
        });

        layoutDots = dialog.findViewById(R.id.layoutDots);

        Button buttonCancel = dialog.findViewById(R.id.btnCancel);
        buttonCancel.setOnClickListener(view -> onCancelClick(view));
        okButton = dialog.findViewById(R.id.btnOk);
        okButton.setOnClickListener(view -> onOkClick(view));

        layoutDots.setOnClickListener(view -> onDotsClick(view));

        blinkAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.blink_dots);
        warningText = dialog.findViewById(R.id.txtWarning);
        warningText.setVisibility(View.GONE);

        // Haetaan viittaukset
        pinDots = new View[PIN_DOT_IDS.length];
        dotCircles = new View[DOT_CIRCLE_IDS.length];

        for (int i = 0; i < PIN_DOT_IDS.length; i++) {
            pinDots[i] = dialog.findViewById(PIN_DOT_IDS[i]);
            dotCircles[i] = dialog.findViewById(DOT_CIRCLE_IDS[i]);
        }
        blinkFirstDot();
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        return dialog;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        biometricHelper.cancelAuthentication();
    }
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        KeyboardUtils.hideKeyboard(requireActivity(), pinInput);
    }
    /**
     * Runs after onStart. An accepted PIN survives pausing and resuming; otherwise entry restarts
     * with an empty field.
     */
    @Override
    public void onResume() {
        super.onResume();

        setupBiometric();
        if(!pinCompleted) {

            clearPin();
        } else {
            biometricButton.setVisibility(View.GONE);
            updateEmailText();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        refreshBiometricState();
    }
    @Override
    public void onStop() {
        super.onStop();
        biometricHelper.cancelAuthentication();
        KeyboardUtils.hideKeyboard(getActivity(), pinInput);
    }
}
