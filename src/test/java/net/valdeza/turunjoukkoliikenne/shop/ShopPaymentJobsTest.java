package net.valdeza.turunjoukkoliikenne.shop;

import static net.valdeza.turunjoukkoliikenne.TestWaits.resetStatic;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import net.valdeza.turunjoukkoliikenne.TestWaits;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import app.account.WalletSdk;
import app.api.HttpApiTask;
import app.api.WebServiceCache;
import app.auth.Matcher;
import app.auth.VirtualConsumerManager;
import app.milafen.PaymentLayer;
import app.model.ApiResponse;
import app.model.BoughtProduct;
import app.model.PaymentAccount;
import app.ui.NullSafeShadowWebView;
import app.ui.OptionDialogFragment;
import app.ui.WebShopFragment;
import net.valdeza.turunjoukkoliikenne.R;
import net.valdeza.turunjoukkoliikenne.activities.AcceptPurchaseActivity;
import net.valdeza.turunjoukkoliikenne.activities.AddPaymentMethodActivity;
import net.valdeza.turunjoukkoliikenne.activities.LoanActivity;
import net.valdeza.turunjoukkoliikenne.activities.PurchaseActivity;
import net.valdeza.turunjoukkoliikenne.activities.RePurchaseActivity;
import net.valdeza.turunjoukkoliikenne.activities.RegisterForMorePaymentMethodsActivity;
import net.valdeza.turunjoukkoliikenne.activities.SelectPaymentPrePurchaseActivity;
import net.valdeza.turunjoukkoliikenne.activities.ShopDetailActivity;
import net.valdeza.turunjoukkoliikenne.activities.TravelOrderWizardActivity;
import net.valdeza.turunjoukkoliikenne.activities.ui.MainActivity;
import net.valdeza.turunjoukkoliikenne.activities.ui.consumer_webview.ConsumerGetFileWebViewActivity;
import net.valdeza.turunjoukkoliikenne.activities.ConsumerAccountsActivity;
import net.valdeza.turunjoukkoliikenne.activities.CouponCodeActivity;
import net.valdeza.turunjoukkoliikenne.activities.LoadProductActivity;
import net.valdeza.turunjoukkoliikenne.activities.ui.processingpayment.ProcessingPaymentActivity;
import net.valdeza.turunjoukkoliikenne.activities.ui.shareable.ShareableActivity;
import net.valdeza.turunjoukkoliikenne.fragments.ShopFragment;
import net.valdeza.turunjoukkoliikenne.views.OptionView;
import payment.WebPaymentFragment;
import purchase.PurchaseObject;

/**
 * The shop and payment jobs, run against the stand-in backend after a consumer has registered
 * (what the start screens do).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NullSafeShadowWebView.class)
public class ShopPaymentJobsTest {
    private Context context;
    private WalletSdk sdk;

    @Before
    public void startApp() throws Exception {
        backend.StandInBackend.reset();
        // a logout started by an earlier test's screens (HttpApiTask.shutdownAll) cancels new requests until it ends
        Field shuttingDown = HttpApiTask.class.getDeclaredField("shuttingDown");
        shuttingDown.setAccessible(true);
        long end = System.currentTimeMillis() + 15000;
        while ((Boolean) shuttingDown.get(null) && System.currentTimeMillis() < end) Thread.sleep(50);
        resetStatic(WalletSdk.class, "instance", null);
        resetStatic(WalletSdk.class, "initialized", Boolean.FALSE);
        resetStatic(WebServiceCache.class, "instance", null);
        resetStatic(VirtualConsumerManager.class, "instance", null);
        context = RuntimeEnvironment.getApplication();
        PaymentLayer.initialize(context);
        sdk = WalletSdk.getInstance();
        AtomicReference<Boolean> info = new AtomicReference<>();
        sdk.ensureServerInfo((ok, response) -> info.set(ok));
        assertTrue(waitFor(() -> info.get() != null) && info.get());
        HashMap<String, Object> params = new HashMap<>();
        params.put("consumer_str_email", "shopper@example.com");
        params.put("consumer_str_password", "shop-secret-1");
        ApiResponse registered = call(m -> sdk.getConsumerSession().registerConsumer(m, params, "force_skip_cache"));
        assertTrue(registered.getResultCode() + " " + registered.getDescription(), registered.isAccepted());
    }

    /**
     * The native shop's category, a product whose variant is chosen, Buy; the purchase is
     * confirmed, paid on the provider's page, and the ticket arrives.
     */
    @Test
    public void nativeShopVariantIsBoughtPaidOnTheProviderPageAndTheTicketArrives() throws Exception {
        addAccount("CREDITCARD", "4111");
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        RecyclerView rows = openShop(host);
        row(rows, 0).performClick(); // Single tickets: the ticket with variants, adult, child
        assertEquals(3, rows.getAdapter().getItemCount());
        row(rows, 0).performClick();
        assertTrue(waitFor(() -> shadowOf(host).peekNextStartedActivity() != null));
        PurchaseActivity screen = Robolectric.buildActivity(PurchaseActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        View buy = screen.findViewById(R.id.purchaseButton);
        assertTrue(buy.isEnabled()); // the first variant (adult), priced for the card

        OptionView age = (OptionView) ((ViewGroup) screen.findViewById(R.id.variantOptionsLayout)).getChildAt(0);
        assertEquals("Adult", ((TextView) age.findViewById(R.id.option_value)).getText().toString());
        age.performClick();
        settleLooper();
        ListView values = ((OptionDialogFragment) screen.getSupportFragmentManager().findFragmentByTag("options"))
                .getView().findViewById(R.id.list);
        values.performItemClick(null, 1, 1);
        assertEquals("Child", ((TextView) age.findViewById(R.id.option_value)).getText().toString());
        assertTrue(buy.isEnabled());
        buyAndPay(screen, "Single ticket, child", "1");

        // the new ticket in My tickets
        assertTrue(call(m -> sdk.submitConsumerForm(m, "shopper@example.com", "shop-secret-1", null)).isAccepted());
        sdk.setConsumerName("1357");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        BottomNavigationView nav = main.findViewById(R.id.bottom_navigation);
        assertTrue(waitFor(() -> nav.getMenu().findItem(R.id.menu_products) != null));
        nav.setSelectedItemId(R.id.menu_products);
        assertTrue(waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("fragmentProducts") != null));
        View tickets = main.getSupportFragmentManager().findFragmentByTag("fragmentProducts").getView();
        assertTrue(waitFor(() -> texts(tickets).contains("Single ticket, child")));
        settle();
    }

    /** The native shop's fragment in the host, its root categories loaded. */
    private static RecyclerView openShop(AppCompatActivity host) {
        ShopFragment shop = new ShopFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, shop).commitNow();
        RecyclerView rows = shop.getView().findViewById(R.id.shop_recyclerview);
        assertTrue(waitFor(() -> rows.getAdapter().getItemCount() == 3)); // the root's categories
        return rows;
    }

    /** Buy on the purchase screen, its confirmation, then the provider's page: pending while the app polls, paid on Pay. */
    private static void buyAndPay(PurchaseActivity screen, String productName, String pricePrefix) {
        screen.findViewById(R.id.purchaseButton).performClick();
        Intent accept = shadowOf(screen).getNextStartedActivityForResult().intent;
        Activity confirm = Robolectric.buildActivity(AcceptPurchaseActivity.class, accept).setup().get();
        assertEquals(productName, ((TextView) confirm.findViewById(R.id.accept_product_name)).getText().toString());
        String price = ((TextView) confirm.findViewById(R.id.accept_price)).getText().toString();
        assertTrue(price, price.startsWith(pricePrefix));
        confirm.findViewById(R.id.accept_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(confirm).getResultCode());
        assertTrue(confirm.isFinishing());
        shadowOf(screen).receiveResult(accept, Activity.RESULT_OK, null);

        Intent pay = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(ProcessingPaymentActivity.class.getName(), pay.getComponent().getClassName());
        ProcessingPaymentActivity payment = Robolectric.buildActivity(ProcessingPaymentActivity.class, pay).setup().get();
        // the provider's page opens in the payment fragment; the app polls, the payment waits for the user's Pay
        assertTrue(waitFor(() -> providerUrl(payment) != null));
        assertFalse(waitFor(payment::isFinishing, 3000));
        TestWaits.tap(providerUrl(payment), "confirm");

        assertTrue(waitFor(payment::isFinishing, 30000));
        assertEquals(Activity.RESULT_OK, shadowOf(payment).getResultCode());
        assertEquals(Activity.RESULT_OK, shadowOf(payment).getResultIntent().getIntExtra("PurchaseResultState", 0));
        shadowOf(screen).receiveResult(pay, Activity.RESULT_OK, shadowOf(payment).getResultIntent());
        assertTrue(screen.isFinishing());
    }

    private static View row(RecyclerView rows, int position) {
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 2000);
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void settleLooper() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static java.util.List<String> texts(View v) {
        java.util.List<String> out = new ArrayList<>();
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) out.add(((TextView) v).getText().toString());
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) out.addAll(texts(((android.view.ViewGroup) v).getChildAt(i)));
        }
        return out;
    }

    /** A payment cancelled on the provider's page fails: the purchase screen gets -666 and the reason. */
    @Test
    public void paymentCancelledOnTheProviderPageFails() throws Exception {
        PaymentAccount card = addAccount("CREDITCARD", "4111");
        PurchaseObject purchase = purchaseObject("1002");
        Intent pay = new Intent(context, ProcessingPaymentActivity.class)
                .putExtra("SELECTED_ACCOUNT", card).putExtra("SELECTED_PRODUCTS", purchase.getSelectedProduct());
        ProcessingPaymentActivity payment = Robolectric.buildActivity(ProcessingPaymentActivity.class, pay).setup().get();
        assertTrue(waitFor(() -> providerUrl(payment) != null));
        TestWaits.tap(providerUrl(payment), "cancel");

        assertTrue(waitFor(payment::isFinishing, 30000));
        Intent result = shadowOf(payment).getResultIntent();
        assertEquals(-666, shadowOf(payment).getResultCode());
        assertEquals(-666, result.getIntExtra("PurchaseResultState", 0));
        assertEquals(context.getString(R.string.details_dlg_buy_failed_message), result.getStringExtra("PURCHASE_MESSAGE"));
        assertTrue(sdk.getConsumerSession().getLinkedAccounts().isEmpty());
    }

    /** Load a product: the screen checks the connection as it opens; offline it says so and offers a retry. */
    @Test
    public void loadProductReportsAnUnreachableService() {
        backend.StandInBackend.setDown(true);
        LoadProductActivity screen = Robolectric.buildActivity(LoadProductActivity.class,
                new Intent(context, LoadProductActivity.class)).setup().get();
        TextView text = screen.findViewById(R.id.loadingText);
        assertTrue(waitFor(() -> screen.findViewById(R.id.noNetworkRetryButton).getVisibility() == View.VISIBLE));
        assertEquals(context.getString(R.string.no_access_to_the_service), text.getText().toString());
        backend.StandInBackend.setDown(false);
        settle();
    }

    /** The payment accounts are listed; a tap makes one the default, delete mode removes one. */
    @Test
    public void paymentAccountsAreListedMadeDefaultAndRemoved() {
        addAccount("TESTPAY1", "");
        PaymentAccount card = addAccount("CREDITCARD", "4111");
        assertEquals("TESTPAY1", sdk.getConsumerAccount().getType());

        ConsumerAccountsActivity list = Robolectric.buildActivity(ConsumerAccountsActivity.class,
                new Intent(context, ConsumerAccountsActivity.class)).setup().get();
        RecyclerView rows = list.findViewById(R.id.list);
        assertEquals(2, rows.getAdapter().getItemCount());
        rows.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertTrue(waitFor(list::isFinishing));
        assertEquals(card, shadowOf(list).getResultIntent().getSerializableExtra("SELECTED_ACCOUNT"));
        assertEquals("CREDITCARD", sdk.getConsumerAccount().getType());

        ConsumerAccountsActivity edit = Robolectric.buildActivity(ConsumerAccountsActivity.class,
                new Intent(context, ConsumerAccountsActivity.class)).setup().get();
        edit.findViewById(R.id.accounts_delete_icon).performClick();
        assertEquals(View.GONE, edit.findViewById(R.id.btnAdd).getVisibility());
        RecyclerView editRows = edit.findViewById(R.id.list);
        editRows.measure(0, 0);
        editRows.layout(0, 0, 1000, 2000);
        editRows.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.deleteButton).performClick();
        assertTrue(waitFor(() -> editRows.getAdapter().getItemCount() == 1));
        assertEquals(1, sdk.getConsumerSession().getConsumers().size());
    }

    /** Coupon code: a known coupon is redeemed, an unknown one is refused. */
    @Test
    public void couponCodeIsRedeemed() {
        CouponCodeActivity screen = Robolectric.buildActivity(CouponCodeActivity.class,
                new Intent(context, CouponCodeActivity.class)).setup().get();
        TextInputLayout field = screen.findViewById(R.id.settings_coupon_textlayout);
        View submit = screen.findViewById(R.id.coupon_code_button);
        field.getEditText().setText("ab");
        assertFalse(submit.isEnabled());
        field.getEditText().setText("nope1");
        submit.performClick();
        assertTrue(waitFor(() -> screen.findViewById(R.id.settings_coupon_failed_textview).getVisibility() == View.VISIBLE));

        field.getEditText().setText("welcome5");
        submit.performClick();
        assertTrue(waitFor(() -> screen.findViewById(R.id.settings_coupon_success_textview).getVisibility() == View.VISIBLE));
        assertEquals(context.getString(R.string.nav_common_button_back), ((TextView) submit).getText().toString());
    }

    /** Adding a card: its terms are accepted, the card is added, verified on the provider's page and made the default. */
    @Test
    public void paymentMethodIsAddedAfterItsTermsAreAccepted() throws Exception {
        ActivityController<AddPaymentMethodActivity> adding = Robolectric.buildActivity(AddPaymentMethodActivity.class,
                new Intent(context, AddPaymentMethodActivity.class).putExtra("CARD_TYPE", "CREDITCARD")).setup();
        AddPaymentMethodActivity add = adding.get();
        assertTrue(waitFor(() -> shadowOf(add).peekNextStartedActivityForResult() != null));
        Intent termsIntent = shadowOf(add).getNextStartedActivityForResult().intent;
        assertEquals("_CREDITCARD_license", termsIntent.getStringExtra("LicenseKey"));

        LoanActivity terms = Robolectric.buildActivity(LoanActivity.class, termsIntent).setup().get();
        WebView page = terms.findViewById(R.id.webView);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Card payment terms"));
        assertFalse(terms.findViewById(R.id.btnOk).isEnabled());
        ((CheckBox) terms.findViewById(R.id.cbAgree)).setChecked(true);
        terms.findViewById(R.id.btnOk).performClick();
        assertTrue(waitFor(terms::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(terms).getResultCode());
        assertFalse(sdk.getConsumerSession().isTokenValid("CREDITCARD"));

        shadowOf(add).receiveResult(termsIntent, Activity.RESULT_OK, null);
        // the card is verified on the provider's page: the user pays there
        WebView provider = add.findViewById(R.id.webView);
        assertTrue(waitFor(() -> shadowOf(provider).getLastLoadedUrl() != null));
        TestWaits.tap(shadowOf(provider).getLastLoadedUrl(), "confirm");
        assertTrue(waitFor(add::isFinishing, 30000));
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        assertEquals("CREDITCARD", sdk.getConsumerAccount().getType());
        assertTrue(sdk.getConsumerAccount().getNumber().startsWith("****"));
    }

    /** A payment method is chosen before buying; the purchase screen opens with it. */
    @Test
    public void paymentMethodIsChosenBeforeBuying() {
        PaymentAccount account = addAccount("TESTPAY1", "");
        PurchaseObject purchase = purchaseObject("2001");
        Intent choose = new Intent(context, SelectPaymentPrePurchaseActivity.class)
                .putExtra("SELECTED_PRODUCTS", purchase.getProduct()).putExtra("PURCHASEOBJECT", purchase);
        SelectPaymentPrePurchaseActivity screen = Robolectric.buildActivity(SelectPaymentPrePurchaseActivity.class, choose).setup().get();
        LinearLayout rows = screen.findViewById(R.id.addPaymentMethodLayout);
        // the consumer's account first, then one "add" row for each method of the shop
        assertEquals(4, rows.getChildCount());
        assertEquals("ADD", ((PaymentAccount) rows.getChildAt(1).getTag()).getNumber());
        assertEquals(account, rows.getChildAt(0).getTag());
        rows.getChildAt(0).performClick();

        Intent purchaseScreen = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(PurchaseActivity.class.getName(), purchaseScreen.getComponent().getClassName());
        assertEquals(account, purchaseScreen.getSerializableExtra("SELECTED_ACCOUNT"));
        assertEquals("2001", ((PurchaseObject) purchaseScreen.getSerializableExtra("PURCHASEOBJECT")).getProduct().getId());
    }

    /**
     * A ticket tapped in the shop by an anonymous consumer opens the method choice with the
     * product's message; it buys with a method the shop allows it, the others lead to the
     * invitation to register.
     */
    @Test
    public void anonymousConsumerBuysWithAnAllowedMethodAndIsAskedToRegisterForMore() {
        sdk.getConsumerSession().logout(() -> true);
        VirtualConsumerManager anonymous = VirtualConsumerManager.getInstance();
        assertTrue(call(m -> anonymous.registerVirtualConsumer(m, "en", null)).isAccepted());
        assertTrue(anonymous.isVirtualConsumerInUse());
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        RecyclerView shopRows = openShop(host);
        row(shopRows, 0).performClick(); // Single tickets
        row(shopRows, 1).performClick(); // Single ticket, adult
        assertTrue(waitFor(() -> shadowOf(host).peekNextStartedActivity() != null));
        Intent choose = shadowOf(host).getNextStartedActivity();
        assertEquals(SelectPaymentPrePurchaseActivity.class.getName(), choose.getComponent().getClassName());
        assertEquals("Unlimited transfers for 2 hours", choose.getStringExtra("MessageText"));

        SelectPaymentPrePurchaseActivity screen = Robolectric.buildActivity(SelectPaymentPrePurchaseActivity.class, choose).setup().get();
        LinearLayout rows = screen.findViewById(R.id.addPaymentMethodLayout);
        // the methods the shop allows an anonymous consumer first (TESTPAY1, CREDITCARD), a line of text, then the others
        PaymentAccount notAllowed = (PaymentAccount) rows.getChildAt(3).getTag();
        assertEquals("PH_MOBILEPAY NO ADD", notAllowed.getType() + " " + notAllowed.getNumber());
        rows.getChildAt(3).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(RegisterForMorePaymentMethodsActivity.class.getName(), next.getComponent().getClassName());
        Activity invitation = Robolectric.buildActivity(RegisterForMorePaymentMethodsActivity.class, next).setup().get();
        assertEquals(View.VISIBLE, invitation.findViewById(R.id.register_button).getVisibility());
        invitation.findViewById(R.id.back_button).performClick();
        assertTrue(invitation.isFinishing());

        PaymentAccount allowed = (PaymentAccount) rows.getChildAt(0).getTag();
        assertEquals("TESTPAY1 ADD", allowed.getType() + " " + allowed.getNumber());
        rows.getChildAt(0).performClick();
        Intent adding = shadowOf(screen).getNextStartedActivityForResult().intent;
        AddPaymentMethodActivity add = Robolectric.buildActivity(AddPaymentMethodActivity.class, adding).setup().get();
        assertTrue(waitFor(() -> shadowOf(add).peekNextStartedActivityForResult() != null));
        Intent termsIntent = shadowOf(add).getNextStartedActivityForResult().intent;
        LoanActivity terms = Robolectric.buildActivity(LoanActivity.class, termsIntent).setup().get();
        ((CheckBox) terms.findViewById(R.id.cbAgree)).setChecked(true);
        terms.findViewById(R.id.btnOk).performClick();
        shadowOf(add).receiveResult(termsIntent, Activity.RESULT_OK, null);
        assertTrue(waitFor(add::isFinishing));
        shadowOf(screen).receiveResult(adding, shadowOf(add).getResultCode(), null);
        Intent purchaseScreen = shadowOf(screen).getNextStartedActivityForResult().intent;
        buyAndPay(Robolectric.buildActivity(PurchaseActivity.class, purchaseScreen).setup().get(), "Single ticket, adult", "3");
    }

    /** A bought ticket's page offers its receipt and buying it again. */
    @Test
    public void boughtTicketIsBoughtAgainAndItsReceiptOpens() {
        BoughtProduct ticket = TestWaits.buyTicket(sdk, "1001");

        Intent detail = new Intent(context, RePurchaseActivity.class).putExtra("PRODUCT", ticket)
                .putExtra("TRANSACTION_ID", ticket.getProductGroup().getTitle());
        RePurchaseActivity screen = Robolectric.buildActivity(RePurchaseActivity.class, detail).setup().get();
        assertEquals("Single ticket, adult", ((TextView) screen.findViewById(R.id.shop_detail_name)).getText().toString());
        View receipt = screen.findViewById(R.id.open_receipt_button);
        assertEquals(View.VISIBLE, receipt.getVisibility());
        receipt.performClick();
        Intent receiptView = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, receiptView.getAction());
        // the browser shows the receipt of this purchase
        assertTrue(TestWaits.fetch(receiptView.getDataString()).contains("Single ticket, adult x 1: 3.00 EUR"));

        screen.findViewById(R.id.repurchase_button).performClick();
        assertTrue(waitFor(screen::isFinishing));
        Intent again = shadowOf(screen).getNextStartedActivity();
        assertEquals(PurchaseActivity.class.getName(), again.getComponent().getClassName());
        PurchaseObject repurchase = (PurchaseObject) again.getSerializableExtra("PURCHASEOBJECT");
        assertEquals("1001", repurchase.getProduct().getId());
        assertEquals(ticket.getTicket(), repurchase.getTicket());
    }

    /** Web shop tab: a tap on a product of the main screen's shop page opens the purchase screen, a ride its wizard. */
    @Test
    public void webShopTabProductLinksOpenThePurchaseScreenAndTheWizard() {
        assertTrue(call(m -> sdk.submitConsumerForm(m, "shopper@example.com", "shop-secret-1", null)).isAccepted());
        sdk.setConsumerName("1357");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        assertTrue(waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("fragmentWebShop") != null));
        WebShopFragment shop = (WebShopFragment) main.getSupportFragmentManager().findFragmentByTag("fragmentWebShop");
        WebView web = shop.getView().findViewById(R.id.webView);
        assertTrue(waitFor(() -> shadowOf(web).getLastLoadedUrl() != null));
        assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().contains("/web/product/"));
        String page = TestWaits.fetch(shadowOf(web).getLastLoadedUrl());

        assertEquals(PurchaseActivity.class.getName(), tapLink(main, web, page, "7-day ticket").getComponent().getClassName());
        PurchaseActivity screen = Robolectric.buildActivity(PurchaseActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("7-day ticket", ((TextView) screen.findViewById(R.id.shop_detail_name)).getText().toString());
        controller.pause().resume(); // back on the shop tab
        assertEquals(TravelOrderWizardActivity.class.getName(), tapLink(main, web, page, "On-demand ride").getComponent().getClassName());
        settle();
    }

    /** A tap on the page's link with this text, which the app's WebViewClient takes: the activity it starts. */
    private static Intent tapLink(Activity main, WebView web, String page, String text) {
        java.util.regex.Matcher link = java.util.regex.Pattern.compile("href=\"([^\"]+)\">" + text + "<").matcher(page);
        assertTrue(text, link.find());
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link.group(1)));
        assertTrue(waitFor(() -> shadowOf(main).peekNextStartedActivity() != null));
        return shadowOf(main).peekNextStartedActivity();
    }

    /** A shop product's detail page: Buy opens the purchase screen with the product it showed. */
    @Test
    public void shopProductDetailBuyOpensThePurchaseScreen() {
        addAccount("TESTPAY1", "");
        String product = purchaseObject("2001").getProduct().getJson().toString();
        ShopDetailActivity detail = Robolectric.buildActivity(ShopDetailActivity.class,
                new Intent(context, ShopDetailActivity.class).putExtra("Product", product)).setup().get();
        assertEquals("Day ticket", ((TextView) detail.findViewById(R.id.shop_detail_name)).getText().toString());
        detail.findViewById(R.id.shop_detail_buy_button).performClick();
        Intent purchase = shadowOf(detail).getNextStartedActivityForResult().intent;
        assertEquals(PurchaseActivity.class.getName(), purchase.getComponent().getClassName());
        // the product travels as JSON ("PRODUCTS"); the purchase screen reads it
        PurchaseActivity screen = Robolectric.buildActivity(PurchaseActivity.class, purchase).setup().get();
        assertEquals("Day ticket", ((TextView) screen.findViewById(R.id.shop_detail_name)).getText().toString());
    }

    /** The receipt viewer: the ticket's receipt file is fetched and shown, secure, with printing offered. */
    @Test
    public void receiptFileIsShownWithPrinting() {
        BoughtProduct ticket = TestWaits.buyTicket(sdk, "1001");
        Intent view = new Intent(context, ConsumerGetFileWebViewActivity.class)
                .putExtra("FILE_ID", "receipt:" + ticket.getSubtitle()).putExtra("WEB_FRAG_TAG_ID", "ExtHtmlReceipt")
                .putExtra("SHOW_PRINT_BUTTON", true);
        ConsumerGetFileWebViewActivity screen = Robolectric.buildActivity(ConsumerGetFileWebViewActivity.class, view).setup().get();
        WebView page = screen.findViewById(R.id.webView);
        assertTrue(waitFor(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null
                && shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Single ticket, adult x 1: 3.00 EUR")));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.print_button).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.back_button).getVisibility());
        assertTrue((screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
    }

    /** Share code: a paid ticket's code (shown on the ticket) is redeemed into the tickets; an unknown one is refused. */
    @Test
    public void shareCodeIsRedeemed() throws Exception {
        JSONArray display = new JSONArray(TestWaits.buyTicket(sdk, "1001").getJson().optString("display"));
        String code = "";
        for (int i = 0; i < display.length(); i++) {
            JSONObject link = display.getJSONObject(i).optJSONObject("link");
            if (link != null && "sharecode".equals(link.optString("type"))) code = link.optString("code");
        }
        ShareableActivity screen = Robolectric.buildActivity(ShareableActivity.class,
                new Intent(context, ShareableActivity.class)).setup().get();
        TextInputLayout field = screen.findViewById(R.id.coupon_textlayout);
        View submit = screen.findViewById(R.id.submit_code_button);
        field.getEditText().setText("NOPE123");
        submit.performClick();
        assertTrue(waitFor(() -> screen.findViewById(R.id.code_failed_textview).getVisibility() == View.VISIBLE));

        field.getEditText().setText(code.toLowerCase());
        submit.performClick();
        assertTrue(waitFor(() -> screen.findViewById(R.id.code_success_textview).getVisibility() == View.VISIBLE));
        assertTrue(call(m -> sdk.getConsumerSession().getConsumerTransactions(m, "ref", "force_skip_cache")).isAccepted());
        assertEquals(2, sdk.getConsumerSession().getLinkedAccounts().size());
        settle();
    }

    // ---------------------------------------------------------------------------------------

    private PaymentAccount addAccount(String type, String number) {
        assertTrue(call(m -> sdk.createConsumerAccount(m, new PaymentAccount(type, number), "force_skip_cache")).isAccepted());
        for (PaymentAccount a : sdk.getConsumerSession().getConsumers()) {
            if (type.equals(a.getType())) return a;
        }
        throw new AssertionError("no account " + type);
    }

    private PurchaseObject purchaseObject(String productId) {
        AtomicReference<PurchaseObject> po = new AtomicReference<>();
        AtomicReference<ApiResponse> reply = new AtomicReference<>();
        sdk.getSessionStore().fetchProducts(Collections.singletonList(productId), (p, r) -> {
            po.set(p);
            reply.set(r);
            return true;
        });
        assertTrue(waitFor(() -> reply.get() != null));
        assertTrue(reply.get().isAccepted());
        assertNotNull(po.get().getSelectedProduct());
        return po.get();
    }

    private static String providerUrl(ProcessingPaymentActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof WebPaymentFragment && f.getView() != null) {
                WebView web = f.getView().findViewById(R.id.webView);
                return shadowOf(web).getLastLoadedUrl();
            }
        }
        return null;
    }

    private ApiResponse call(Consumer<Matcher> op) {
        return TestWaits.call(op, 20000, 50);
    }

    /** Lets the requests the screens still have in flight answer before the next test. */
    private static void settle() {
        waitFor(() -> false, 2000);
    }

    private static boolean waitFor(BooleanSupplier condition) {
        return waitFor(condition, 20000);
    }

    private static boolean waitFor(BooleanSupplier condition, long ms) {
        return TestWaits.waitFor(condition, ms, 50);
    }
}
