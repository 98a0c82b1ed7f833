/*
 * Registration step that collects a phone number, formats it, and stores it in the shared
 * registration view model. onCreate restores a previously saved phone and builds the formatter and
 * the empty-field rule. onStart puts either that phone or the formatter's default prefix into the
 * input, and onResume focuses the input after a short delay. The Next button, the IME Done action
 * and the Enter key each check the number with the formatter, keep its formatted form in phone,
 * and call continueIfValid. continueIfValid applies the empty-field rule, formats again, saves the
 * number to the view model and calls the continue listener.
 */
package net.valdeza.turunjoukkoliikenne.activities.ui.registration;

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
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.lifecycle.ViewModelProvider;

import app.validation.EmptyFieldRule;

import com.google.android.material.textfield.TextInputLayout;

import app.util.KeyboardUtils;
import app.util.PhoneFormatter;

import net.valdeza.turunjoukkoliikenne.R;
import net.valdeza.turunjoukkoliikenne.activities.ui.help.HelpActivity;

public class PhoneRegistrationFragment extends RegistrationStepFragment {

    private TextInputLayout phoneLayout;
    private EditText phoneField;
    private PhoneFormatter phoneFormatter;
    private EmptyFieldRule emptyFieldRule;

    private AppCompatButton nextButton;

    private PhoneCancelListener cancelListener;
    private PhoneContinueListener continueListener;

    /**
     * Formatted phone number, restored from the view model or set by the last accepted input. An
     * empty string means none yet.
     */
    private String phone = "";

    private RegistrationViewModel viewModel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getActivity() != null) {
            ViewModelProvider viewModelProvider = new ViewModelProvider(getActivity());
            viewModel = viewModelProvider.get(RegistrationViewModel.class);
        }
        // Created before the view, because onStart and every submit path call into it.
        phoneFormatter = new PhoneFormatter();

        String viewModelPhone = viewModel.getPhone().getValue();
        if (viewModelPhone != null && !viewModelPhone.isEmpty()) {
            phone = viewModelPhone;
        }

        emptyFieldRule = new EmptyFieldRule(getResources().getString(R.string.text_validator_field_empty));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_registration_phone, container, false);

        String fragmentTitle = getResources().getString(R.string.registration_p_phone_title);
        viewModel.getTitle().setValue(fragmentTitle);

        phoneLayout = view.findViewById(R.id.edRegistrationPhone);
        phoneLayout.setOnKeyListener(this::onPhoneKey);
        if (phoneLayout.getEditText() != null) {
            phoneField = phoneLayout.getEditText();
            phoneField.setOnEditorActionListener(this::onPhoneEditorAction);
        }

        // The saved phone is written here and again in onStart, where the cursor is also moved to
        // the end.
        if (!phone.isEmpty()) {
            phoneField.setText(phone);
        }

        LinearLayout helpButton = view.findViewById(R.id.help_button);
        if (helpButton != null) {
            helpButton.setVisibility(View.VISIBLE);
            helpButton.setOnClickListener(this::onHelpClicked);
            helpButton.setContentDescription(getString(R.string.accessibility_help_registration));
        }

        TextView cancelButton = view.findViewById(R.id.btnCancel);
        String cancelText = getResources().getString(R.string.registration_dlg_cancel);

        SpannableString cancelUnderline = new SpannableString(cancelText);
        cancelUnderline.setSpan(new UnderlineSpan(), 0, cancelText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        cancelButton.setText(cancelUnderline);
        cancelButton.setOnClickListener(this::onCancelClicked);

        nextButton = view.findViewById(R.id.btnNext);
        nextButton.setOnClickListener(this::onNextClicked);

        return view;
    }

    /**
     * Enter is consumed only when the number passes the formatter check. An invalid number returns
     * false and leaves the key to default handling.
     */
    private boolean onPhoneKey(View view, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
            if (phoneLayout != null && phoneFormatter.isValid(phoneLayout) && phoneLayout.getEditText() != null) {
                String phone = phoneFormatter.format(phoneLayout.getEditText().getText().toString());
                this.phone = phone;

                continueIfValid();
                return true;
            }

        }
        return false;
    }

    private boolean onPhoneEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            KeyboardUtils.hideKeyboard(getActivity(), phoneField);

            // Unlike the Enter key path, the Done action is consumed even when the number fails
            // the formatter check.
            if (phoneLayout != null && phoneFormatter.isValid(phoneLayout) && phoneLayout.getEditText() != null) {
                String phone = phoneFormatter.format(phoneLayout.getEditText().getText().toString());
                this.phone = phone;

                continueIfValid();
            }
            return true;
        }
        return false;
    }

    /**
     * Needs a continue listener, a view model and a non-empty field. validatePhone formats the
     * text again before it is saved, so the stored value always comes from the current field text.
     */
    private void continueIfValid() {
        if (continueListener != null && viewModel != null && validatePhone()) {
            viewModel.getPhone().setValue(phone);
            continueListener.onContinue();
        }
    }

    private void onHelpClicked(View view) {
        Intent intent = new Intent(getActivity(), HelpActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("HELP_TOPIC", "registration");
        startActivity(intent);
    }

    private void onCancelClicked(View v) {
        cancelListener.onCancel();
    }

    private void onNextClicked(View v) {
        if (phoneLayout != null && phoneFormatter.isValid(phoneLayout) && phoneLayout.getEditText() != null) {
            String phone = phoneFormatter.format(phoneLayout.getEditText().getText().toString());
            this.phone = phone;

            continueIfValid();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        KeyboardUtils.hideKeyboard(getActivity(), phoneField);
    }

    @Override
    public void onResume() {
        super.onResume();
        Configuration config = getResources().getConfiguration();
        // The button label is reset on every resume.
        nextButton.setText(R.string.registration_btn_next);

        if (phoneField != null) {
            // Focus is posted to the field's message queue with a 100 ms delay rather than
            // requested at once. The configuration is read now and passed along.
            phoneField.postDelayed(() -> focusPhoneField(config), 100);
        }
    }

    private void focusPhoneField(Configuration config) {
        phoneField.requestFocus();
        // Places the cursor after any existing text, such as a prefilled prefix.
        phoneField.setSelection(phoneField.getText().length());
        if (config.keyboard == Configuration.KEYBOARD_NOKEYS) {
            KeyboardUtils.showKeyboard(getActivity(), phoneField);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // With no saved phone, the formatter's default prefix is inserted so that typing continues
        // after it.
        if (phone.isEmpty()) {
            setPhoneText(phoneFormatter.getDefaultPrefix());
            phoneField.setSelection(phoneField.getText().length());
        } else {
            setPhoneText(phone);
        }
    }

    void setCancelListener(final PhoneCancelListener listener) {
        this.cancelListener = listener;
    }

    public void setContinueListener(final PhoneContinueListener listener) {
        this.continueListener = listener;
    }

    private void setPhoneText(final String text) {
        // Null or empty text is ignored, so an empty default prefix leaves the field unchanged.
        if (phoneField != null && text != null && !text.isEmpty()) {
            phoneField.setText(text);
            phoneField.setSelection(phoneField.getText().length());
        }
    }

    /**
     * Returns false when the layout is missing. On a failed empty check the cursor is moved to the
     * end of the field, and on success phone gets the freshly formatted text.
     */
    private boolean validatePhone() {
        if (phoneLayout != null) {
            boolean phoneIsValid = emptyFieldRule.validate(phoneLayout);
            if (phoneIsValid) {
                phone = phoneFormatter.format(phoneField.getText().toString());
                return true;
            } else {
                phoneField.setSelection(phoneField.getText().length());
                return false;
            }

        }
        return false;
    }

    interface PhoneCancelListener {
        void onCancel();
    }

    public interface PhoneContinueListener {
        void onContinue();
    }
}
