/*
 * Shows a form where the user writes feedback about a payment, identified by the "id" argument,
 * and may pick a category taken from the cached shop info. For a virtual consumer whose account is
 * not active, the form also asks for an email. onCreateView builds the validators and the category
 * spinner and wires the buttons. onSubmitClicked validates the input, sends the email through
 * updateConsumer when the email form is in use, and then submitFeedback calls disputePayment.
 * handleSubmitResult runs as the callback: it clears the progress dialog, the submitting flag and
 * the disabled OK button, then shows a success or failure dialog.
 */
package app.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.validation.FormValidator;
import app.validation.EmailRule;
import app.validation.EmptyFieldRule;

import com.google.android.material.textfield.TextInputLayout;

import app.util.ErrorHelper;
import app.util.KeyboardUtils;

import app.account.WalletSdk;

import java.util.ArrayList;
import java.util.HashMap;

import net.valdeza.turunjoukkoliikenne.R;

import app.model.ApiResponse;
import app.model.PaymentRequest;

import app.auth.Matcher;
import app.auth.VirtualConsumerManager;

import app.dialogs.OkDialog;
import app.dialogs.ProgressDialog;

import app.api.ResponseCache;
import app.security.JsonHelper;

public class CustomerFeedbackFragment extends Fragment {
    private EditText feedbackText;
    /**
     * Payment id read from the "id" argument in onCreateView. It stays empty when no arguments
     * were set and is then passed to disputePayment as it is.
     */
    private String feedbackId = "";
    /**
     * Set before the dispute request and cleared in handleSubmitResult. While it is true, further
     * submitFeedback calls return without sending anything.
     */
    private boolean submitting = false;
    /**
     * Null when this fragment shows no progress dialog. showProgress creates one only while this
     * is null, and dismissProgress resets it, so this fragment shows at most one at a time.
     */
    private DialogFragment progressDialog;
    private Button okButton;
    /**
     * Rows built from the shop info. Each row is read by "description" for the spinner label and
     * by "category" for the value that is sent. Spinner positions index this list directly.
     */
    private ArrayList<HashMap<String, String>> categories;
    /**
     * Category sent with the dispute. It stays empty when there is no cached shop info or fewer
     * than two rows, because no adapter is set then and no selection ever happens.
     */
    private String category = "";
    private TextInputLayout emailLayout;
    /**
     * Non-null only for a virtual consumer with an inactive account. onSubmitClicked uses this
     * null check to decide whether an email is required.
     */
    private FormValidator formValidator;
    private EmptyFieldRule feedbackValidator;

    /**
     * Sends the email as a consumer update that skips the cache. The reply goes to
     * onEmailResponse, separately from the feedback request.
     */
    private void requestByEmail(String email) {
        HashMap<String, Object> fields = new HashMap<>();
        fields.put("email", email);
        WalletSdk.getInstance().getConsumerSession().updateConsumer(response -> onEmailResponse(response), fields, "force_skip_cache");
    }

    private void dismissProgress() {
        if(progressDialog != null)
            progressDialog.dismiss();
        progressDialog = null;
    }
    
    /**
     * The synchronized guard on submitting drops a second tap while a request is pending. The
     * button is disabled and the progress dialog shown before the network call starts.
     */
    private synchronized void submitFeedback(String feedback) {
        Matcher callback = response -> handleSubmitResult(response);

        if(submitting)
            return;

        okButton.setEnabled(false);
        submitting = true;
        showProgress();

        WalletSdk.getInstance().disputePayment(callback, feedbackId, feedback, category, "force_skip_cache");
    }

    private synchronized void handleError(final ApiResponse errorResponse) {
        if (errorResponse != null) {
            String message = "handleError : +  " + errorResponse.getDescription();
        } else
            Log.e("SettingsFF", "NO ERROR!");
    }

    /**
     * Status code 1 counts as success, and only then, with the email form active, the consumer
     * role is set. Any other code is passed to handleError. The method always returns true.
     */
    private boolean onEmailResponse(ApiResponse response) {
        if (response.getStatusCode() == 1){
            if (formValidator != null)
                WalletSdk.getInstance().setConsumerRole(true);
        } else
            handleError(response);
        return true;
    }

    /**
     * Closes the hosting activity once the user acknowledges the accepted-dispute dialog.
     */
    private void onDisputeAccepted(DialogInterface dlg, int which) {
        getActivity().finish();
    }
    
    /**
     * The pending state is reset before the activity check, so the flag and button are restored
     * even if the fragment was detached while the request ran. The method returns false only in
     * that detached case. On rejection ErrorHelper gets the first chance, and the generic failure
     * dialog appears only when it returns true.
     */
    private boolean handleSubmitResult(ApiResponse response) {
        dismissProgress();
        submitting = false;
        okButton.setEnabled(true);

        FragmentActivity activity = getActivity();
        if (activity == null)
            return false;

        if(response.isAccepted()) {
            OkDialog.showWithResIds(getActivity().getSupportFragmentManager(), 0, R.string.dispute_dlg_accept_message, (dialog, button) -> onDisputeAccepted(dialog, button));
        } else {
            if(ErrorHelper.handleError(getActivity().getSupportFragmentManager(), activity, response)) {
                OkDialog.showMessageOnly(getActivity().getSupportFragmentManager(), 0, R.string.dispute_dlg_failed_message);
            }
        }
        return true;
    }
    
    /**
     * Empty text stops here at once. With the email form active, a valid email is sent before the
     * feedback rule is checked. Example: the email is valid and the feedback rule fails, so
     * requestByEmail is sent but submitFeedback is not. With an invalid email, validate runs again
     * to show its error. Without the email form, only the feedback rule decides.
     */
    private void onSubmitClicked(View view) {
        if(feedbackText.getText().toString().isEmpty())
            return;
        boolean emailOk = false;
        if (formValidator != null && formValidator.validate(emailLayout) && emailLayout.getEditText() != null) {
            requestByEmail(emailLayout.getEditText().getText().toString());
            emailOk = true;
        }
        if (formValidator == null) {
            if (!feedbackValidator.isValid(feedbackText))
                return;
        } else if (!feedbackValidator.isValid(feedbackText) || !emailOk) {
            if (!emailOk) {
                formValidator.validate(emailLayout);
            }
            return;
        }
        submitFeedback(feedbackText.getText().toString());
    }

    /**
     * Any exception thrown while going back is caught and ignored.
     */
    private void onCancelClicked(View v) {
        try {
         Activity activity = getActivity();
         if (activity != null)
            activity.onBackPressed();
        } catch (Exception ignored){}
    }

    private void showKeyboard() {
        KeyboardUtils.showKeyboard(getActivity(), feedbackText);
    }

    /**
     * Stores the payment id under "id", which onCreateView reads back.
     */
    public static CustomerFeedbackFragment newInstance(String id) {
        CustomerFeedbackFragment fragment = new CustomerFeedbackFragment();
        Bundle args = new Bundle();
        args.putString("id", id);
        fragment.setArguments(args);
        return fragment;
    }
    
    /**
     * Does nothing when a dialog is already held or the fragment has no activity.
     */
    private void showProgress() {
        if(progressDialog == null) {
            if(getActivity() == null)
                return;
            progressDialog = ProgressDialog.showProgress(getActivity().getSupportFragmentManager());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_app_customer_feedback, container, false);

        Bundle arguments = getArguments();
        if(arguments != null)
            feedbackId = arguments.getString("id", "");

        // The feedback rule is always built. The email validator is built only for the
        // virtual-consumer case and checks both email format and emptiness.
        feedbackValidator = new EmptyFieldRule(getString(R.string.dispute_validation));
        if(VirtualConsumerManager.getInstance().isVirtualConsumerInUse() && !WalletSdk.getInstance().getConsumerSession().isAccountActive()) {
            formValidator = new FormValidator();
            formValidator.addRule(new EmailRule(getResources().getString(R.string.text_validator_invalid_email)));
            formValidator.addRule(new EmptyFieldRule(getResources().getString(R.string.text_validator_field_empty)));
        } else
            formValidator = null;

        emailLayout = rootView.findViewById(R.id.edFeedbackEmail);
        Spinner spinner = rootView.findViewById(R.id.category_spinner);
        TextView categoryTitle = rootView.findViewById(R.id.category_title);
        // Without cached shop info the spinner stays visible but gets no adapter and no listener.
        PaymentRequest shop = ResponseCache.getCachedShopInfo();
        if(shop != null) {
            categories = JsonHelper.getLocalizedEntries(shop, WalletSdk.getInstance().getCurrentLanguage());
            // The spinner appears only with two or more categories. A single category hides it,
            // and category stays empty.
            if(categories != null && categories.size() > 1){
                ArrayList<String> adapterArr = new ArrayList<>();
                for(HashMap<String, String> row : categories)
                    adapterArr.add(row.get("description"));

                if(getActivity() == null)
                    return rootView;
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                        R.layout.spinner_layout_item, adapterArr);
                // Preselects the first row's category, so a value is set even if no selection
                // event arrives.
                category = categories.get(0).get("category");
                spinner.setAdapter(adapter);
            } else {
                categoryTitle.setVisibility(View.GONE);
                spinner.setVisibility(View.GONE);
            }
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // Position i maps straight into categories, because the adapter was built from
                    // the same list in the same order.
                    HashMap<String, String> cat = categories.get(i);
                    category = cat.get("category");
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {}
            });
        }

        // Uses the same condition as the validator setup, so the email field is visible exactly
        // when formValidator is non-null.
        if(VirtualConsumerManager.getInstance().isVirtualConsumerInUse() && !WalletSdk.getInstance().getConsumerSession().isAccountActive()){
        } else
            emailLayout.setVisibility(View.GONE);

        feedbackText = rootView.findViewById(R.id.feedback);
        okButton = rootView.findViewById(R.id.buttonOk);
        okButton.setOnClickListener(this::onSubmitClicked);
        Button cancelButton = rootView.findViewById(R.id.buttonCancel);
        cancelButton.setOnClickListener(this::onCancelClicked);
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        if(feedbackText != null)
            KeyboardUtils.hideKeyboard(getActivity(), feedbackText);
    }

    @Override
    public void onResume() {
        super.onResume();
        if(feedbackText != null) {
            feedbackText.requestFocus();
            // Focuses the field now and shows the keyboard 500 ms later.
            feedbackText.postDelayed(this::showKeyboard, 500);
        }
    }
}
