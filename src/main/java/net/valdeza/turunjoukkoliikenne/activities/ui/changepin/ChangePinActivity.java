/*
 * Runs a PIN change in one container, swapping step fragments as the shared ChangePinViewModel's
 * state changes. onCreate reads the launch extras and picks the first step. A virtual consumer
 * gets old-PIN entry, or an immediate cancel during a purchase flow, and any other consumer gets
 * password entry. The state observer drives the loading dialog and the shown fragment. The
 * pin-success observer leads to the new-PIN step or to a logout dialog, and a new PIN being set
 * finishes with RESULT_OK.
 */
package net.valdeza.turunjoukkoliikenne.activities.ui.changepin;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;

import app.account.WalletSdk;
import app.auth.VirtualConsumerManager;
import app.dialogs.MessageDialog;
import app.dialogs.ProgressDialog;
import app.ui.PinEntryFragment;
import app.util.KeyboardUtils;
import app.util.LocaleHelper;
import app.util.PicassoHelper;
import app.util.StatusBarHelper;

import com.squareup.picasso.NetworkPolicy;

import net.valdeza.turunjoukkoliikenne.R;
import net.valdeza.turunjoukkoliikenne.activities.ui.appstart.AppStartActivity;

public class ChangePinActivity extends AppCompatActivity {

	private ChangePinViewModel viewModel;
	/**
	 * Non-null only while a progress dialog is showing, which keeps repeated STATE_BUSY values
	 * from stacking dialogs.
	 */
	private DialogFragment loadingDialog = null;
	/**
	 * When false, back finishes with RESULT_CANCELED instead of the default back handling.
	 */
	private boolean backButtonEnabled = false;
	ImageView backgroundImage;

	private void dismissLoadingDialog() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}

		loadingDialog = null;
	}

	private boolean finishAfterLoggedIn() {
		finish();

		return true;
	}

	private boolean finishAfterLoggedOut() {
		finish();

		return true;
	}

	/**
	 * Dismiss listener of the logout dialog: it relaunches app start as a cleared task, then
	 * closes this activity through WalletSdk, offline for a virtual consumer and via the online
	 * callback otherwise. Exceptions are only logged.
	 */
	private void onLogoutConfirmed(DialogInterface dialog) {
		try {
			restartAppStart();

			if (VirtualConsumerManager.getInstance().isVirtualConsumerInUse()) {
				WalletSdk.getInstance().runWhenOffline(this::finishAfterLoggedIn);
			} else {
				WalletSdk.getInstance().runOnlineCallback(this::finishAfterLoggedOut);
			}
		} catch (Exception e) {
			Log.e("ChangePinActivity", "Exception " + e.getMessage());
		}
	}

	private void onPinAccepted(Boolean inProgress) {
		if (inProgress == Boolean.TRUE) {
			showSetNewPinFragment();
		}
	}

	/**
	 * OldPinFragment sets true after a correct PIN and false once max attempts are reached;
	 * anything but TRUE opens the logout dialog.
	 */
	private void onPinVerified(Boolean pinSuccess) {
		if (pinSuccess == Boolean.TRUE) {
			showSetNewPinFragment();
		} else {
			showLogoutDialog();
		}
	}

	/**
	 * The flag is ignored: any result from PinEntryFragment turns remember-me on and returns
	 * RESULT_OK.
	 */
	private void onNewPinSet(boolean pinSuccess) {
		Intent intent = new Intent();
		setResult(RESULT_OK, intent);
		WalletSdk.getInstance().setRememberMe(true);
		finish();
	}

	/**
	 * The activity's launch extras replace the empty bundle newInstance set; replace leaves one
	 * step in the container and adds no back stack entry.
	 */
	private void showOldPinFragment() {
		OldPinFragment fragment = OldPinFragment.newInstance();
		fragment.setArguments(getIntent().getExtras());

		getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.container, fragment, "EnterOldPinFragment")
				.commit();
	}

	private void showPasswordFragment() {
		PasswordFragment fragment = PasswordFragment.newInstance();
		fragment.setArguments(getIntent().getExtras());

		getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.container, fragment, "EnterPasswordFragment")
				.commit();
	}

	private void showLoadingDialog() {
		if (loadingDialog == null) {
			loadingDialog = ProgressDialog.showProgress(getSupportFragmentManager());
		}
	}

	/**
	 * NEW_TASK with CLEAR_TASK drops this activity's task, so the change-pin screens leave the
	 * history.
	 */
	private synchronized void restartAppStart() {
		Intent intent = new Intent(this, AppStartActivity.class);
		intent.putExtra("appStartActivityNextStage", 7);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
	}

	private synchronized void restartAppWithOtpRotten() {
		Intent intent = new Intent(this, AppStartActivity.class);
		intent.putExtra("appStartActivityNextStage", 13);
		intent.putExtra("consumerOTPRotten", true);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);

		// This activity is closed once app start has been launched.
		finish();
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(LocaleHelper.wrap(newBase));
	}

	/**
	 * Restarts only during a purchase flow; otherwise the error stays on screen through
	 * PasswordFragment's error message observer.
	 */
	public void restartIfOtpRotten() {
		if (viewModel.getPurchaseFlow().getValue() == Boolean.TRUE)
			restartAppWithOtpRotten();
	}

	/**
	 * Logout hangs on dismissal, not on a button, so closing the dialog in any way logs out.
	 */
	public void showLogoutDialog() {
		try {
			MessageDialog.showMessage(
							getSupportFragmentManager(),
							0,
							R.string.dlg_pin_logout_message)

					.setOnDismissListener(this::onLogoutConfirmed);
		} catch (Exception e) {
			Log.e("ChangePinActivity", "Exception " + e.getMessage());
		}
	}

	/**
	 * Example: startChangePin sets STATE_BUSY (3), showing the progress dialog; a successful
	 * response sets STATE_COMPLETE (4), which dismisses it and shows the new-PIN fragment. Null
	 * and unknown values do nothing.
	 */
	public void onStateChanged(Integer state) {
		if (state == null)
			return;

		switch (state) {
			// The entry states dismiss any loading dialog first.
			case ChangePinViewModel.STATE_ENTERING:
				dismissLoadingDialog();
				showOldPinFragment();
				break;

			case ChangePinViewModel.STATE_ENTERING_PASSWORD:
				dismissLoadingDialog();
				showPasswordFragment();
				break;

			case ChangePinViewModel.STATE_BUSY:
				showLoadingDialog();
				break;

			case ChangePinViewModel.STATE_ENTERING_NEW_PIN:
			case ChangePinViewModel.STATE_COMPLETE:
				dismissLoadingDialog();
				showSetNewPinFragment();
				break;

			case ChangePinViewModel.STATE_ERROR:
				dismissLoadingDialog();
				restartIfOtpRotten();
				break;

			default:
				break;
		}
	}

	@Override
	public void onBackPressed() {
		if (backButtonEnabled)
			super.onBackPressed();
		else {
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_enter_pin);

		StatusBarHelper.setStatusBarColor(this, R.color.statusBarColor);

		backgroundImage = findViewById(R.id.enterPinBackgroundImage);
		PicassoHelper.load(this, backgroundImage, "background_main", NetworkPolicy.OFFLINE);

		// Scoped to this activity, so both step fragments get this same instance via
		// ViewModelProvider(getActivity()).
		viewModel = new ViewModelProvider(this).get(ChangePinViewModel.class);

		// Registered before the initial state is set below; LiveData delivers it once the activity
		// starts.
		viewModel.getInProgress().observe(this, this::onPinAccepted);
		viewModel.getPinSuccess().observe(this, this::onPinVerified);
		viewModel.getState().observe(this, this::onStateChanged);

		Bundle extras = getIntent().getExtras();

		// Without extras the back button stays disabled and the purchase flow value stays null,
		// which every TRUE check treats as no purchase.
		if (extras != null) {
			backButtonEnabled = extras.getBoolean("EnableBackButton", false);

			new StringBuilder().append("onCreate: Enable backpressed ").append(backButtonEnabled);

			boolean fromAcceptPurchase = extras.getBoolean("FromAcceptPurchase", false);
			viewModel.getPurchaseFlow().setValue(fromAcceptPurchase);
		}

		if (VirtualConsumerManager.getInstance().isVirtualConsumerInUse()) {
			if (viewModel.getPurchaseFlow().getValue() == Boolean.TRUE) {
				setResult(RESULT_CANCELED);
				finish();
			} else {
				viewModel.getState().setValue(ChangePinViewModel.STATE_ENTERING);
			}
		} else {
			viewModel.getState().setValue(ChangePinViewModel.STATE_ENTERING_PASSWORD);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		KeyboardUtils.hideKeyboard(this, backgroundImage);
	}


	public void showSetNewPinFragment() {
		PinEntryFragment fragment = PinEntryFragment.newInstance();
		fragment.setArguments(getIntent().getExtras());
		fragment.setResultListener(this::onNewPinSet);

		getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.container, fragment, "SetNewPinFragment")
				.commit();
	}
}
