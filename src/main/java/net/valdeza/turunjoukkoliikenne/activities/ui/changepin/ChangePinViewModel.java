/*
 * Holds the change-pin flow's shared state as lazily created LiveData used by the activity and
 * both step fragments. A password check goes through startChangePin, then doChangePin once
 * WalletSdk is online, and a Google sign-in goes through onGoogleAccount. Both submit with one
 * callback into onChangeResult, which sets STATE_COMPLETE, or STATE_ERROR plus an error message.
 */
package net.valdeza.turunjoukkoliikenne.activities.ui.changepin;

import android.util.Log;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.MutableLiveData;

import app.account.WalletSdk;
import app.auth.Matcher;
import app.model.ApiResponse;

import base.AuthResult;

import errors.ErrorUtils;

import net.valdeza.turunjoukkoliikenne.R;

public class ChangePinViewModel extends ViewModel {

	/**
	 * Values observed by ChangePinActivity.onStateChanged; onChangeResult and onGoogleAccount set
	 * the raw numbers 3, 4 and 5, equal to STATE_BUSY, STATE_COMPLETE and STATE_ERROR.
	 */
	public static final int STATE_ENTERING = 0;
	public static final int STATE_ENTERING_PASSWORD = 1;
	public static final int STATE_BUSY = 3;
	public static final int STATE_COMPLETE = 4;
	public static final int STATE_ENTERING_NEW_PIN = 2;
	public static final int STATE_ERROR = 5;

	private MutableLiveData<Integer> stateLiveData;
	private MutableLiveData<String> errorMessageLiveData;
	private MutableLiveData<Boolean> purchaseFlowLiveData;
	private MutableLiveData<Boolean> inProgressLiveData;
	private MutableLiveData<Boolean> pinSuccessLiveData;
	private MutableLiveData<String> passwordLiveData;
	private final Matcher callback =
					response -> this.onChangeResult(response);

	public ChangePinViewModel() {
	}

	/**
	 * Reads the password from getPassword(), so PasswordFragment sets it before calling
	 * startChangePin.
	 */
	private boolean doChangePin() {
		String phoneNumber = WalletSdk.getInstance().getLoginIdentity();
		String password = getPassword().getValue();
		WalletSdk.getInstance().submitConsumerForm(this.callback, phoneNumber, password, null);

		return true;
	}

	/**
	 * Any status other than 1 is an error. The handler's message is used unless the result code is
	 * 1 (no-network text) or 8193 or 5 (login-failed title). State goes to ERROR before the
	 * message is set, so the activity reacts first.
	 */
	private boolean onChangeResult(ApiResponse response) {
		int statusCode = response.getStatusCode();
		if (statusCode == 0 || statusCode != 1) {
			ErrorUtils.ErrorInfo errorInfo = response.getResponseHandler();
			int errorCode = response.getResultCode();
			Log.e("ChangePinViewModel", "onComplete error code: " + errorCode);
			getInProgress().setValue(false);
			String message = errorInfo.getMessage();
			if (errorCode == 1) {
				message = WalletSdk.getInstance().getContext().getResources().getString(R.string.startup_no_network_no_user_msg);
			}

			if (errorCode == 8193 || errorCode == 5) {
				message = WalletSdk.getInstance().getContext().getResources().getString(R.string.dlg_login_failed_title);
			}

			getState().setValue(5);
			getErrorMessage().setValue(message);
			Log.e("ChangePinViewModel", "onComplete: " + message);
		} else {
			getState().setValue(4);
		}

		return true;
	}

	/**
	 * Each getter creates its LiveData on first call, so callers never see a null holder, though
	 * its value starts null.
	 */
	MutableLiveData<Integer> getState() {
		if (stateLiveData == null) {
			stateLiveData = new MutableLiveData<>();
		}

		return stateLiveData;
	}

	/**
	 * Without credentials it goes to ERROR without setting a message, so PasswordFragment shows
	 * nothing new.
	 */
	public void onGoogleAccount(AuthResult authResult) {
		getState().setValue(3);
		if (authResult.hasCredentials()) {
			WalletSdk.getInstance().getConsumerData(callback,
							authResult.getToken(),
							authResult.getUserId(),
							"google",
							null);
		} else {
			getState().setValue(5);
		}
	}

	MutableLiveData<String> getErrorMessage() {
		if (errorMessageLiveData == null) {
			errorMessageLiveData = new MutableLiveData<>();
		}

		return errorMessageLiveData;
	}

	/**
	 * setValue must run on the main thread, so this is called from UI handlers.
	 */
	void startChangePin() {
		getState().setValue(ChangePinViewModel.STATE_BUSY);
		WalletSdk.getInstance().runOnlineCallback(() -> doChangePin());
	}


	MutableLiveData<Boolean> getPurchaseFlow() {
		if (purchaseFlowLiveData == null) {
			purchaseFlowLiveData = new MutableLiveData<>();
		}

		return purchaseFlowLiveData;
	}

	MutableLiveData<Boolean> getInProgress() {
		if (inProgressLiveData == null) {
			inProgressLiveData = new MutableLiveData<>();
		}

		return inProgressLiveData;
	}

	MutableLiveData<Boolean> getPinSuccess() {
		if (pinSuccessLiveData == null) {
			pinSuccessLiveData = new MutableLiveData<>();
		}

		return pinSuccessLiveData;
	}

	MutableLiveData<String> getPassword() {
		if (passwordLiveData == null) {
			passwordLiveData = new MutableLiveData<>();
		}

		return passwordLiveData;
	}
}
