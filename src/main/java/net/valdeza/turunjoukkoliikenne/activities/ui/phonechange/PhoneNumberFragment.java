/*
 * Collects a phone number: the input is prefilled with the formatter's default prefix, and either
 * the Next button or releasing Enter validates the text, normalizes it and passes it to the
 * listener set by the host. The fragment shares the activity-scoped view model with its host and
 * watches its status, reporting errors when it becomes -1. A code-31 error shows a validation
 * dialog that refocuses the input on OK, and any other code goes to the generic error handler.
 */
package net.valdeza.turunjoukkoliikenne.activities.ui.phonechange;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.textfield.TextInputLayout;
import com.squareup.picasso.NetworkPolicy;

import app.activation.PhoneActivationViewModel;
import app.dialogs.OkDialog;
import errors.ErrorUtils.ErrorInfo;
import app.model.ApiResponse;
import app.util.ErrorHelper;
import app.util.KeyboardUtils;
import app.util.PhoneFormatter;
import app.util.PicassoHelper;

import net.valdeza.turunjoukkoliikenne.R;

public class PhoneNumberFragment extends Fragment {
    /**
     * Obtained from the activity scope, so it is the same instance PhoneChangeActivity observes;
     * it stays null if no activity was attached in onCreate.
     */
    private PhoneActivationViewModel viewModel;
    private TextInputLayout phoneInputLayout;
    private EditText phoneEditText;
    private AppCompatButton nextButton;
    private PhoneNumberListener listener;
    /**
     * Last normalized number handed to the listener; overwritten on each valid submission.
     */
    private String phoneNumber = "";
    private PhoneFormatter phoneHelper;

    private void showRegistrationError() {
        Integer state = viewModel.getStatusLiveData().getValue();
        if (state == null) return;
        // The host only dismisses its dialog for -1, so the message for that status is shown here.
        if (state == -1) {
            ApiResponse operation = viewModel.getOperation();
            if (operation == null) {
                return;
            }
            ErrorInfo errorInfo = operation.getResponseHandler();
            if (errorInfo == null) {
                return;
            }
            // Code 31 gets a validation message whose OK refocuses the input; ErrorHelper receives
            // the whole operation for every other code.
            if (errorInfo.getCode() == 31) {
                String message = ErrorHelper.getValidationMessage(errorInfo, getActivity());
                OkDialog.showWithText(getParentFragmentManager(), message, this::focusPhoneInput);
            } else {
                ErrorHelper.handleError(getParentFragmentManager(), getActivity(), operation);
            }
        }
    }

    private void focusPhoneInput(DialogInterface dialog, int which) {
        EditText phoneEditText = phoneInputLayout.getEditText();
        if (phoneEditText != null) {
            phoneEditText.requestFocus();
        }
    }

    private void onStateChanged(Integer state) {
        showRegistrationError();
    }

    private boolean onEnterKey(View v, int keyCode, KeyEvent event) {
        // Only the release is acted on, so one Enter stroke submits once and not again for the
        // press.
        if ((keyCode == KeyEvent.KEYCODE_ENTER) &&
                (event.getAction() == KeyEvent.ACTION_UP)) {
            // Enter key made an action event. Make same action as if button would be pressed.
            if (phoneInputLayout == null || !phoneHelper.isValid(phoneInputLayout) ||
                    phoneInputLayout.getEditText() == null) {
                // Returning false leaves the key unconsumed, so the field handles Enter as usual
                // when the input is invalid.
                return false;
            }
            // The raw text is normalized by the formatter before it leaves the fragment.
            phoneNumber = phoneHelper.format(phoneInputLayout.getEditText().getText().toString());
            notifyListener();
            return true;
        }
        return false;
    }

    private void onNextClick(View v) {
        // Invalid input ends the click silently here; isValid is given the whole layout rather
        // than only the text.
        if (phoneEditText == null || !phoneHelper.isValid(phoneInputLayout)) {
            return;
        }
        // As on the Enter path, the text is checked for validity and normalized.
        phoneNumber = phoneHelper.format(phoneEditText.getText().toString());
        notifyListener();
    }

    public static PhoneNumberFragment newInstance() {
        return new PhoneNumberFragment();
    }

    private void notifyListener() {
        // Without a listener the number is still stored in phoneNumber, but nothing is submitted.
        if (listener != null) {
            listener.onPhoneNumberEntered(phoneNumber);
        }
    }

    public interface PhoneNumberListener {
        void onPhoneNumberEntered(String phoneNumber);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActivity() != null) {
            viewModel = new ViewModelProvider(getActivity()).get(PhoneActivationViewModel.class);
        }
        phoneHelper = new PhoneFormatter();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, final ViewGroup container,
            Bundle savedInstanceState) {
        View phoneChangeFragmentView = inflater.inflate(R.layout.phone_change_fragment, container, false);
        phoneInputLayout = phoneChangeFragmentView.findViewById(R.id.phone_validator_input_layout);
        phoneEditText = phoneInputLayout.getEditText();
        ImageView topImage = phoneChangeFragmentView.findViewById(R.id.phoneChangeBackgroundImage);
        // The offline network policy makes Picasso serve the image from its cache without a
        // network request.
        PicassoHelper.load(getContext(), topImage, "background_main", NetworkPolicy.OFFLINE);
        // Tied to the view lifecycle, so the observer goes away with the view and a new view does
        // not add duplicates.
        viewModel.getStatusLiveData().observe(getViewLifecycleOwner(), this::onStateChanged);
        nextButton = phoneChangeFragmentView.findViewById(R.id.btnNext);
        phoneEditText.setOnKeyListener(this::onEnterKey);
        nextButton.setOnClickListener(this::onNextClick);
        return phoneChangeFragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume resets the field to the default prefix, dropping any text typed before the
        // fragment was paused.
        String savedPhoneNumber = phoneHelper.getDefaultPrefix();
        nextButton.setText(R.string.registration_btn_next);
        phoneEditText.setText(savedPhoneNumber);
        // Cursor goes after the prefix so typing continues from it.
        phoneEditText.setSelection(phoneEditText.getText().length());
        phoneEditText.requestFocus();
        KeyboardUtils.showKeyboard(getActivity(), phoneEditText);
    }

    public void setListener(PhoneNumberListener listener) {
        this.listener = listener;
    }
}
