/*
 * Shows the order wizard layout with the shared status bar colour; the wizard's own behaviour
 * comes from that layout, not from code here.
 */
package net.valdeza.turunjoukkoliikenne.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.util.StatusBarHelper;

import net.valdeza.turunjoukkoliikenne.R;

public class OrderWizardActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_wizard);
        StatusBarHelper.setStatusBarColor(this, R.color.statusBarColor);
    }
}
