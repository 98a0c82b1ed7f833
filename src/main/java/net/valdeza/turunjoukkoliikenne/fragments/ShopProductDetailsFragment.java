/*
 * Shows one shop product's details as a list and drives its purchase. setProduct stores the
 * product JSON and fills the heading and the ShopItemAdapter, so it must run after onCreateView.
 * Each list item may carry a "link" object whose type opens maps, a web link, the travel card list
 * or user settings, or starts the buy. startBuy picks the paying account, and startPurchase
 * launches the matching activity through one of three launchers; their results either finish the
 * host activity or retry the buy after an account has been added.
 */
package net.valdeza.turunjoukkoliikenne.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.account.WalletSdk;

import app.auth.VirtualConsumerManager;

import app.dialogs.MessageDialog;

import app.model.PaymentAccount;
import app.model.Product2;

import app.util.ShopFieldBuilder;

import java.util.HashMap;
import java.util.Set;

import net.valdeza.turunjoukkoliikenne.R;
import net.valdeza.turunjoukkoliikenne.activities.AddConsumerAccountActivity;
import net.valdeza.turunjoukkoliikenne.activities.PurchaseActivity;
import net.valdeza.turunjoukkoliikenne.activities.SelectPaymentPrePurchaseActivity;
import net.valdeza.turunjoukkoliikenne.activities.SettingsUserInfoActivity;
import net.valdeza.turunjoukkoliikenne.activities.TravelOrderWizardActivity;
import net.valdeza.turunjoukkoliikenne.activities.TravelcardListActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShopProductDetailsFragment extends Fragment {
    /**
     * Raw product JSON from setProduct; startBuy and startPurchase both read it, so it must be set
     * before any buy starts.
     */
    private JSONObject product = null;
    private TextView headingView = null;
    final ShopItemAdapter adapter = new ShopItemAdapter();

    /**
     * Result of the payment-selection screen or VINKA wizard launched for a virtual consumer; the
     * host activity finishes whatever the result code.
     */
    private final ActivityResultLauncher<Intent> paymentLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> onWizardResult(result)
    );

    /**
     * Result of AddConsumerAccountActivity: on RESULT_OK the buy restarts through startBuy, which
     * looks up the accounts again.
     */
    private final ActivityResultLauncher<Intent> accountLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> onPaymentResult(result)
    );

    /**
     * Result of the purchase or VINKA wizard for a non-virtual consumer; only RESULT_OK finishes
     * the host, so a cancelled purchase returns to these details.
     */
    private final ActivityResultLauncher<Intent> purchaseLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> onPurchaseResult(result)
    );

    /**
     * Only the link's "type" decides the action. Items without a link object, and unknown types,
     * do nothing; a missing type reads as an empty string from optString and matches no branch.
     */
    private void onLinkClick(JSONObject json, int type, View adapterView) {
        if (json == null) {
            return;
        }
        JSONObject link = json.optJSONObject("link");
        if (link != null) {
            String linkType = link.optString("type");
            if (linkType != null) {
                if (linkType.equals("geo")) {
                    ShopFieldBuilder.openMaps(getActivity(), link);
                } else if (linkType.equals("url")) {
                    ShopFieldBuilder.openLink(getActivity(), link);
                } else if (linkType.equals("buy")) {
                    startBuy();
                } else if (linkType.equals("travelcard")) {
                    Intent i = new Intent(getActivity(), TravelcardListActivity.class);
                    startActivity(i);
                } else if (linkType.equals("usersettings")) {
                    Intent i = new Intent(getActivity(), SettingsUserInfoActivity.class);
                    startActivity(i);
                }
            }
        }
    }

    private void onWizardResult(ActivityResult result) {
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    private void onPaymentResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            startBuy();
        }
    }

    private void onPurchaseResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            if (getActivity() != null) {
                getActivity().finish();
            }
        }
    }

    /**
     * Tapping the heading behaves like the back button of the host activity.
     */
    private void onHeadingClick(View v) {
        getActivity().onBackPressed();
    }

    /**
     * The allowed account kinds are the keys of the product's extra amounts. The intent is built
     * for any button, but the account screen opens only on the positive one.
     */
    private void onAddAccountDialog(Product2 iqProducts, DialogInterface dialog, int button) {
        Intent i = new Intent(getActivity(), AddConsumerAccountActivity.class);

        Set<String> accounts = iqProducts.getExtraAmounts().keySet();

        i.putExtra("ALLOWED_ACCOUNTS", accounts.toArray(new String[accounts.size()]));

        if (button == DialogInterface.BUTTON_POSITIVE) {
            accountLauncher.launch(i);
        }
    }

    /**
     * VINKA is detected by scanning the raw "flags" array, where a missing array or entry counts
     * as no VINKA. Locking on this serializes the method with the synchronized startBuy.
     */
    private void startPurchase(PaymentAccount selected, Product2 iqProducts) {
        synchronized (this) {

            iqProducts.getIdList();
            boolean requiredVinka = false;

            JSONArray flags = iqProducts.getJson().optJSONArray("flags");
            if (flags != null) {
                for (int i = 0; i < flags.length(); ++i) {
                    String s = flags.optString(i, "");
                    if (s.equals("VINKA")) {
                        requiredVinka = true;
                        break;
                    }
                }
            }

            // A non-virtual consumer needs an account: with none, a yes/cancel dialog offers to
            // add one, and the purchase stops here.
            if (!VirtualConsumerManager.getInstance().isVirtualConsumerInUse()) {

                if (selected == null) {
                    MessageDialog.showMessageWithButtons(getActivity().getSupportFragmentManager(), 0, R.string.details_dlg_buy_no_accounts_message,
                            R.string.dlg_common_button_yes, R.string.dlg_common_button_cancel,
                            (dlg, btn) -> onAddAccountDialog(iqProducts, dlg, btn));
                    return;
                }

                Intent i = new Intent();
                i.setClass(getActivity(), PurchaseActivity.class);
                // PurchaseActivity receives the product as a JSON string ("PRODUCTS"). The VINKA
                // wizard gets it as a Product2 object under "SELECTED_PRODUCTS".
                i.putExtra("PRODUCTS", product.toString());

                if (requiredVinka) {
                    i.setClass(getActivity(), TravelOrderWizardActivity.class);
                    i.putExtra("SELECTED_PRODUCTS", Product2.fromJson(product));
                }
                i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                i.putExtra("SELECTED_ACCOUNT", selected);
                purchaseLauncher.launch(i);
            } else {
                // For a virtual consumer, the account may be null; the payment choice is left to
                // SelectPaymentPrePurchaseActivity or the VINKA wizard, which gets the Product2
                // object.
                Intent i = new Intent();
                i.setClass(getContext(), SelectPaymentPrePurchaseActivity.class);
                if (requiredVinka) {
                    i.setClass(getActivity(), TravelOrderWizardActivity.class);
                }
                i.putExtra("SELECTED_ACCOUNT", selected);
                i.putExtra("SELECTED_PRODUCTS", iqProducts);
                i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                paymentLauncher.launch(i);
            }
        }
    }

    /**
     * The kind-specific account is used only when the product has an IQ_BONUS extra amount and
     * that account's balance covers it; otherwise the general consumer account is used. Example:
     * with IQ_BONUS 5.0, a balance of 3.0 falls back to the general account, while a balance of
     * 5.0 keeps the kind account.
     */
    private synchronized void startBuy() {

        Product2 iqProducts = Product2.fromJson(product);

        HashMap<String, Number> dailyFees = iqProducts.getExtraAmounts();
        PaymentAccount buyFrom = null;

        boolean hasBonus = false;
        double bmount = 0.0;

        if (dailyFees.get("IQ_BONUS") != null) {
            hasBonus = true;
            bmount = dailyFees.get("IQ_BONUS").doubleValue();
        }

        buyFrom = WalletSdk.getInstance().getConsumerSession().getConsumer(iqProducts.getKind());

        boolean hasEnoughBonus = false;
        if (buyFrom != null && hasBonus) {
            if (buyFrom.getBalance() >= bmount) {
                hasEnoughBonus = true;
            }
        }

        if (buyFrom == null || !hasEnoughBonus) {
            buyFrom = WalletSdk.getInstance().getConsumerAccount();
        }

        startPurchase(buyFrom, iqProducts);

    }

    /**
     * The returned listener sends adapter clicks to onLinkClick, so link handling stays in this
     * fragment.
     */
    public ShopItemAdapter.ShopItemClickListener createItemClickListener() {
        return (json, type, adapterView) -> onLinkClick(json, type, adapterView);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_shop_product_details, container, false);

        LinearLayout main = view.findViewById(R.id.shop_details_heading_layout);
        main.setOnClickListener((adapterView) -> onHeadingClick(adapterView));

        RecyclerView recyclerView = view.findViewById(R.id.shop_details_recyclerview);
        headingView = view.findViewById(R.id.shop_details_heading);

        adapter.setItemClickListener(createItemClickListener());

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);

        return view;
    }

    /**
     * A product without a "display" array gets one built by ShopFieldBuilder, and either way the
     * items are expanded against the product before the adapter receives them. headingView comes
     * from onCreateView, and a missing name shows as empty text.
     */
    public void setProduct(JSONObject product) {
        this.product = product;

        JSONArray display = product.optJSONArray("display");
        if (display == null) {
            display = ShopFieldBuilder.buildShopDetailsField(product);
        }

        JSONArray actual = ShopFieldBuilder.expandDetailItems(getContext(), display, product);
        String name = product.optString("name", "");
        headingView.setText(name);
        adapter.setDisplayData(product, actual);
    }
}
