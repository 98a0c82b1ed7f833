/*
 * Registration step that collects an email address and a password, checks them, and hands them on
 * through the shared registration view model. The empty-field rule is built on attach, and
 * onCreate copies any values already saved in the view model into local fields. onCreateView
 * builds the validator chain and wires listeners, and onStart writes the saved values back into
 * the inputs. The email goes through a chain of EmailRule and EmptyFieldRule, and the password
 * goes through InputValidator. Each successful check copies the typed text into a local field. The
 * Next button runs both checks and, only if both pass, stores the values in the view model and
 * calls the continue listener.
 */
package net.valdeza.turunjoukkoliikenne.activities.ui.registration;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.view.inputmethod.EditorInfo;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.lifecycle.ViewModelProvider;

import app.validation.EmailRule;
import app.validation.EmptyFieldRule;
import app.validation.FormValidator;
import app.validation.InputValidator;

import com.google.android.material.textfield.TextInputLayout;

import app.util.KeyboardUtils;

import net.valdeza.turunjoukkoliikenne.R;
import net.valdeza.turunjoukkoliikenne.activities.ui.help.HelpActivity;

public class EmailRegistrationFragment extends RegistrationStepFragment {

    /**
     * Holds the last restored or successfully validated email, not the live field text. An empty
     * string means there is nothing to restore.
     */
    private String email = "";
    private TextInputLayout emailLayout;
    private EditText emailField;
    private TextInputLayout passwordLayout;
    private EditText passwordField;
    private String password = "";

    private FormValidator validatorChain;
    private InputValidator passwordRule;
    private EmailRule emailRule;
    private EmptyFieldRule emptyFieldRule;

    private LinearLayout emailContainer;
    private LinearLayout buttonsContainer;

    protected EmailCancelListener cancelListener;
    private EmailContinueListener continueListener;

    /**
     * Obtained from the activity scope, so it is shared with the other step fragments and outlives
     * this fragment's view.
     */
    private RegistrationViewModel viewModel;

    public void setContinueListener(final EmailContinueListener listener) {
        this.continueListener = listener;
    }

    /**
     * Both attach callbacks build the empty-field rule, so it exists before setupValidators adds
     * it to the chain from onCreateView.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        emptyFieldRule = new EmptyFieldRule(getResources().getString(R.string.text_validator_field_empty));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        emptyFieldRule = new EmptyFieldRule(getResources().getString(R.string.text_validator_field_empty));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getActivity() != null) {
            ViewModelProvider viewModelProvider = new ViewModelProvider(getActivity());
            viewModel = viewModelProvider.get(RegistrationViewModel.class);
        }

        // Restoring from the view model lets a recreated step refill its inputs with values saved
        // by an earlier successful Next.
        String viewModelEmail = viewModel.getEmail().getValue();
        if (viewModelEmail != null && !viewModelEmail.isEmpty()) {
            email = viewModelEmail;
        }

        String viewModelPassword = viewModel.getPassword().getValue();
        if (viewModelPassword != null && !viewModelPassword.isEmpty()) {
            password = viewModelPassword;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_registration_email, container, false);

        String fragmentTitle = getResources().getString(R.string.registration_p_email_title);
        viewModel.getTitle().setValue(fragmentTitle);

        TextView gdprText;
        emailContainer = view.findViewById(R.id.email_view);
        // The email and button containers start hidden and are made visible at the end of
        // setupValidators.
        emailContainer.setVisibility(View.GONE);

        buttonsContainer = view.findViewById(R.id.buttons_view);
        buttonsContainer.setVisibility(View.GONE);

        gdprText = view.findViewById(R.id.registration_email_gdpr);
        gdprText.setVisibility(View.VISIBLE);

        emailLayout = view.findViewById(R.id.edRegistrationEmail);
        passwordLayout = view.findViewById(R.id.edRegistrationPassword);

        // Needs emailContainer and buttonsContainer assigned above and emptyFieldRule from
        // onAttach, so it must stay after those lookups.
        setupValidators();

        LinearLayout helpButton = view.findViewById(R.id.help_button);
        if (helpButton != null) {
            helpButton.setVisibility(View.VISIBLE);
            helpButton.setOnClickListener(this::onHelpClicked);

            helpButton.setContentDescription(getString(R.string.accessibility_help_registration));
        }
        // Both help entries open the same help topic.
        ImageView milafenHelpButton = view.findViewById(R.id.milafen_help);
        if (milafenHelpButton != null) {
            milafenHelpButton.setOnClickListener(this::onMilafenHelpClicked);
        }

        // emailField is assigned only when the layout wraps an EditText. focusFirstEmptyField
        // later dereferences it without a check.
        if (emailLayout.getEditText() != null) {
            emailField = emailLayout.getEditText();
            emailField.setOnEditorActionListener(this::onEmailEditorAction);

            emailLayout.setOnKeyListener(this::onEmailKey);
        }

        if (passwordLayout != null && passwordLayout.getEditText() != null) {
            passwordField = passwordLayout.getEditText();
            passwordField.setOnEditorActionListener(this::onPasswordEditorAction);
            passwordLayout.setOnKeyListener(this::onPasswordKey);
        }

        TextView cancelButton = view.findViewById(R.id.btnCancel);
        String cancelText = getResources().getString(R.string.registration_dlg_cancel);

        SpannableString cancelUnderline = new SpannableString(cancelText);
        // The span covers the whole label: for a six-character text it runs from index 0 to 6,
        // underlining every character.
        cancelUnderline.setSpan(new UnderlineSpan(), 0, cancelText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        cancelButton.setText(cancelUnderline);
        cancelButton.setOnClickListener(this::onCancelClicked);

        Button nextButton = (AppCompatButton) view.findViewById(R.id.btnNext);
        nextButton.setText(R.string.registration_btn_next);
        nextButton.setOnClickListener(this::onNextClicked);

        return view;
    }

    private void setupValidators() {
        // The null guards build the rules and chain only once per fragment instance. When
        // onCreateView runs again for the same fragment, the chain does not get duplicate rules.
        if (emailRule == null) {
            emailRule = new EmailRule(getResources().getString(R.string.text_validator_invalid_email));
            validatorChain = new FormValidator();
            validatorChain.addRule(emailRule);
            validatorChain.addRule(emptyFieldRule);
        }
        if (passwordRule == null) {
            passwordRule = new InputValidator(getResources());
        }

        emailContainer.setVisibility(View.VISIBLE);
        buttonsContainer.setVisibility(View.VISIBLE);
    }

    /**
     * saveInputs stores the email and password fields captured by the validate methods, so it must
     * run after validateInputs returns true.
     */
    private void submitIfValid() {
        if (validateInputs()) {
            saveInputs();
            continueListener.onContinue();
        }
    }

    private void onHelpClicked(View view) {
        Intent intent = new Intent(getActivity(), HelpActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Both help handlers pass the same topic key as an intent extra.
        intent.putExtra("HELP_TOPIC", "registration");
        startActivity(intent);
    }

    private void onMilafenHelpClicked(View view) {
        Intent intent = new Intent(getActivity(), HelpActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("HELP_TOPIC", "registration");
        startActivity(intent);
    }

    /**
     * The IME Done action hides the keyboard and checks only the email, consuming the action.
     * Other actions return false and keep their default behaviour.
     */
    private boolean onEmailEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            KeyboardUtils.hideKeyboard(getActivity(), emailField);
            validateEmail();
            return true;
        }
        return false;
    }

    private boolean onEmailKey(View v, int keyCode, KeyEvent event) {
        // Matching only ACTION_UP runs the check once per Enter press instead of once for key down
        // and once for key up.
        if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
            validateEmail();
            return true;
        }
        return false;
    }

    private boolean onPasswordEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            KeyboardUtils.hideKeyboard(getActivity(), passwordLayout);
            validatePassword();
            return true;
        }
        return false;
    }

    private boolean onPasswordKey(View v, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
            validatePassword();
            return true;
        }
        return false;
    }

    /**
     * Runs after onCreateView, so the inputs exist. Empty saved values leave whatever text the
     * views already hold.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (!email.isEmpty()) {
            setEmailText(email);
        }
        if (!password.isEmpty()) {
            setPasswordText(password);
        }
    }

    private void onCancelClicked(View v) {
        cancelListener.onCancel();
    }

    private void onNextClicked(View v) {
        submitIfValid();
    }

    void setCancelListener(final EmailCancelListener listener) {
        this.cancelListener = listener;
    }

    private void setEmailText(final String text) {
        if (emailField != null && text != null && !text.isEmpty()) {
            emailField.setText(text);
        }
    }

    private void setPasswordText(final String text) {
        if (passwordField != null && text != null && !text.isEmpty()) {
            passwordField.setText(text);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        focusFirstEmptyField();
    }

    /**
     * KEYBOARD_NOKEYS means no hardware keyboard, so the soft keyboard is shown for the focused
     * field. Focus goes to the email if it is empty, and otherwise to the password, whether or not
     * the password is filled.
     */
    private void focusFirstEmptyField() {
        Configuration config = getResources().getConfiguration();
        if (config.keyboard == Configuration.KEYBOARD_NOKEYS) {
            if (emailField.getText().toString().isEmpty()) {
                emailField.requestFocus();
                KeyboardUtils.showKeyboard(getActivity(), emailField);
            } else {
                passwordField.requestFocus();
                KeyboardUtils.showKeyboard(getActivity(), passwordField);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Hiding the keyboard on pause stops it from staying open over the next screen.
        KeyboardUtils.hideKeyboard(getActivity(), passwordLayout);
    }

    private void saveInputs() {
        viewModel.getEmail().setValue(email);
        viewModel.getPassword().setValue(password);
    }

    /**
     * Both checks are evaluated into separate variables before they are combined. The password is
     * validated even when the email fails, so both fields report at once.
     */
    private boolean validateInputs() {
        boolean isEmailValid = validateEmail();
        boolean isPasswordValid = validatePassword();

        return isEmailValid && isPasswordValid;
    }

    private boolean validateEmail() {
        if (emailLayout == null || emailLayout.getEditText() == null) {
            return false;
        }

        EditText emailInput = emailLayout.getEditText();
        // Only on success is the typed text copied into email. A failed check leaves the previous
        // value in place.
        boolean emailIsValid = validatorChain.validate(emailLayout);
        if (emailIsValid) {
            email = emailInput.getText().toString();
            return true;
        }
        return false;
    }

    private boolean validatePassword() {
        if (passwordLayout == null || passwordLayout.getEditText() == null) {
            return false;
        }

        boolean passwordIsValid = passwordRule.validate(passwordLayout);
        if (passwordIsValid) {
            // Reads passwordField, which onCreateView sets under the same condition that was
            // checked above.
            password = passwordField.getText().toString();
            return true;
        }
        return false;
    }

    /**
     * Implemented by the host to leave the email step; set through setCancelListener.
     */
    interface EmailCancelListener {
        void onCancel();
    }

    /**
     * Implemented by the host and called only after both inputs pass validation and have been
     * saved to the view model.
     */
    public interface EmailContinueListener {
        void onContinue();
    }
}
