/*
 * Intercepts special links in the web shop page and turns them into native actions: logout,
 * switching user, opening travel cards or share codes, and starting purchases. Purchase links are
 * parsed into id lists and sent to the session store's fetchProducts. onPurchaseResponse then
 * either opens a purchase activity, chosen by virtual consumer use, payment method and product
 * flags, or shows an error. The loading, userSelectPending and reloadScheduled flags each block
 * repeats of their action until a callback or onResume clears them. Several paths send a local
 * "RELOAD_WEBSHOP" broadcast so the shop can be reloaded.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.account.WalletSdk;
import app.auth.VirtualConsumerManager;
import app.dialogs.MessageDialog;
import errors.ErrorUtils;
import app.callback.ConnectionListener;
import app.model.ApiResponse;
import purchase.PurchaseObject;
import app.util.ErrorHelper;

import java.util.ArrayList;
import java.util.Collections;

import net.valdeza.turunjoukkoliikenne.R;
import net.valdeza.turunjoukkoliikenne.activities.PurchaseActivity;
import net.valdeza.turunjoukkoliikenne.activities.SelectPaymentPrePurchaseActivity;
import net.valdeza.turunjoukkoliikenne.activities.TravelOrderWizardActivity;
import net.valdeza.turunjoukkoliikenne.activities.TravelcardListActivity;
import net.valdeza.turunjoukkoliikenne.activities.ui.appstart.AppStartActivity;
import net.valdeza.turunjoukkoliikenne.activities.ui.folix.FolixOrderWizardActivity;
import net.valdeza.turunjoukkoliikenne.activities.ui.shareable.ShareableActivity;

import org.json.JSONObject;

public class WebShopFragment extends WebPageFragment {

    private static final String LOGTAG = "WebShopFragment";

    /**
     * Set by requestPurchase. It is cleared on a failed response, on an empty or missing purchase
     * object, and in onResume. After a successful response it stays set until the fragment
     * resumes.
     */
    private boolean loading = false;
    private boolean userSelectPending = false;
    /**
     * Cleared by either callback of the listener from createPurchaseListener.
     */
    private boolean reloadScheduled = false;
    private LinearLayout productsLoadingBar = null;
    /**
     * Created as a field initializer because registerForActivityResult must run before the
     * fragment is created.
     */
    private final ActivityResultLauncher<Intent> travelcardLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onTravelcardResult);

    /**
     * Returns true only when online. When offline it tries to show the connection dialog, logs any
     * failure such as a detached activity, and returns false either way.
     */
    private boolean ensureConnected(){
        WalletSdk controller = WalletSdk.getInstance();

        if (!controller.isOnline()){

            try {
                MessageDialog.showMessage(getActivity().getSupportFragmentManager(), R.string.dlg_bad_connection_title, R.string.dlg_bad_connection_message)
                        .setOnDismissListener(dialogInterface -> dismissConnectionDialog(dialogInterface));

                return false;
            } catch (Exception e) {
                Log.e(LOGTAG, e.getMessage());
            }

            return false;
        }

        return true;
    }

    private void goToUserSelect() {
        try {
            confirmWithValidTickets((dialog, which) -> onUserSelectResult(dialog, which));

        } catch (Exception e) {
            Log.e(LOGTAG, "Exception " + e.getMessage());
            userSelectPending = false;
        }
    }

    /**
     * With linked accounts, a confirmation dialog is shown and its button result is forwarded.
     * Otherwise the listener is called at once with BUTTON_POSITIVE and a null dialog, so
     * listeners must not use the dialog argument.
     */
    private void confirmWithValidTickets(DialogInterface.OnClickListener listener) {

        boolean handled = false;

        WalletSdk controller = WalletSdk.getInstance();

        if (!controller.getConsumerSession().getLinkedAccounts().isEmpty()) {
            handled = true;
            MessageDialog.showMessageWithListener(getActivity().getSupportFragmentManager(), R.string.you_have_valid_tickets_title, R.string.you_have_valid_tickets_message, (dialog, which) ->  runDialogAction(listener, dialog, which));
        }

        if (!handled) {
            listener.onClick(null, DialogInterface.BUTTON_POSITIVE);
        }
    }


    /**
     * The listener is handed null rather than the dialog, and the dialog is dismissed afterwards.
     */
    private static void runDialogAction(DialogInterface.OnClickListener listener, DialogInterface dialog, int which) {
        listener.onClick(null, which);
        dialog.dismiss();
    }

    private static void dismissConnectionDialog(DialogInterface dialog) {
    }

    /**
     * Passed as the callback to clearCache, so it runs after the session cache is cleared. It ends
     * the pending user-select state.
     */
    private boolean openAppStartStage7() {
        Intent myIntent = new Intent(getActivity(), AppStartActivity.class);
        myIntent.putExtra("appStartActivityNextStage", 7);
        myIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(myIntent);

        userSelectPending = false;

        return true;
    }

    /**
     * Only the positive button proceeds. Any other button ends the pending state so a later
     * user-select link works again.
     */
    private void onUserSelectResult(DialogInterface dialogInterface, int i) {
        if (i == DialogInterface.BUTTON_POSITIVE) {

            WalletSdk.getInstance().getConsumerSession().clearCache(this::openAppStartStage7);

        } else {
            userSelectPending = false;
        }

    }

    /**
     * A status code of 1 opens the purchase flow. Any other status reloads the shop, re-enables
     * purchases and shows the error. The loading bar is hidden in both cases.
     */
    private boolean onPurchaseResponse(PurchaseObject product, ApiResponse responso) {

        hideLoadingBar();

        if (responso.getStatusCode() == 1) {
            openPurchaseActivity(product, responso);
            return false;
        }
        else {
            sendReloadBroadcast();
            loading = false;
            handlePurchaseError(responso);
            return false;
        }
    }

    private static void dismissRejectedDialog(DialogInterface dialog) {

    }

    private static void dismissErrorDialog(DialogInterface dialog) {

    }


    /**
     * Any result from the travel card list, including a cancel, triggers a shop reload.
     */
    private void onTravelcardResult(ActivityResult result) {
        Intent resultIntent = new Intent("RELOAD_WEBSHOP");

        if (getActivity() != null) {
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(resultIntent);
        }
    }

    /**
     * NEW_TASK together with CLEAR_TASK removes the existing activity stack, so after logout the
     * user cannot navigate back into the shop.
     */
    private boolean openAppStartStage13() {
        Intent myIntent = new Intent(getActivity(), AppStartActivity.class);
        myIntent.putExtra("appStartActivityNextStage", 13);
        myIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(myIntent);

        return true;
    }

    private void beginPurchaseCheck() {
        WalletSdk controller = WalletSdk.getInstance();

        // The listener's callbacks only clear reloadScheduled, so this check re-arms
        // scheduleReload.
        controller.checkOnlineQuietly(createPurchaseListener());
    }

    private static void dismissNotBuyableDialog(DialogInterface dialog) {
    }

    private void requestProducts(ArrayList<String> cart) {

        // Hidden again in onPurchaseResponse when the store replies.
        showLoadingBar();

        WalletSdk controller = WalletSdk.getInstance();
        controller.getSessionStore().fetchProducts(cart, this::onPurchaseResponse);
    }

    private void logout() {
        WalletSdk.getInstance().getConsumerSession().clearCache(this::openAppStartStage13);
    }

    private void openShareable() {
        Intent intent = new Intent(getActivity(), ShareableActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    private void openTravelcards() {
        VirtualConsumerManager virtualConsumerManager = VirtualConsumerManager.getInstance();

        // While a virtual consumer is in use, the link is still consumed by shouldInterceptUrl but
        // nothing opens.
        if (!virtualConsumerManager.isVirtualConsumerInUse()) {
            Intent intent = new Intent(getActivity(), TravelcardListActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            travelcardLauncher.launch(intent);
        }

    }


    private ConnectionListener createPurchaseListener() {
        return new ConnectionListener() {
            @Override
            public boolean onOffline(ApiResponse response) {
                reloadScheduled = false;
                return true;
            }

            @Override
            public void onOnline() {

                reloadScheduled = false;
            }

        };
    }

    //Kun virhe tulee...
    public boolean handlePurchaseError(ApiResponse responseBundle){

        ErrorUtils.ErrorInfo error = responseBundle.getResponseHandler();

        int errorCode = responseBundle.getResultCode();

        switch (errorCode){
            case 1:
                Log.e(LOGTAG, "No connection " + errorCode);
                ensureConnected();
                return true;
            case 5:
                ErrorHelper.handleError(getActivity().getSupportFragmentManager(), getActivity(), responseBundle);
                return true;
            case 27:
                Log.e(LOGTAG, "rejected with message");

                if (error.getMessage() == null || "".equals(error.getMessage()))
                    return true;

                String text = error.getMessage();

                try {
                    MessageDialog.showStrings(getActivity().getSupportFragmentManager(), getString(R.string.not_buyable_now), text)
                            .setOnDismissListener(dialogInterface -> dismissRejectedDialog(dialogInterface));

                } catch (Exception e2) {
                    Log.e(LOGTAG, e2.getMessage());
                }
                return true;
        }

        Log.e(LOGTAG, "Error code " + errorCode);

        // Failures, for example when the fragment is detached and getActivity is null, are only
        // logged.
        try {
            ErrorHelper.handleError(getActivity().getSupportFragmentManager(), getActivity(), responseBundle);

            String localizedText = ErrorHelper.getErrorText(error, getActivity());

            if (localizedText != null && !localizedText.isEmpty()) {

                MessageDialog.showStrings(getActivity().getSupportFragmentManager(), getString(R.string.not_buyable_now), localizedText)
                        .setOnDismissListener(dialogInterface -> dismissErrorDialog(dialogInterface));

            }

        } catch (Exception e2) {
            Log.e(LOGTAG, e2.getMessage());
        }
        return true;
    }

    public void hideLoadingBar(){
        if (productsLoadingBar != null) {
            productsLoadingBar.setVisibility(View.GONE);
        }
    }

    /**
     * A second call is ignored while a request is in flight. When offline, a delayed online check
     * is scheduled, but products are still requested immediately.
     */
    protected synchronized void requestPurchase(ArrayList<String> itemIds) {
        if (loading)
            return;

        loading = true;

        WalletSdk controller = WalletSdk.getInstance();

        if (!controller.isOnline()) {
            scheduleReload();
        }

        requestProducts(itemIds);

    }

    @Override
    protected synchronized boolean shouldInterceptUrl(String url) {

        // Null, empty and blank pages are left to the WebView.
        if (url == null)
            return false;

        if (url.isEmpty())
            return false;

        if (url.equals("about:blank"))
            return false;

        String[] parts = url.split("/");

        // The checks run in this order, so a URL matching several markers takes the first one. For
        // example, a shop URL that also contains "n-logout" logs out.
        if (url.contains("n-logout")) {
            logout();
            return true;
        }
        else if (url.contains("n-goto-userselect")) {
            // Repeated user-select links are ignored while one is in progress. The flag is cleared
            // when app start stage 7 is opened, the confirmation is declined or showing it fails.
            if (!userSelectPending) {
                userSelectPending = true;

                goToUserSelect();
            }
            return true;
        }
        else if (url.contains("n-travelcard")) {
            openTravelcards();
            return true;
        }
        else if (url.contains("n-sharecode")) {
            openShareable();
            return true;
        }
        else if (url.contains("shop") && url.contains("n-kutsubussi")) {
            requestPurchase(parseCartItems(parts));
            return true;
        }
        else if (parts.length >= 9 && url.contains("shop") && url.contains("n-product")) {
            requestPurchase(parseProductIds(parts));
            return true;
        }
        else if (url.contains("shop") && url.contains("n-buy")) {
            requestPurchase(parseCartItems(parts));
            return true;
        }

        boolean containsDomain = false;

        for (String s: parts) {
            if (s.equals("app.webshop.example"))
                containsDomain = true;
        }

        if (containsDomain) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));

            startActivity(i);
            return true;
        }

        return false;
    }

    /**
     * Takes segment 7, splits it on "+" and keeps the even positions. "A+1+B+2" gives A and B;
     * with an odd count the last id is dropped, so "A+1+B" gives only A.
     */
    public ArrayList<String> parseProductIds(String[] url){
        ArrayList<String> fixedUrlParts = new ArrayList<String>();
        Collections.addAll(fixedUrlParts, url);

        String str = url[7];
        ArrayList<String> productIds = new ArrayList<String>();


        String[] ids = str.split("\\+");
        for (int i = 0; i < ids.length -1; i += 2){
            productIds.add(ids[i]);
        }

        return productIds;
    }

    public ArrayList<String> parseCartItems(String[] url){
        ArrayList<String> fixedUrlParts = new ArrayList<String>();
        Collections.addAll(fixedUrlParts, url);
        fixedUrlParts = new ArrayList<>(fixedUrlParts.subList(5, fixedUrlParts.size()));

        return fixedUrlParts;
    }

    @Override
    public void updateLoadingBar() {

        // The bar stays visible while no account info has been loaded.
        if (WalletSdk.getInstance().getAccountInfo() == null) {
            showLoadingBar();
        }
        else {
            hideLoadingBar();
        }

    }

    /**
     * Only one check can be pending at a time. It runs on the main thread 500 ms later, and the
     * flag is cleared by the check's callbacks.
     */
    public void scheduleReload() {
        if (reloadScheduled)
            return;

        reloadScheduled = true;

        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(this::beginPurchaseCheck, 500);
    }


    public void openPurchaseActivity(PurchaseObject po, ApiResponse resultBundle){

        // A null purchase or one with no items counts as not buyable. The shop is reloaded, a
        // dialog is shown and purchases are re-enabled.
        if(po == null || po.getItems().size() == 0){
            sendReloadBroadcast();

            MessageDialog.showMessage(getActivity().getSupportFragmentManager(), R.string.not_buyable_now, 0)
                    .setOnDismissListener(dialogInterface -> dismissNotBuyableDialog(dialogInterface));

            loading = false;
            return;
        }

        if (po.getProduct() != null) {
            JSONObject context = po.getProduct().getJson();

            if (context != null) {
                // A product not marked buyable still continues into the purchase flow; only a shop
                // reload is sent.
                if (!context.optBoolean("buyable", false)) {

                    sendReloadBroadcast();
                }
            }
        }

        VirtualConsumerManager virtualConsumerManager = VirtualConsumerManager.getInstance();


        // The destination is overwritten in order, so the last match wins. For example, a missing
        // payment method with the "VINKA" flag opens the travel order wizard, and "SEMEL"
        // overrides both.
        if (virtualConsumerManager.isVirtualConsumerInUse()){

            Intent ii = new Intent();
            ii.setClass(getActivity(), PurchaseActivity.class);

            if (po.getPaymentMethod() == null) {
                ii.setClass(getActivity(), SelectPaymentPrePurchaseActivity.class);
            }

            // Travel order
            if (po.getProduct() != null && po.getProduct().getFlags().contains("VINKA")) {
                ii.setClass(getActivity(), TravelOrderWizardActivity.class);
            }

            // Folix order
            if (po.getProduct() != null && po.getProduct().getFlags().contains("SEMEL")) {
                ii.setClass(getActivity(), FolixOrderWizardActivity.class);
            }

            ii.putExtra("PURCHASEOBJECT",po);

            if (po.getProduct() != null) {
                ii.putExtra("MessageText", po.getProduct().getMessageText());
            }

            ii.putExtra("SELECTED_PRODUCTS", po.getProduct());
            ii.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP );
            getActivity().startActivity(ii);

        }else{
            // Without a virtual consumer, the payment method is not checked, and SELECTED_PRODUCTS
            // is added only for the wizard destinations.
            Intent ii = new Intent();
            ii.setClass(getActivity(), PurchaseActivity.class);

            ii.putExtra("PURCHASEOBJECT",po);

            var product = po.getProduct();

            if (product != null && product.getFlags().contains("VINKA"))
            {
                ii.setClass(getActivity(), TravelOrderWizardActivity.class);
                ii.putExtra("SELECTED_PRODUCTS", po.getProduct());
            }

            if (product != null && product.getFlags().contains("SEMEL"))
            {
                ii.setClass(getActivity(), FolixOrderWizardActivity.class);
                ii.putExtra("SELECTED_PRODUCTS", po.getProduct());
            }

            ii.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP );
            getActivity().startActivity(ii);
        }
    }

    protected void sendReloadBroadcast() {
        FragmentActivity activity = getActivity();

        // The broadcast is skipped when the fragment is detached.
        if (activity != null) {
            Intent resultIntent = new Intent("RELOAD_WEBSHOP");
            LocalBroadcastManager.getInstance(activity).sendBroadcast(resultIntent);
        }
    }

    public void showLoadingBar(){
        if (productsLoadingBar != null)
            productsLoadingBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void setLoading(boolean loading) {
        super.setLoading(loading);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // The bar comes from the parent's layout. showLoadingBar and hideLoadingBar tolerate its
        // absence.
        productsLoadingBar = view.findViewById(R.id.loading_products_bar);

        return view;
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-enables purchase links after returning from a purchase activity, because a successful
        // response leaves loading set.
        loading = false;
    }

    @Override
    public void onStop() {
        super.onStop();


    }

}
