/*
 * Runs a phone number change as a state-driven flow: onCreate observes the shared view model's
 * status, and every change goes through handleRegistrationState. That method swaps between a
 * number-entry fragment and a code-entry fragment, shows or drops a single progress dialog, and
 * ends with an OK dialog. The number fragment's listener feeds the entered number back into the
 * view model, which closes the loop. Fragments are created on first use and kept in a cache keyed
 * by tag strings.
 */
package net.valdeza.turunjoukkoliikenne.activities.ui.phonechange;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ViewModelProvider;

import java.util.HashMap;

import app.account.WalletSdk;
import app.activation.PhoneActivationFragment;
import app.activation.PhoneActivationViewModel;
import app.dialogs.OkDialog;
import app.dialogs.ProgressDialog;

import net.valdeza.turunjoukkoliikenne.R;

public class PhoneChangeActivity extends AppCompatActivity {
    private PhoneActivationViewModel viewModel;
    /**
     * A tag that no fragment uses, so the first selectFragment call always goes ahead.
     */
    private String currentFragmentTag = "fragmentNone"; // No fragment shown
    /**
     * Filled by the create methods; a tag missing here is built on first use and reused
     * afterwards.
     */
    private final HashMap<String, Fragment> fragmentCache = new HashMap<>();
    /**
     * Null means no dialog is tracked; showProgressDialog relies on this so it never stacks a
     * second progress dialog.
     */
    private DialogFragment currentDialog;
    private int resultMessageRes;

    /**
     * Replaces whatever sits in the container and slides the new fragment in from the right. An
     * exception while building or committing the transaction is logged and swallowed.
     */
    private void showFragment(Fragment toFragment) {
        try {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.slide_in_right,
                    R.anim.slide_out_left);
            fragmentTransaction.replace(R.id.container, toFragment);
            fragmentTransaction.show(toFragment);
            fragmentTransaction.setMaxLifecycle(toFragment, Lifecycle.State.RESUMED);
            fragmentTransaction.commit();
        } catch (Exception e) {
            Log.e("PhoneChangeActivity", "Exception, could not activate fragment", e);
        }
    }

    /**
     * Null, empty or unknown tags yield null; the two known tags also store their new instance in
     * the cache.
     */
    private Fragment createFragment(String fragment) {
        if (fragment == null || fragment.isEmpty()) {
            return null;
        }
        new StringBuilder().append("createFragment ").append(fragment);
        if (fragment.equals("fragmentPhoneChange")) {
            return createPhoneChangeFragment();
        }
        if (fragment.equals("fragmentEnterCode")) {
            return createEnterCodeFragment();
        }
        return null;
    }

    /**
     * Clears the field whether or not a dialog was shown, so every state branch can call it
     * unconditionally.
     */
    private void dismissDialog() {
        DialogFragment loadingDialog = this.currentDialog;
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        this.currentDialog = null;
    }

    private Fragment createEnterCodeFragment() {
        Fragment enterCodeFragment = PhoneActivationFragment.newInstance();
        this.fragmentCache.put("fragmentEnterCode", enterCodeFragment);
        return enterCodeFragment;
    }

    private Fragment createPhoneChangeFragment() {
        PhoneNumberFragment fragment = PhoneNumberFragment.newInstance();
        // The entered number goes straight to the view model, which may change the status observed
        // in onCreate.
        fragment.setListener(phoneNumber -> PhoneChangeActivity.this.submitPhoneNumber(phoneNumber));
        this.fragmentCache.put("fragmentPhoneChange", fragment);
        return fragment;
    }

    private void onSuccessDialogOk(DialogInterface dialog, int which) {
        // Confirming the success dialog is the only path that reports RESULT_OK.
        setResult(RESULT_OK);
        finish();
    }

    private void onErrorDialogOk(DialogInterface dialog, int which) {
        finish();
    }

    private void selectFragment(String fragmentBundle) {
        // Returns early on a blank tag or on the tag already shown, so status 2 followed by 3 does
        // not replay the slide animation.
        if (fragmentBundle == null || fragmentBundle.isEmpty() || currentFragmentTag.equals(fragmentBundle)) {
            Log.e("PhoneChangeActivity", "fragmentSelector: fragmentBundle null!");
            return;
        }
        Fragment toFragment = fragmentCache.get(fragmentBundle);
        if (toFragment == null) {
            new StringBuilder().append("fragmentSelector: ").append(fragmentBundle).append(" null -> create new fragment");
            toFragment = createFragment(fragmentBundle);
        }
        new StringBuilder().append("fragmentSelector: activating ").append(fragmentBundle);
        showFragment(toFragment);
        currentFragmentTag = fragmentBundle;
    }

    private void submitPhoneNumber(String phoneNumber) {
        viewModel.setPhoneNumber(phoneNumber);
    }

    /**
     * The emitted value is ignored; handleRegistrationState reads the current value from the
     * LiveData again.
     */
    private void onStateChanged(Integer state) {
        handleRegistrationState();
    }

    private void showProgressDialog() {
        // A repeated status 4 therefore keeps one progress dialog instead of opening another.
        if (currentDialog == null) {
            FragmentManager localFragmentManager = getSupportFragmentManager();
            if (localFragmentManager != null) {
                currentDialog = ProgressDialog.showProgress(localFragmentManager);
            }
        }
    }

    public void handleRegistrationState() {
        // Status -2 shows an error dialog that finishes on OK, and -1 only dismisses, leaving the
        // message to the number fragment. 5 shows the success dialog, 4 shows progress, 2 and 3
        // select code entry, and 1 selects number entry. A null or any other value changes
        // nothing.
        Integer state = viewModel.getStatusLiveData().getValue();
        if (state == null) return;
        switch (state) {
            case -2: {
                dismissDialog();
                // Finishing from this dialog keeps the preset RESULT_CANCELED for the caller.
                OkDialog.showWithResIds(getSupportFragmentManager(), 0,
                        R.string.registration_dlg_activation_error_message, this::onErrorDialogOk);
                break;
            }
            case -1: {
                dismissDialog();
                break;
            }
            case 5: {
                dismissDialog();
                OkDialog.showWithResIds(getSupportFragmentManager(), resultMessageRes, 0,
                        this::onSuccessDialogOk);
                break;
            }
            case 4: {
                showProgressDialog();
                break;
            }
            case 2:
            case 3: {
                selectFragment("fragmentEnterCode");
                dismissDialog();
                break;
            }
            case 1: {
                selectFragment("fragmentPhoneChange");
                dismissDialog();
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after the default back handling, which may already have finished the activity; the
        // tracked dialog is dropped either way.
        dismissDialog();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewModel = new ViewModelProvider(this).get(PhoneActivationViewModel.class);
        setContentView(R.layout.phone_change_activity);
        // With the activity as owner, updates arrive only while it is at least started, and a
        // recreated activity receives the latest value again, which selects the right fragment
        // anew.
        viewModel.getStatusLiveData().observe(this, this::onStateChanged);
        resultMessageRes = R.string.phone_number_changed;
        // An empty session token switches the success message from the changed text to the added
        // text.
        if (WalletSdk.getInstance().getConsumerSession().getState().getToken().isEmpty()) {
            resultMessageRes = R.string.phone_added;
        }
        // Default result for back presses and error exits; only onSuccessDialogOk replaces it.
        setResult(RESULT_CANCELED);
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
