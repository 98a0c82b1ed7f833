/*
 * Shows a browsable shop catalog and starts the purchase flow for a chosen product. onStart asks
 * WalletSdk for the catalog, skipping the cache only on the first load, and onShopLoaded hands the
 * JSON to ShopAdapter, retrying after 10 seconds when the reply signals no connection. Tapping a
 * directory item opens it and shows a heading that walks back up through updateHeading. Tapping
 * any other item fetches that product behind a progress dialog, then routes the reply to a
 * purchase activity or an error dialog. selectedShop holds the directory currently shown and
 * request holds the progress dialog.
 */
package net.valdeza.turunjoukkoliikenne.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.account.WalletSdk;

import app.auth.VirtualConsumerManager;

import app.dialogs.MessageDialog;
import app.dialogs.ProgressDialog;

import errors.ErrorUtils;

import app.model.ApiResponse;
import app.model.Product2;

import app.security.JsonHelper;

import app.util.ErrorHelper;

import java.util.ArrayList;

import net.valdeza.turunjoukkoliikenne.R;
import net.valdeza.turunjoukkoliikenne.activities.PurchaseActivity;
import net.valdeza.turunjoukkoliikenne.activities.SelectPaymentPrePurchaseActivity;
import net.valdeza.turunjoukkoliikenne.activities.TravelOrderWizardActivity;
import net.valdeza.turunjoukkoliikenne.activities.ui.folix.FolixOrderWizardActivity;

import purchase.PurchaseObject;

import org.json.JSONObject;

public class ShopFragment extends Fragment {

    /**
     * JSON of the directory currently shown; null until a directory is opened. updateHeading
     * replaces it with whatever the adapter returns for the parent.
     */
    private JSONObject selectedShop = null;
    private ProgressBar progressSpinner = null;
    /**
     * True only until the first onStart, so only the first catalog request forces the cache to be
     * skipped.
     */
    private boolean firstLoad = true;
    /**
     * Non-null while a progress dialog is on screen, which stops initRequest from stacking a
     * second one.
     */
    private DialogFragment request = null;
    private LinearLayout headingLayout;
    private TextView categoryHeadingView;
    /**
     * Created once with the fragment and kept across view recreation; its context is set in
     * onAttach and again in onStart.
     */
    private final ShopAdapter adapter = new ShopAdapter();

    /**
     * The progress dialog goes up before the fetch, and onProductsResponse dismisses it whatever
     * the outcome.
     */
    private void loadProducts(ArrayList<String> idList) {
        initRequest();

        WalletSdk.getInstance().getSessionStore().fetchProducts(idList, (purchaseObject, response) -> onProductsResponse(purchaseObject, response));
    }

    /**
     * Returns false and shows the bad-connection dialog when WalletSdk reports offline. A failure
     * to show the dialog, for example with no host activity, is only logged, and the result is
     * still false.
     */
    private boolean checkConnection() {
        boolean ok = true;
        if (!WalletSdk.getInstance().isOnline()) {
            try {
                MessageDialog.showMessage(getActivity().getSupportFragmentManager(), R.string.dlg_bad_connection_title, R.string.dlg_bad_connection_message).setOnDismissListener((dialog) -> onConnectionDialogDismissed(dialog));
            } catch (Exception e) {
                Log.e("ShopFragment", e.getMessage());
            }
            ok = false;
        }
        return ok;
    }

    /**
     * Dismiss callbacks for the connection, reject, error and not-buyable dialogs; each one takes
     * no action.
     */
    private static void onConnectionDialogDismissed(DialogInterface dialog) {
    }

    private static void onRejectDialogDismissed(DialogInterface dialog) {
    }

    private static void onErrorDialogDismissed(DialogInterface dialog) {
    }

    private void reloadShop(boolean firsttime) {
        loadShop(firsttime);
    }

    /**
     * Status code 1 means success: the catalog JSON replaces the adapter's data, and the spinner
     * is hidden only when at least one row results, so an empty or null catalog leaves it visible.
     */
    private boolean onShopLoaded(boolean firsttime, ApiResponse response) {

        if (response.getStatusCode() == 1) {
            JSONObject json = response.getJson();
            if (json != null) {
                adapter.setCatalog(json);
                if(adapter.getItemCount() > 0){
                    progressSpinner.setVisibility(View.GONE);
                }
            }
        }

        // Result code 1 is the same no-connection code that handleError checks. The whole load is
        // reposted on the main thread 10000 ms later with the same firsttime flag, and this
        // repeats after every further no-connection reply.
        if (response.getStatusCode() == 0 && response.getResultCode() == 1) {
            // No connection response
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(() -> reloadShop(firsttime), 10000);

        }
        return true;
    }

    /**
     * The dialog is dismissed first so it never stays above the purchase screen or an error
     * dialog; status 1 opens the purchase, and any other status goes to handleError.
     */
    private boolean onProductsResponse(PurchaseObject purchase, ApiResponse response) {
        cancelRequest();
        if(response.getStatusCode() == 1){
            openPurchase(purchase, response);
        }else{
            handleError(response);
        }
        return false;

    }

    private static void onNotBuyableDialogDismissed(DialogInterface dialog) {
    }

    private void onHeadingClick(View v) {
        updateHeading();
    }

    /**
     * A null item is ignored. Type 0 marks a directory: it becomes selectedShop, its name fills
     * the now visible heading, and the adapter descends into it by id. Any other type is treated
     * as a product and fetched as a one-element id list.
     */
    private void onItemClick(JSONObject json, int type, View view) {
        if (json != null) {
            if (type == 0) {
                selectedShop = json;
                headingLayout.setVisibility(View.VISIBLE);
                String dirId = JsonHelper.getId(selectedShop);
                String dirName = JsonHelper.getName(selectedShop);
                categoryHeadingView.setText(dirName);
                adapter.navigateTo(dirId);
            } else {
                // optString returns an empty string when "id" is absent, and that empty id is
                // still sent to the fetch.
                String id = json.optString("id");
                ArrayList<String> idList = new ArrayList<String>();
                idList.add(id);
                loadProducts(idList);
            }
        }

    }

    /**
     * Touches progressSpinner, so it needs the view from onCreateView; onStart and the delayed
     * retry both call it.
     */
    public void loadShop(boolean firsttime) {
        progressSpinner.setVisibility(View.VISIBLE);

        String cacheCommand = null;
        // A null cache command leaves the caching choice to WalletSdk.
        if (firsttime) {
            cacheCommand = "force_skip_cache";
        }
        WalletSdk.getInstance().requestShopProducts((response) -> onShopLoaded(firsttime, response), cacheCommand);


    }

    /// open purchase screen
    public void openPurchase(PurchaseObject purchaseObject, ApiResponse response) {
        // A null purchase object, or one with no products, counts as not buyable: the else branch
        // broadcasts RELOAD_WEBSHOP and shows the not-buyable message.
        if (purchaseObject != null && purchaseObject.getProducts().size() != 0) {
            // With a virtual consumer, the message text and the selected product are always added
            // as extras, whatever the target activity.
            if (VirtualConsumerManager.getInstance().isVirtualConsumerInUse()) {
                Intent intent = new Intent();
                //PURCHASE WIZARD
                intent.setClass(getActivity(), PurchaseActivity.class);

                // The target is picked by successive setClass calls, so later checks win. For
                // example, a product flagged both VINKA and SEMEL that has no payment method ends
                // at FolixOrderWizardActivity.
                if (purchaseObject.getPaymentMethod() == null) {
                    intent.setClass(getActivity(), SelectPaymentPrePurchaseActivity.class);
                }

                if (purchaseObject.getProduct().getFlags().contains("VINKA")) {
                    intent.setClass(getActivity(), TravelOrderWizardActivity.class);
                }

                if (purchaseObject.getProduct().getFlags().contains("SEMEL")) {
                    intent.setClass(getActivity(), FolixOrderWizardActivity.class);
                }
                intent.putExtra("PURCHASEOBJECT", purchaseObject);
                intent.putExtra("MessageText", purchaseObject.getProduct().getMessageText());
                intent.putExtra("SELECTED_PRODUCTS", purchaseObject.getProduct());
                // SINGLE_TOP reuses an instance of the target that is already on top of the stack
                // instead of starting another.
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                getActivity().startActivity(intent);
            } else {
//PURCHASE WIZARD
                Intent intent = new Intent();
                intent.setClass(getActivity(), PurchaseActivity.class);
                intent.putExtra("PURCHASEOBJECT", purchaseObject);

                // When product is null, PurchaseActivity opens with only PURCHASEOBJECT.
                // SELECTED_PRODUCTS is added only for the VINKA or SEMEL wizard, and SEMEL wins
                // when both flags are present.
                Product2 product = purchaseObject.getProduct();
                if (product != null && product.getFlags().contains("VINKA")) {
                    intent.setClass(getActivity(), TravelOrderWizardActivity.class);
                    intent.putExtra("SELECTED_PRODUCTS", purchaseObject.getProduct());
                }
                if (product != null && product.getFlags().contains("SEMEL")) {
                    intent.setClass(getActivity(), FolixOrderWizardActivity.class);
                    intent.putExtra("SELECTED_PRODUCTS", purchaseObject.getProduct());
                }

                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                getActivity().startActivity(intent);

            }
        } else {
            // Sent through LocalBroadcastManager, so only receivers registered with it in this
            // process get it.
            Intent intent = new Intent("RELOAD_WEBSHOP");
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

            MessageDialog.showMessage(getActivity().getSupportFragmentManager(), R.string.not_buyable_now, 0).setOnDismissListener((dlg) -> onNotBuyableDialogDismissed(dlg));
        }
    }

    /**
     * A call made while a dialog is showing does nothing. If showing fails, request stays null and
     * the exception is only logged.
     */
    public void initRequest() {
        if (request == null) {
            try {
                request = ProgressDialog.showProgress(getActivity().getSupportFragmentManager());
            } catch (Exception e) {
                Log.e("ShopFragment", e.getMessage());
            }
        }
    }

    /**
     * request is cleared whether or not a dialog was showing, so the next initRequest can always
     * show a fresh one.
     */
    public void cancelRequest() {
        if (request != null) {
            request.dismiss();
        }

        request = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Hook up adapter with context
        adapter.setContext(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // progressSpinner, headingLayout and categoryHeadingView must be assigned here before
        // loadShop, onItemClick or updateHeading run. The heading starts hidden because the
        // catalog opens at its root.
        View view = inflater.inflate(R.layout.fragment_shop, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.shop_recyclerview);
        headingLayout =  (LinearLayout)view.findViewById(R.id.shop_main_heading);
        progressSpinner = view.findViewById(R.id.progressSpinner);
        categoryHeadingView =  view.findViewById((R.id.shop_category_heading));

        if (recyclerView != null) {
            Context context = view.getContext();
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            recyclerView.setAdapter(adapter);
        }

        headingLayout.setVisibility(View.GONE);
        headingLayout.setOnClickListener((v) -> onHeadingClick(v));

        adapter.setItemClickListener((json, type, v) -> onItemClick(json, type, v));

        return view;
    }

    @Override
    public void onStart() {
        // Load shop data from the server.
        super.onStart();

        // Check that adapter has proper context.
        adapter.setContext(getContext());

        // onStart runs on every return to the fragment, so the catalog is fetched again each time;
        // clearing firstLoad lets those later fetches use the cache.
        loadShop(firstLoad);
        firstLoad = false;
    }

    /**
     * Moves up one level: navigateTo both switches the adapter's listing and returns the parent
     * directory, which becomes selectedShop. The heading stays only while that directory itself
     * has a parent other than null or the string "null". Example: from C, whose parent is B, whose
     * parent is A, one tap shows B with B's name in the heading; the next shows A, and if A's
     * parent is "null" the heading is hidden.
     */
    public synchronized void updateHeading() {
        if (selectedShop != null) {
            // Try to find parent
            String parentId = JsonHelper.getParent(selectedShop);
            selectedShop = adapter.navigateTo(parentId);
            boolean hasParent = false;
            if (selectedShop != null) {
                String pp = JsonHelper.getParent(selectedShop);
                if (pp != null && !pp.equals("null")) {
                    hasParent = true;
                }
            }

            if (hasParent) {
                headingLayout.setVisibility(View.VISIBLE);
                String dirName = JsonHelper.getName(selectedShop);
                categoryHeadingView.setText(dirName);
            } else {
                headingLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Dispatches on result code. Code 1 shows the offline dialog, code 27 shows the server's
     * message under the not-buyable title only when that message is non-empty, and any other code
     * goes to ErrorHelper and then also shows a non-empty server message. Dialog failures are
     * logged, not rethrown.
     */
    public boolean handleError(ApiResponse response) {
        ErrorUtils.ErrorInfo errorInfo = response.getResponseHandler();
        int reason = response.getResultCode();
        if (reason == 1) {
            Log.e("ShopFragment", "No connection " + reason);
            checkConnection();
        } else if (reason == 27) {
            Log.e("ShopFragment", "rejected with message");

            if (errorInfo.getMessage() != null && !"".equals(errorInfo.getMessage())) {
                String message = errorInfo.getMessage();

                try {
                    MessageDialog.showStrings(getActivity().getSupportFragmentManager(),
                            getString(R.string.not_buyable_now),
                            message).setOnDismissListener((dlg) -> onRejectDialogDismissed(dlg));
                } catch (Exception e) {
                    Log.e("ShopFragment", e.getMessage());
                }
            }

        } else {
            Log.e("ShopFragment", "Error code " + reason);
            try {
                ErrorHelper.handleError(getActivity().getSupportFragmentManager(), getActivity(), response);

                if (errorInfo.getMessage() != null && !"".equals(errorInfo.getMessage())) {
                    String message = errorInfo.getMessage();
                    MessageDialog.showStrings(getActivity().getSupportFragmentManager(),
                            getString(R.string.not_buyable_now),
                            message).setOnDismissListener((dlg) -> onErrorDialogDismissed(dlg));
                }
            } catch (Exception e) {
                Log.e("ShopFragment", e.getMessage());
            }
        }
        return true;
    }

}
