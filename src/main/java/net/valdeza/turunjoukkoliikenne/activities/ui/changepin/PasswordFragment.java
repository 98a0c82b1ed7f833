/*
 * Lets the user prove identity before a PIN change by password, or by Google sign-in when the
 * consumer session and the SHOW_GOOGLE_LOGIN flag allow it. A valid password is stored in the
 * shared ChangePinViewModel and startChangePin begins the server check. A Google account is
 * wrapped in an AuthResult and passed to onGoogleAccount instead. Server errors come back through
 * the view model's error message, which this fragment observes and shows, while success is handled
 * by ChangePinActivity's state observer.
 */
package net.valdeza.turunjoukkoliikenne.activities.ui.changepin;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import app.account.WalletSdk;
import app.dialogs.MessageDialog;
import app.util.KeyboardUtils;

import app.validation.InputValidator;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.material.textfield.TextInputLayout;

import base.AuthResult;

import net.valdeza.turunjoukkoliikenne.R;
import net.valdeza.turunjoukkoliikenne.views.GoogleSignInView;

import config.FeatureFlags;

public class PasswordFragment extends Fragment {
	private ChangePinViewModel viewModel;
	private TextInputLayout passwordInputLayout;
	private TextView errorMessageView;
	private InputValidator validator;
	private EditText passwordEditText;

	/**
	 * A null account means sign-in failed: a dialog is shown and the view model is not called.
	 */
	private void onGoogleSignIn(GoogleSignInAccount account) {
		if (account != null) {
			AuthResult authResult = AuthResult.create(account.getEmail(), account.getIdToken(), 2);

			viewModel.onGoogleAccount(authResult);
		} else {
			MessageDialog.showMessage(getActivity().getSupportFragmentManager(), R.string.dlg_login_failed_title, R.string.dlg_login_failed_message);
		}
	}

	/**
	 * Null leaves the shown text; an empty string hides the view and any other message shows it.
	 */
	private void showError(String message) {
		if (message == null) {
			return;
		}

		errorMessageView.setText(message);

		if (!message.isEmpty())
			errorMessageView.setVisibility(View.VISIBLE);
		else
			errorMessageView.setVisibility(View.GONE);
	}

	private boolean onPasswordKey(View view, int keyCode, KeyEvent event) {
		// Submits only on ENTER key-up, so one press submits once. Other keys pass on to the field.
		if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
			submitPassword();
		}

		// Returning true for every ENTER event consumes both down and up, so the field doesn't
		// also handle the key.
		return keyCode == KeyEvent.KEYCODE_ENTER;
	}

	private void onNextClick(View view) {
		submitPassword();
	}

	public static PasswordFragment newInstance() {

		PasswordFragment fragment = new PasswordFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * Does nothing when the input layout wasn't found or validation fails; the password goes into
	 * the view model first because doChangePin reads it there.
	 */
	private void submitPassword() {
		if (passwordInputLayout != null) {
			if (validatePassword(passwordInputLayout)) {
				String password = passwordEditText.getText().toString();
				viewModel.getPassword().setValue(password);
				viewModel.startChangePin();
			}
		}
	}

	public boolean validatePassword(TextInputLayout passwordInputLayout) {
		return validator.validate(passwordInputLayout);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Created on attach since it needs resources; validatePassword depends on it.
		this.validator = new InputValidator(getResources());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getActivity() != null) {
			this.viewModel = new ViewModelProvider(getActivity()).get(ChangePinViewModel.class);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
													 ViewGroup container,
													 Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_enter_password, container, false);

		errorMessageView = root.findViewById(R.id.errorMessage);

		// Tied to the view lifecycle, so a recreated view gets one observer, and LiveData hands it
		// the latest message once it becomes active.
		viewModel.getErrorMessage().observe(getViewLifecycleOwner(), this::showError);

		TextView infoMessage = root.findViewById(R.id.infoMessage);
		// The info message shows only when FromAcceptPurchase was true; null counts as false.
		boolean purchaseFlow = viewModel.getPurchaseFlow().getValue() == Boolean.TRUE;

		if (purchaseFlow) infoMessage.setVisibility(View.VISIBLE);
		else infoMessage.setVisibility(View.GONE);

		passwordInputLayout = root.findViewById(R.id.passwordInput);

		if (passwordInputLayout != null) {
			passwordEditText = passwordInputLayout.getEditText();
			passwordEditText.setOnKeyListener(this::onPasswordKey);
		}

		AppCompatButton button = root.findViewById(R.id.nextButton);
		button.setOnClickListener(this::onNextClick);

		// Password entry shows when the session state is valid and Google when it is active; the
		// 'or' label and both headings show only when both hold.
		boolean isPasswordEnabled = WalletSdk.getInstance().getConsumerSession().getState().isValid();
		boolean isGoogleEnabled = WalletSdk.getInstance().getConsumerSession().getState().isActive();

		ViewGroup enterPasswordLayout = root.findViewById(R.id.enterPasswordLayout);
		TextView orLabel = root.findViewById(R.id.orLabel);
		GoogleSignInView googleSignInView = root.findViewById(R.id.googleSignInView);
		TextView googleLoginTitle = root.findViewById(R.id.googleLoginTitle);
		TextView passwordHeading = root.findViewById(R.id.passwordHeading);

		if (isPasswordEnabled && isGoogleEnabled) {
			orLabel.setVisibility(View.VISIBLE);
			passwordHeading.setVisibility(View.VISIBLE);
			googleLoginTitle.setVisibility(View.VISIBLE);
		} else {
			orLabel.setVisibility(View.GONE);
		}

		if (!isPasswordEnabled) {
			passwordHeading.setVisibility(View.GONE);
			enterPasswordLayout.setVisibility(View.GONE);
		}

		// Google sign-in also needs the SHOW_GOOGLE_LOGIN flag; the listener and result registry
		// are set before prepareSignIn.
		if (FeatureFlags.getInstance().isEnabled("SHOW_GOOGLE_LOGIN") && isGoogleEnabled) {
			googleSignInView.setOnGoogleSignInCompleteListener(this::onGoogleSignIn);
			googleSignInView.setResultRegistry(requireActivity().getActivityResultRegistry());
			googleSignInView.prepareSignIn();
			googleSignInView.setVisibility(View.VISIBLE);
		} else {
			googleSignInView.setVisibility(View.GONE);
			googleLoginTitle.setVisibility(View.GONE);
		}

		return root;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Only without a hardware keyboard: the cursor moves to the end, the field takes focus and
		// the soft keyboard opens.
		if (getResources().getConfiguration().keyboard == Configuration.KEYBOARD_NOKEYS) {
			passwordEditText.setSelection(passwordEditText.getText().length());
			passwordEditText.requestFocus();
			KeyboardUtils.showKeyboard(getActivity(), passwordEditText);
		}
	}
}
