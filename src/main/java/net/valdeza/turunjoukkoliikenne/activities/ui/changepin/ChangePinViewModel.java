package net.valdeza.turunjoukkoliikenne.activities.ui.changepin;

import android.util.Log;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.p_2;

import account.AccountService;
import app.auth.Matcher;
import app.model.ApiResponse;

import login.AuthResult;

import errors.ErrorUtils;

import net.valdeza.turunjoukkoliikenne.R;

public class ChangePinViewModel extends ViewModel {

	/**
	 * Values are not in flow order: ENTERING_NEW_PIN is 2 and BUSY is 3. Literals in this class
	 * rely on them: 3 is BUSY, 4 COMPLETE and 5 ERROR.
	 */
	public static final int STATE_ENTERING = 0;
	public static final int STATE_ENTERING_PASSWORD = 1;
	public static final int STATE_BUSY = 3;
	public static final int STATE_COMPLETE = 4;
	public static final int STATE_ENTERING_NEW_PIN = 2;
	public static final int STATE_ERROR = 5;

	private p_2<Integer> stateLiveData;
	private p_2<String> errorMessageLiveData;
	private p_2<Boolean> purchaseFlowLiveData;
	private p_2<Boolean> inProgressLiveData;
	private p_2<Boolean> pinSuccessLiveData;
	private p_2<String> passwordLiveData;
	/**
	 * One callback serves both the password and the Google path, so both end in onChangeResult.
	 */
	private final Matcher callback =
					response -> this.onChangeResult(response);

	public ChangePinViewModel() {
	}

	private boolean doChangePin() {
		// The login identity is sent together with the password entered in PasswordFragment.
		String phoneNumber = AccountService.getInstance().getLoginIdentity();
		String password = getPassword().f();
		AccountService.getInstance().submitConsumerForm(this.callback, phoneNumber, password, null);

		return true;
	}

	private boolean onChangeResult(ApiResponse response) {
		int statusCode = response.getStatusCode();
		// Any status other than 1 is handled as a failure.
		if (statusCode == 0 || statusCode != 1) {
			ErrorUtils.ErrorInfo errorInfo = response.getResponseHandler();
			int errorCode = response.getResultCode();
			Log.e("ChangePinViewModel", "onComplete error code: " + errorCode);
			getInProgress().n(false);
			String message = errorInfo.getMessage();
			// Error code 1, and codes 8193 or 5, replace the response message with fixed strings.
			if (errorCode == 1) {
				message = AccountService.getInstance().getContext().getResources().getString(R.string.startup_no_network_no_user_msg);
			}

			if (errorCode == 8193 || errorCode == 5) {
				message = AccountService.getInstance().getContext().getResources().getString(R.string.dlg_login_failed_title);
			}

			getState().n(5);
			getErrorMessage().n(message);
			Log.e("ChangePinViewModel", "onComplete: " + message);
		} else {
			getState().n(4);
		}

		return true;
	}

	/**
	 * Created on first use, so every caller gets the same instance for the life of this view
	 * model.
	 */
	p_2<Integer> getState() {
		if (stateLiveData == null) {
			stateLiveData = new p_2<>();
		}

		return stateLiveData;
	}

	public void onGoogleAccount(AuthResult authResult) {
		// An invalid AuthResult goes straight from BUSY to ERROR, with no server call and no new
		// error message.
		getState().n(3);
		if (authResult.isValid()) {
			AccountService.getInstance().getConsumerData(callback,
							authResult.getIdToken(),
							authResult.getEmail(),
							"google",
							null);
		} else {
			getState().n(5);
		}
	}

	p_2<String> getErrorMessage() {
		if (errorMessageLiveData == null) {
			errorMessageLiveData = new p_2<>();
		}

		return errorMessageLiveData;
	}

	void startChangePin() {
		// BUSY is set before AccountService runs doChangePin, so the loading dialog covers the
		// request.
		getState().n(ChangePinViewModel.STATE_BUSY);
		AccountService.getInstance().runOnlineCallback(() -> doChangePin());
	}


	p_2<Boolean> getPurchaseFlow() {
		if (purchaseFlowLiveData == null) {
			purchaseFlowLiveData = new p_2<>();
		}

		return purchaseFlowLiveData;
	}

	p_2<Boolean> getInProgress() {
		if (inProgressLiveData == null) {
			inProgressLiveData = new p_2<>();
		}

		return inProgressLiveData;
	}

	p_2<Boolean> getPinSuccess() {
		if (pinSuccessLiveData == null) {
			pinSuccessLiveData = new p_2<>();
		}

		return pinSuccessLiveData;
	}

	p_2<String> getPassword() {
		if (passwordLiveData == null) {
			passwordLiveData = new p_2<>();
		}

		return passwordLiveData;
	}
}
