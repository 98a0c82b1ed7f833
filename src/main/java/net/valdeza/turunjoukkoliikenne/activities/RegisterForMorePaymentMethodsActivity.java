package net.valdeza.turunjoukkoliikenne.activities;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.ui.RegisterPaymentFragment;
import app.util.LocaleHelper;
import app.util.StatusBarHelper;

import net.valdeza.turunjoukkoliikenne.R;

/**
 * Shown to a virtual (anonymous) consumer who taps a payment method only registered consumers may
 * add: hosts RegisterPaymentFragment, which offers registration, login or back.
 */
public class RegisterForMorePaymentMethodsActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_fragment);
        StatusBarHelper.setStatusBarColor(this, R.color.statusBarColor);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, RegisterPaymentFragment.newInstance())
                    .commit();
        }
    }
}
