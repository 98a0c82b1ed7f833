/*
 * Shows the consumer's login identity, phone token and consumer number, and starts the phone
 * change and account deletion flows. onCreate binds the views and hides the consumer number.
 * onResume calls refreshUserInfo, which rereads the session every time, so a number changed in
 * PhoneChangeActivity appears on return. phoneChangeOpen keeps the phone screen from being
 * launched twice before its result comes back.
 */
package net.valdeza.turunjoukkoliikenne.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import app.util.LocaleHelper;
import app.util.StatusBarHelper;

import app.account.WalletSdk;
import app.dialogs.DeleteAccountFragment;

import net.valdeza.turunjoukkoliikenne.R;
import net.valdeza.turunjoukkoliikenne.activities.ui.phonechange.PhoneChangeActivity;

public class SettingsUserInfoActivity extends AppCompatActivity {
    /**
     * Registered as a field initializer because the Activity Result API requires registration
     * before the activity reaches STARTED.
     */
    private final ActivityResultLauncher<Intent> phoneChangeLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result ->
            {
                onPhoneChangeResult(result);
            });
    private TextView userLoginView;
    private TextView phoneNumberView;
    private TextView consumerNumberView;
    private TextView consumerNumberHeading;
    private TextView phoneEditIcon =  null;
    /**
     * True from launching PhoneChangeActivity until its result arrives.
     */
    private boolean phoneChangeOpen = false;

    /**
     * The heading and the value are revealed only for a non-empty name; otherwise they stay hidden
     * as set in onCreate.
     */
    private void showConsumerNumber() {
        String consumerNumber = WalletSdk.getInstance().getConsumerSession().getConsumerName();
        if (consumerNumber != null && consumerNumber.length() > 0) {
            consumerNumberView.setText(consumerNumber);
            consumerNumberHeading.setVisibility(View.VISIBLE);
            consumerNumberView.setVisibility(View.VISIBLE);
        }
    }
    private void onPhoneChangeResult(ActivityResult result) {

       // Cleared whatever the result code. Fresh values are shown by the onResume that follows.
       phoneChangeOpen = false;
    }

    private void onDeleteAccountClick(View view) {
        showDeleteAccountDialog();
    }


    private void onPhoneEditClick(View view) {
        if (!phoneChangeOpen) {
            // Set before launch so that a second tap before the new screen opens is ignored.
            phoneChangeOpen = true;
            Intent i = new Intent(SettingsUserInfoActivity.this, PhoneChangeActivity.class);
            phoneChangeLauncher.launch(i);
        }
    }



  private void showDeleteAccountDialog() {
      (new DeleteAccountFragment()).show(getSupportFragmentManager(),null);
  }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.wrap(newBase));
    }

    /**
     * The label is "add" when the session token is empty and "change" otherwise. The click handler
     * is attached here, so the phone button acts only after the first onResume.
     */
    public void refreshUserInfo() {
        if(phoneEditIcon.getText()!=null){
         if(WalletSdk.getInstance().getConsumerSession().getState().getToken().isEmpty())
             phoneEditIcon.setText(R.string.add_button_text);
         else
             phoneEditIcon.setText(R.string.button_change);
         phoneEditIcon.setOnClickListener(oc -> onPhoneEditClick(oc));
        }
        userLoginView.setText(WalletSdk.getInstance().getConsumerSession().getLoginIdentity());
        // The phone number shown is the session state's token.
        phoneNumberView.setText(WalletSdk.getInstance().getConsumerSession().getState().getToken());
        showConsumerNumber();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_user_info);
        StatusBarHelper.setStatusBarColor(this, R.color.statusBarColor);
        userLoginView = findViewById(R.id.settings_user_login_edit);
        phoneNumberView = findViewById(R.id.settings_phone_number_edit);
        consumerNumberView = findViewById(R.id.consumer_number);
        consumerNumberHeading = findViewById(R.id.consumer_number_heading);
        View deleteAccountButton = findViewById(R.id.btnDeleteAccount);
        deleteAccountButton.setOnClickListener(l->onDeleteAccountClick(l));
        // Display only; the phone number changes through PhoneChangeActivity.
        phoneNumberView.setEnabled(false);
        consumerNumberHeading.setVisibility(View.GONE);
        consumerNumberView.setVisibility(View.GONE);
        phoneEditIcon = findViewById(R.id.phone_edit_icon);
        if(WalletSdk.getInstance().getConsumerSession().getState().getToken().isEmpty())
            phoneEditIcon.setText(R.string.add_button_text);
        else
            phoneEditIcon.setText(R.string.button_change);
        TextView heading = findViewById(R.id.titleIdentifiers);
        // setAccessibilityHeading exists from API 28, hence the version check.
        if (Build.VERSION.SDK_INT >= 28)
            heading.setAccessibilityHeading(true);

    }


    @Override
    public void onResume() {

        super.onResume();
        refreshUserInfo();

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }


}
