/*
 * Lets a virtual consumer enter an email address and a receipt setting, and stores both in the
 * wallet consumer session. onResume fills the field and the switch from the session. The IME
 * action listener validates the address and unlocks the controls. The send button and the back
 * press both ask for confirmation through MessageDialog before submitEmail posts the address.
 * Switch changes go through setReceiptState to sendReceipt, which updates "consumer_bool_receipt".
 * The receiptPending flag blocks overlapping receipt requests, and one shared progressDialog is
 * shown and dismissed around each request. Successful changes broadcast "RELOAD_PERILLE" through
 * LocalBroadcastManager.
 */
package net.valdeza.turunjoukkoliikenne.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.validation.EmailRule;
import app.validation.EmptyFieldRule;
import app.validation.FormValidator;

import com.google.android.material.textfield.TextInputLayout;

import app.util.ErrorHelper;
import app.util.KeyboardUtils;
import app.util.LocaleHelper;
import app.util.StatusBarHelper;

import app.account.WalletSdk;
import app.auth.VirtualConsumerManager;
import app.dialogs.MessageDialog;
import app.dialogs.ProgressDialog;
import app.model.ApiResponse;

import java.util.HashMap;

import net.valdeza.turunjoukkoliikenne.R;

import org.json.JSONObject;

import config.FeatureFlags;

public class SettingsAddVirtuEmailActivity extends AppCompatActivity {
    private TextInputLayout emailInputLayout;
    private SwitchCompat receiptSwitch;
    private View sendButton;
    private FormValidator validator;
    private DialogFragment progressDialog = null;
    private TextView.OnEditorActionListener editorActionListener;
    /**
     * Last email known to be stored. onBackPressed and onSendDialogResult compare the typed text
     * against it to decide whether to prompt or submit.
     */
    private String savedEmail ="";
    /**
     * True while a receipt update is in flight. onReceiptUpdated clears it.
     */
    private boolean receiptPending =false;
    /**
     * Set only by onEditorAction after a passing validation, and never reset.
     */
    private boolean emailValidated=false;
    /**
     * Set after Yes in the send dialog. When both this and emailValidated are true, onBackPressed
     * leaves without the save prompt.
     */
    private boolean emailSaved = false;
    /**
     * Shows progress, then asks the session to update the consumer with a one-entry map holding
     * "email". The reply arrives in onEmailSubmitted, which dismisses the progress dialog.
     */
    private void submitEmail(String email) {
        showProgress();
        HashMap<String, Object> emailData = new HashMap<String, Object>();
        emailData.put("email", email);
        WalletSdk.getInstance().getConsumerSession().updateConsumer((response) -> onEmailSubmitted(this, response), emailData, "force_skip_cache");
    }

    /**
     * Built once in onCreate and attached to the EditText on every onResume.
     */
    private TextView.OnEditorActionListener createEditorActionListener() {
       return (v, actionId, event)->onEditorAction(v,actionId,event);

    }

    /**
     * A null response shows nothing; any other response goes to ErrorHelper.
     */
    private synchronized void showError(ApiResponse response) {
        if(response!=null)

            ErrorHelper.handleError(getSupportFragmentManager(), this, response);
    }

    /**
     * Status 1 counts as success: sets the consumer role, records the typed text as savedEmail,
     * re-enables the controls, broadcasts RELOAD_PERILLE and closes the screen. Any other status
     * goes to showError. The progress dialog is dismissed first on both paths, and the method
     * returns true either way.
     */
    private boolean onEmailSubmitted(Context context, ApiResponse response) {
        dismissProgress();
        int error = response.getStatusCode();
        if (error == 1) {
            if(validator!=null) {
                WalletSdk.getInstance().setConsumerRole(true);
                if (emailInputLayout.getEditText()!=null)
                    savedEmail = emailInputLayout.getEditText().getText().toString();
                sendButton.setEnabled(true);
                receiptSwitch.setEnabled(true);
                receiptSwitch.setChecked(true);
                Intent intent=new Intent("RELOAD_PERILLE");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                finish();
            }
        }
        else {
        showError(response);
        }
        return true;
    }

    /**
     * Reacts to Done, Next, or an Enter key release. ACTION_UP alone is matched so that the down
     * and up events of one Enter press are not handled twice.
     */
    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

        if ((actionId == EditorInfo.IME_ACTION_DONE) ||
                (actionId == EditorInfo.IME_ACTION_NEXT)||
                        (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER  && event.getAction() == KeyEvent.ACTION_UP)) {
            // Both controls are disabled before validating, so a failing address leaves them
            // disabled. Only a passing address re-enables them and hides the keyboard.
            receiptSwitch.setEnabled(false);
            sendButton.setEnabled(false);
            if (validator!=null&&validator.validate(emailInputLayout)) {
                emailValidated = true;
                receiptSwitch.setEnabled(true);
                sendButton.setEnabled(true);
                sendButton.setClickable(true);
                KeyboardUtils.hideKeyboard(SettingsAddVirtuEmailActivity.this, emailInputLayout);

            }
            // Consumes the handled actions; returning false lets other keys keep their default
            // behaviour.
            return true;
        }
        return false;
    }

    /**
     * Kept in a field so that onReceiptUpdated can detach and reattach this same instance around
     * its own setChecked call.
     */
    private final CompoundButton.OnCheckedChangeListener receiptCheckListener =
            (buttonView, isChecked) -> onReceiptCheckedChanged(buttonView, isChecked);


    private void onReceiptCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        setReceiptState(isChecked);
    }

    /**
     * Yes validates again and submits the typed email; the screen stays open until
     * onEmailSubmitted finishes it. Cancel calls the superclass back handling directly, so this
     * class's prompt does not run a second time.
     */
    private void onSaveDialogResult(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                if (validator!=null) {
                    if (validator.validate(emailInputLayout)) {

                        if (emailInputLayout.getEditText() != null)

                            submitEmail(emailInputLayout.getEditText().getText().toString());
                    }
                }
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                super.onBackPressed();
            // The negative case falls through to here and only breaks.
            case DialogInterface.BUTTON_NEUTRAL:

            default:
                break;
        }
    }

    private void onSendDialogResult(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                if (validator != null) {
                    if (validator.validate(emailInputLayout)) {
                        EditText editText = emailInputLayout.getEditText();
                        if (editText!=null) {

                            if(savedEmail==null||(!savedEmail.equals(editText.getText().toString()))) {
                                submitEmail(editText.getText().toString());
                            }
                        }
                        emailSaved =true;
                    }
                }
                // The positive case falls through to this break.
                default:
                    break;
            }
    }

    private void toggleReceipt(View view) {
        // The switch has already toggled itself before this runs; the change listener sends the state.
    }

    /**
     * Clears receiptPending first so the next toggle can be sent. On acceptance, the session is
     * refreshed from the returned JSON and the switch is set to isLoggedInRemote(). The listener
     * is detached during that setChecked so it does not start another sendReceipt.
     */
    private boolean onReceiptUpdated(boolean changed, Context context, ApiResponse response) {
        receiptPending = false;
        dismissProgress();
        if (response.isAccepted()) {
            JSONObject result = response.getJson();
            WalletSdk.getInstance().getConsumerSession().updateConsumerFromJson(result);
            boolean enabledNow = WalletSdk.getInstance().getConsumerSession().isLoggedInRemote();
            receiptSwitch.setOnCheckedChangeListener(null);
            Log.d("SettingsAddEmailAct","sendReceipt: "+enabledNow);
            receiptSwitch.setChecked(enabledNow);
            receiptSwitch.setOnCheckedChangeListener(receiptCheckListener);
            // Broadcasts only when the remote flag differs from the value captured before the
            // request. For example, false before and true after sends RELOAD_PERILLE; true before
            // and true after sends nothing.
            if(enabledNow!=changed)
            {
                Intent intent=new Intent("RELOAD_PERILLE");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        } else
            ErrorHelper.handleError(getSupportFragmentManager(), this, response);
        // A rejected response goes to ErrorHelper and leaves the switch as the user set it.
        return false;
    }

    /**
     * A toggle made while a request is in flight sends nothing. The remote flag is read before the
     * request and handed to onReceiptUpdated for comparison.
     */
    private void sendReceipt(final String value) {
        if (receiptPending) return;
        showProgress();
        receiptPending = true;
        boolean changed = WalletSdk.getInstance().getConsumerSession().isLoggedInRemote();
        WalletSdk.getInstance().getConsumerSession().updateConsumerField("consumer_bool_receipt",value,
                (response) -> onReceiptUpdated(changed, this, response));
    }



    private void setReceiptState(boolean isChecked) {
        Log.d("SettingsAddEmailAct","setReceiptState: "+isChecked);
        // String.valueOf turns the check state into "true" or "false" for the field value.
        sendReceipt(String.valueOf(isChecked));
    }


    @Override
    protected void attachBaseContext(Context newBase) {
        // Resources of this activity resolve through the context returned by LocaleHelper.wrap.
        super.attachBaseContext(LocaleHelper.wrap(newBase));
    }

   /**
    * Does nothing when no dialog is showing. Clearing the field lets the next showProgress create
    * a fresh dialog.
    */
   public void dismissProgress() {
        if (progressDialog != null)
            progressDialog.dismiss();
        progressDialog = null;
    }

    @Override
    public void onBackPressed() {
        String savedEmail = this.savedEmail;
        String enteredEmail = "";
        if(emailInputLayout.getEditText()!=null)
            enteredEmail = emailInputLayout.getEditText().getText().toString();
                if(!(emailValidated&&emailSaved)&&!(savedEmail!=null&&savedEmail.equals(enteredEmail))) {
                    // An address that fails validation leaves without prompting, so the unsaved
                    // text is dropped.
                    if (validator.validate(emailInputLayout)) {
                        try {
                            MessageDialog.showMessageWithButtons(
                                    getSupportFragmentManager(),
                                    R.string.settings_do_you_want_to_save_changes,
                                    0,
                                    R.string.dlg_common_button_yes,
                                    R.string.dlg_common_button_cancel,
                                    (dialog, which) -> onSaveDialogResult(dialog, which)
                            );
                        } catch (Exception ex) {
                            // If the dialog cannot be shown, the error is logged and the screen
                            // stays open.
                            Log.e("SettingsAddEmailAct", "Exception " + ex.getMessage());
                        }

                    } else
                        super.onBackPressed();
                } else  super.onBackPressed();
    }
    /**
     * With a failing address no dialog appears; a confirmed Yes goes to onSendDialogResult.
     */
    public void onClickSendVirtuEmail(View view) {
        if (validator != null) {
            if (validator.validate(emailInputLayout)) {
                try {
                    MessageDialog.showMessageWithButtons(
                            getSupportFragmentManager(),
                            0,
                            R.string.settings_do_you_want_to_save_changes,
                            R.string.dlg_common_button_yes,
                            R.string.dlg_common_button_cancel,
                            (dialog, which) -> onSendDialogResult(dialog, which)
                    );
                } catch (Exception ex) {
                    Log.e("SettingsAddEmailAct", "Exception " + ex.getMessage());
                }
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_virtu_add_email);
        StatusBarHelper.setStatusBarColor(this, R.color.statusBarColor);

        // The logo is hidden unless the SHOW_MILAFEN_LOGO_IN_SETTINGS flag is on.
        if(!(FeatureFlags.getInstance().isEnabled("SHOW_MILAFEN_LOGO_IN_SETTINGS"))){
            ImageView titleImageView = findViewById(R.id.view_logo);
            titleImageView.setVisibility(View.GONE);
        }
        // The two validation rules are added in order: email format first, then empty field.
        sendButton = findViewById(R.id.settings_send_receipt_button);
        emailInputLayout = findViewById(R.id.settings_add_virtu_email);
        receiptSwitch = findViewById(R.id.settings_send_receipt_switch);
        receiptSwitch.setOnCheckedChangeListener(receiptCheckListener);

        validator = new FormValidator();

        validator.addRule(new EmailRule(getResources()
                .getString(R.string.text_validator_invalid_email)));
        validator.addRule(new EmptyFieldRule(getResources()
                .getString(R.string.text_validator_field_empty)));
        // The click listener does nothing (see toggleReceipt). The receipt value is sent by
        // receiptCheckListener, attached above.
        receiptSwitch.setOnClickListener(view -> toggleReceipt(view));
        // Only created here; onResume attaches it once the EditText is known.
        editorActionListener = createEditorActionListener();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        EditText editText = emailInputLayout.getEditText();

        // For a virtual consumer, savedEmail and the switch are reread from the session each time
        // the screen returns. The change listener stays attached, so a setChecked that changes
        // state runs setReceiptState.
        if(VirtualConsumerManager.getInstance().isVirtualConsumerInUse()) {
            savedEmail = WalletSdk.getInstance().getConsumerSession().getSetting("email");
            boolean enabledNow = WalletSdk.getInstance().getConsumerSession().isLoggedInRemote();
            Log.d("SettingsAddEmailAct","sendReceipt: "+enabledNow);
            receiptSwitch.setChecked(enabledNow);
            if (savedEmail != null&&!(savedEmail.isEmpty())&&editText!=null)
                editText.setText(savedEmail);
            else
                editText.setText("");

        }

        // An empty field disables the switch and makes the send button non-clickable. It changes
        // clickability, not the enabled state.
        if (editText != null && editText.getText().length() <= 0) {
            receiptSwitch.setEnabled(false);
            sendButton.setClickable(false);
        } else {
            receiptSwitch.setEnabled(true);
            sendButton.setClickable(true);
        }
        if (editText != null) {
            editText.setOnEditorActionListener(editorActionListener);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Only one progress dialog exists at a time; repeated calls keep the existing one.
     */
    public void showProgress() {
        if (progressDialog == null) {
            progressDialog = ProgressDialog.showProgress(getSupportFragmentManager());
        }
    }
}
