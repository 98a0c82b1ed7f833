package net.valdeza.turunjoukkoliikenne.activities;

import android.content.Context;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

import app.model.PaymentAccount;
import app.model.Product2;
import app.security.JsonHelper;
import app.util.FormatUtils;
import app.util.LocaleHelper;
import app.util.PaymentDisplayHelper;
import app.util.StatusBarHelper;
import purchase.PurchaseObject;

import net.valdeza.turunjoukkoliikenne.R;

/**
 * The user confirms a purchase before it is paid: the selected product, its price for the payment
 * method and the method. Accept returns RESULT_OK (PurchaseActivity then starts the payment);
 * cancel or back returns RESULT_CANCELED. Extras: SELECTED_ACCOUNT and PURCHASEOBJECT.
 */
public class AcceptPurchaseActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accept_purchase);
        StatusBarHelper.setStatusBarColor(this, R.color.statusBarColor);
        setResult(RESULT_CANCELED);

        PaymentAccount account = (PaymentAccount) getIntent().getSerializableExtra("SELECTED_ACCOUNT");
        PurchaseObject purchaseObject = (PurchaseObject) getIntent().getSerializableExtra("PURCHASEOBJECT");
        Product2 product = purchaseObject != null ? purchaseObject.getSelectedProduct() : null;
        if (account == null || product == null || product.getJson() == null) {
            finish();
            return;
        }
        JSONObject productJson = product.getJson();
        ((TextView) findViewById(R.id.accept_product_name)).setText(JsonHelper.getName(productJson));
        // the price for this payment type, else the product's own amount
        String amount = JsonHelper.getLocalAmount(productJson, account.getType());
        if (amount.isEmpty()) {
            amount = JsonHelper.getAmount(productJson);
        }
        ((TextView) findViewById(R.id.accept_price)).setText(
                FormatUtils.formatPriceWithCurrency(amount, JsonHelper.getCurrency(productJson)));
        ((TextView) findViewById(R.id.accept_payment_method)).setText(
                PaymentDisplayHelper.getInstance().getAccountName(account.getType(), this));

        Button acceptButton = findViewById(R.id.accept_button);
        acceptButton.setOnClickListener(v -> {
            setResult(RESULT_OK);
            finish();
        });
        Button cancelButton = findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(v -> finish());
    }
}
