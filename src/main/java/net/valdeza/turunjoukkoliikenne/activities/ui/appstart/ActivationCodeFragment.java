/*
 * Runs the SMS activation-code step of app start: the user types a code or receives it by SMS, the
 * code goes to the shared AppStartViewModel, and the result posted to the view model's check
 * operation drives dialogs and navigation. The order of setup matters: onAttach gets the
 * activity-scoped view model, onCreate builds the validators, and onCreateView binds the views,
 * registers the SMS receiver and subscribes to results, so the view model must exist before the
 * view is built. Each time the fragment gains focus, onVisibilityChanged works out again whether
 * verification is still needed and which phone number to show. When the fragment loses focus, that
 * method unregisters the SMS receiver. Results are acted on only while this fragment's tag equals
 * the view model's initial fragment.
 */
package net.valdeza.turunjoukkoliikenne.activities.ui.appstart;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputLayout;

import app.account.WalletSdk;
import app.dialogs.MessageDialog;
import app.dialogs.OkDialog;
import app.dialogs.ProgressDialog;
import app.model.ApiResponse;
import app.model.UserProfile;
import app.util.OnKeyListener;
import app.util.PhoneFormatter;

import app.validation.EmptyFieldRule;

import base.BaseFragment;
import errors.ErrorUtils;

import java.util.ArrayList;

import net.valdeza.turunjoukkoliikenne.R;
import net.valdeza.turunjoukkoliikenne.activities.ui.help.HelpActivity;
import net.valdeza.turunjoukkoliikenne.utils.SmsReceiver;

public class ActivationCodeFragment extends BaseFragment {
    /**
     * Progress dialog shown while a typed code is being checked; null when none is showing, which
     * is how showLoadingDialog avoids opening a second one.
     */
    private androidx.fragment.app.DialogFragment loadingDialog;
    private AppStartViewModel viewModel;
    private TextInputLayout codeLayout;
    private EditText codeEditText;
    private EmptyFieldRule validator;
    private PhoneFormatter phoneValidator;
    private SmsReceiver smsReceiver;
    /**
     * Set from the view model's phone number list on each focus gain; while false, submitting
     * skips validation and navigates straight on.
     */
    private boolean smsVerifyRequired;
    /**
     * Starts empty rather than null, so the isEmpty checks can fall back first to the view model
     * and then to the session state.
     */
    private String phoneNumber="";
    private TextView phoneNumberView;
    private TextView helpInfoView;
    /**
     * Set once onCreateView has bound the views; onVisibilityChanged touches phoneNumberView only
     * after that.
     */
    private boolean viewCreated = false;


    /**
     * Observer of the view model's check operation; null values are ignored.
     */
    private void onActivationResult(ApiResponse response){
        if( response == null ) return;
        // The check operation is shared through the view model, so a result is handled only while
        // this fragment is the initial one.
        if( !viewModel.getInitialFragment().equals(this.getTag())) return;
        handleActivationResult(response);
    }

    private void onErrorDialogDismissed(DialogInterface dialogInterface){
        showCloseConfirmDialog();
    }


    private void onFailureDialogDismissed(DialogInterface dialogInterface){
        showCloseConfirmDialog();
    }

    private void onFailureDialogOk(DialogInterface dialogInterface, int i ){
        viewModel.getNavigationTarget().setValue(6);
    }

    /**
     * The "name" argument is the only state passed in; everything else comes from the shared view
     * model.
     */
    public static ActivationCodeFragment newInstance() {
        ActivationCodeFragment fragment = new ActivationCodeFragment();
        Bundle args = new Bundle();
        args.putString("name","activationCode");
        fragment.setArguments(args);
        return fragment;
    }

    private static void dismissDialog(Dialog dialog, View view ){
        dialog.dismiss();
    }

    private void onExitClick(Dialog dialog, View view ){
        // Close app
        viewModel.getNavigationTarget().setValue(17);
        dialog.dismiss();
    }

    private void onPhoneHelpClick(View view){
        togglePhoneInfo();
    }

    /**
     * Builds a custom two-button dialog. Cancel only dismisses it, and the OK button is relabelled
     * and leads to onExitClick. Any exception thrown while building or showing the dialog is
     * logged, not rethrown.
     */
    private void showCloseConfirmDialog(){
        try {
            final Dialog dialog = new Dialog(getContext(), R.style.AppCompatDialogStyle);
            // The window tweaks sit in their own try so a failure there still lets the dialog
            // show. requestFeature has to run before setContentView on the next lines.
            try {
                Window window = dialog.getWindow();
                if (window != null) {
                    window.setBackgroundDrawableResource(android.R.color.transparent);
                    window.requestFeature(Window.FEATURE_NO_TITLE);
                }
            } catch (Exception ignored) {
            }
            dialog.setContentView(R.layout.message_dialog);
            ((TextView) dialog.findViewById(R.id.text_title)).setText(R.string.registration_dlg_activation_close_title);
            ((TextView) dialog.findViewById(R.id.text_message)).setText(R.string.registration_dlg_activation_close_message);

            ((Button) dialog.findViewById(R.id.buttonCancel)).setOnClickListener(view -> dismissDialog(dialog,view));

            Button btnOk = (Button) dialog.findViewById(R.id.buttonOk);
            btnOk.setText(getResources().getString(R.string.dlg_exit_title));
            btnOk.setOnClickListener(view -> onExitClick(dialog,view));

            dialog.show();
        }
        catch(Exception e){
            Log.e("ActivationCodeFragment","Exception "+e.getMessage());
        }
    }

    /**
     * With verification required, the code is sent only if EmptyFieldRule accepts the field. The
     * loading dialog opened here is closed in handleActivationResult once the check operation
     * reports back.
     */
    private void submitActivationCode(){
        if( smsVerifyRequired ) {
            if (validator.validate(codeLayout)) {
                showLoadingDialog();
                // Trimming keeps surrounding spaces or a pasted newline out of the login call.
                String smsCode = codeEditText.getText().toString().trim();
                viewModel.startSmsLogin(smsCode);
            }
        }else{
            // No verify required, continue
            viewModel.getNavigationTarget().setValue(6);
        }
    }

    private static void cancelDialog(Dialog dialog, View view ){
        dialog.dismiss();
    }

    private void onPhoneNumberClick(View view){
        showPhoneNumberDialog();
    }

    private void onPhoneEditClick(View view){
        showPhoneNumberDialog();
    }

    private void onNextClick(View view){
        submitActivationCode();
    }

    /**
     * The view model receives the formatted number, but the raw text is what is stored and shown
     * here. The dialog closes either way, so an entry that fails isValid leaves the previous
     * number in place.
     */
    private void onPhoneNumberSaved(TextInputLayout container,   Dialog dialog, View v ){
        if (phoneValidator.isValid(container) && container.getEditText() != null) {
            String phoneNum = container.getEditText().getText().toString();
            viewModel.changePhoneNumber(phoneValidator.format(phoneNum));
            phoneNumber = phoneNum;
            phoneNumberView.setText(phoneNumber);
        }
        dialog.dismiss();
    }

    /**
     * Does nothing when the fragment is detached. The field is prefilled with the current number,
     * falling back to the view model's new number when none is held yet.
     */
    private void showPhoneNumberDialog(){
        Context context = getContext();
        if( context != null ) {
            final Dialog dialog = new Dialog(context, R.style.AppCompatDialogStyle);
            try {
                if (dialog.getWindow() != null) {
                    dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                }
            } catch (Exception ignored) {
            }
            dialog.setContentView(R.layout.dialog_phone_number_change);
            final TextInputLayout container = dialog.findViewById(R.id.phoneNumberInput);
            EditText lbl = container.getEditText();

            if (phoneNumber.isEmpty()) {
                String text = viewModel.getNewPhoneNumber().getValue();
                if (text != null && !text.isEmpty()) {
                    phoneNumber = text;
                }
            }
            if (lbl != null) {
                lbl.setText(phoneNumber);
                // Puts the cursor after the prefilled digits so the user can edit from the end.
                lbl.setSelection(lbl.length());
                lbl.requestFocus();
            }
            ((Button) dialog.findViewById(R.id.buttonSend)).setOnClickListener(v -> onPhoneNumberSaved(container,dialog,v));
            ((Button) dialog.findViewById(R.id.buttonCancel)).setOnClickListener(v -> cancelDialog(dialog,v));
            dialog.show();
        }
    }

    /**
     * Only one progress dialog at a time. With no activity, nothing is shown and the field stays
     * null.
     */
    private void showLoadingDialog(){
        if( loadingDialog == null ){
            FragmentActivity activity = getActivity();
            if( activity != null ) {
                loadingDialog = ProgressDialog.showProgress(activity.getSupportFragmentManager());
            }
        }
    }


    /**
     * Creates a receiver whose callback fills the code field and starts login directly. Unlike
     * submitActivationCode, this path applies no validation and opens no loading dialog, so the
     * later dismissLoadingDialog has nothing to close. The receiver requires the SmsRetriever send
     * permission from senders. Any exception is swallowed, leaving the screen with manual entry
     * only. It runs on every onCreateView, and onVisibilityChanged unregisters it on focus loss.
     */
    private void startSmsListener() {
        try {
            smsReceiver = new SmsReceiver();

            smsReceiver.setListener(new SmsReceiver.SmsListener() {
                @Override
                public void onSmsReceived(String code) {
                    if( codeEditText != null){
                        codeEditText.setText(code);
                    }
                    if(viewModel!=null){
                        viewModel.startSmsLogin(code);
                    }
                }

                @Override
                public void onTimeout() {}

                @Override
                public void onError(String message) {}
            });

            Context context = getContext();
            if(context!=null) {
                IntentFilter filter = new IntentFilter();
                filter.addAction("com.google.android.gms.auth.api.phone.SMS_RETRIEVED");
                filter.addAction("com.google.android.gms.auth.api.phone.permission.SEND");
                ContextCompat.registerReceiver(context, smsReceiver, filter, SmsRetriever.SEND_PERMISSION, null, ContextCompat.RECEIVER_EXPORTED);
                // The success and failure listeners are empty, so whether the retriever actually
                // started is not acted on.
                Task<Void> task = SmsRetriever.getClient(getContext()).startSmsRetriever();
                task.addOnSuccessListener((OnSuccessListener<Void>) ActivationCodeFragment::onTaskSuccess);
                task.addOnFailureListener(ActivationCodeFragment::onTaskFailure);
            }
        }
        catch (Exception ignored) {
        }
    }

    private static void onTaskSuccess(Void unused){
    }

    private static void onTaskFailure(Exception e){
    }

    private void onHelpClick(View view){
        Intent intent = new Intent(getActivity(), HelpActivity.class);
        // NEW_TASK together with SINGLE_TOP reuses a HelpActivity already on top instead of
        // stacking another.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("HELP_TOPIC","registration");
        startActivity(intent);
    }

    /**
     * Any state other than GONE, including INVISIBLE, switches to GONE.
     */
    private void togglePhoneInfo(){
        helpInfoView.setVisibility( (helpInfoView.getVisibility()==View.GONE)?View.VISIBLE:View.GONE);
    }

    /**
     * A pending or accepted result whose profile entries still contain "smsverify" shows an error
     * message. Without that entry, it shows an OK dialog whose button sets target 6, the same
     * target submit uses when no verification is needed. A failure with code 27 shows the server's
     * message only when that message is non-empty, and its dismissal opens the close confirmation.
     * Any other failure shows the generic failure dialog, which also leads to the close
     * confirmation.
     */
    private void handleActivationResult(ApiResponse result  ) {
        dismissLoadingDialog();
        if (result.isPendingStatus() || result.isAccepted()) {
            // The response data is cast to UserProfile here, so this branch expects the check
            // operation to carry a profile.
            if( ((UserProfile) result.getData()).getEntries().contains("smsverify") ){
                // Still not verified
                FragmentActivity activity = getActivity();
                if( activity != null ) {
                    MessageDialog.showMessage(activity.getSupportFragmentManager(),
                            R.string.registration_dlg_activation_error_title,
                            R.string.registration_dlg_activation_error_message
                    );
                }
            }else{

                FragmentActivity activity = getActivity();
                // No verify required anymore, continue so
                OkDialog.showWithText(activity.getSupportFragmentManager(),
                        activity.getString(R.string.sms_verify_ok),
                        (dialogInterface, i) -> onFailureDialogOk(dialogInterface,i));
            }
        }else{
            ErrorUtils.ErrorInfo info = ErrorUtils.fromResponse(result);
            if( info.getCode() == 27 ){
                if( info.getMessage()!=null && !"".equals(info.getMessage())) {
                    FragmentActivity activity = getActivity();
                    if (activity != null) {
                        MessageDialog.showStrings(activity.getSupportFragmentManager(),
                                getString(R.string.registration_dlg_failure_title),
                                info.getMessage()).setOnDismissListener((dialog)->onFailureDialogDismissed(dialog));
                    }
                }
                // Returns even when the code-27 message is empty, so no generic dialog appears in
                // that case.
                return;
            }
            // Has no effect, because the loading dialog was already cleared at the start of this
            // method.
            dismissLoadingDialog();
            FragmentActivity activity = getActivity();
            if( activity ==null ) return;
            MessageDialog.showMessage(activity.getSupportFragmentManager(),
                    R.string.registration_dlg_failure_title,
                    R.string.registration_dlg_failure_message).setOnDismissListener((dialog)->onErrorDialogDismissed(dialog));
        }
    }

    private void dismissLoadingDialog(){
        if( loadingDialog != null ){
            loadingDialog.dismiss();
        }
        // Cleared unconditionally so the next showLoadingDialog can create a fresh dialog.
        loadingDialog = null;
    }

    @Override
    public void onVisibilityChanged(boolean bFocused){
        if( bFocused) {
            if( viewCreated ) {
                ArrayList<String> phoneNumbers = viewModel.getPhoneNumbers().getValue();

                // Check if we need to verify anymore
                if (phoneNumbers != null) {
                     // When the list is null, the previous value is kept.
                     smsVerifyRequired = phoneNumbers.contains("smsverify");
                }

                // Number sources are tried in order: the locally held number, then the view
                // model's new number, then the session state token. For example, with local "",
                // view model "" and a token of "X", the display shows "X".
                if (phoneNumber.isEmpty()) {
                    // Try view model first
                    String text = viewModel.getNewPhoneNumber().getValue();
                    if (text != null && !text.isEmpty()) {
                        phoneNumber = text;
                    }
                    if (phoneNumber.isEmpty()) {
                        // Then to SDK
                        String pn = WalletSdk.getInstance().getConsumerSession().getState().getToken();
                        if (pn != null && !pn.isEmpty()) {
                            phoneNumber = pn;
                        }
                    }
                }
                phoneNumberView.setText(phoneNumber);
            }
        }else{
            if( smsReceiver != null){
                // The field is cleared only when a context was available. Any exception from
                // unregisterReceiver, such as the receiver not being registered, is swallowed.
                try {
                    Context context = getContext();
                    if( context != null ) {
                        context.unregisterReceiver(smsReceiver);
                        smsReceiver = null;
                    }
                }
                catch(Exception ignored ){ }
            }
        }
    }

    /**
     * Back does not leave the step; it asks for confirmation to close.
     */
    @Override
    public void onBackPressed(){
        showCloseConfirmDialog();
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        FragmentActivity activity = getActivity();
        if( activity != null ) {
            // Scoping to the activity gives this fragment the same view model instance as the
            // other start fragments.
            viewModel = new ViewModelProvider(activity).get(AppStartViewModel.class);
        }
    }

    @Override
    public void onCreate(Bundle onSavedStateInstance) {
        super.onCreate(onSavedStateInstance);
        phoneValidator = new PhoneFormatter();
        validator = new EmptyFieldRule(getResources().getString(R.string.text_validator_field_empty));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle onSavedStateInstance ) {
        View view = inflater.inflate(R.layout.fragment_registration_code, parent, false);

        ((ImageView)view.findViewById(R.id.phone_help)).setOnClickListener(v -> onPhoneHelpClick(v));

        startSmsListener();

        phoneNumberView = view.findViewById(R.id.phone_number_display);
        phoneNumberView.setOnClickListener((v)->onPhoneNumberClick(v) );

        helpInfoView = view.findViewById(R.id.expandable_phone_info);

        ((TextView)view.findViewById(R.id.phone_edit_button)).setOnClickListener(v -> onPhoneEditClick(v));

        codeLayout = view.findViewById(R.id.edActivationCode);
        if( codeLayout.getEditText() != null ) {
            codeEditText = codeLayout.getEditText();
        }
        // Key input submits through the same path as the next button.
        codeEditText.setOnKeyListener(new OnKeyListener() {
            @Override
            public void onKey(View v) {
                submitActivationCode();
            }
        });
        codeEditText.requestFocus();

        view.findViewById(R.id.btnNext).setOnClickListener(v -> onNextClick(v));

        LinearLayout helpButton = (LinearLayout)view.findViewById(R.id.help_button);
        if( helpButton != null ) {
            helpButton.setVisibility(View.VISIBLE);
            helpButton.setOnClickListener(v -> onHelpClick(v));
        }

        viewCreated = true;
        // Observing with the view's lifecycle owner drops the observer when the view is destroyed,
        // so a recreated view does not keep an older subscription.
        viewModel.getCheckOperation().observe(getViewLifecycleOwner(), result->onActivationResult(result) );
        return view;
    }


}
