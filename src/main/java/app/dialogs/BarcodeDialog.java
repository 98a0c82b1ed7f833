/*
 * Shows a full-screen dialog with a purchased product's title and barcode, and keeps both in step
 * with the product list held by the shared TransactionViewModel. show adds the fragment with a
 * product and optional barcode JSON. onCreateDialog builds the window, finds the views, subscribes
 * to the view model and draws the first barcode. On each product update the dialog finds the
 * product again by cache key, redraws it while it is valid at the TimeProvider time, and dismisses
 * itself once it is not. On dismissal the negative listener, if set, is called once with
 * BUTTON_NEGATIVE.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;

import app.util.BarcodeGenerator;
import app.util.BrightnessHelper;

import net.valdeza.turunjoukkoliikenne.R;
import net.valdeza.turunjoukkoliikenne.activities.ui.TransactionViewModel;

import org.json.JSONObject;

import app.model.ApiResponse;
import app.model.BoughtProduct;
import app.model.PaymentOptions;

import app.milafen.QrCodeView;

import androidx.core.text.HtmlCompat;

import app.security.TimeProvider;

public class BarcodeDialog extends DialogFragment {

    private DialogInterface.OnDismissListener dismissListener;
    /**
     * Set only by show, then called and cleared in onDismiss, so it fires at most once per
     * instance.
     */
    private DialogInterface.OnClickListener negativeListener;
    /**
     * Set by show, replaced with the current activity in onCreateDialog, and cleared in onDismiss.
     */
    private FragmentActivity activity;

    /**
     * When its "value" and "content-type" fields are both nonempty, they replace the product's own
     * barcode type and value in renderBarcode.
     */
    private final JSONObject barcodeData;
    private BarcodeGenerator barcodeRenderer = null;
    private ImageView barcodeImage = null;
    private TextView titleView;

    private TransactionViewModel viewModel = null;
    /**
     * Replaced on accepted updates by the listed product with the same cache key, so later draws
     * use fresh data.
     */
    private BoughtProduct product;
    private Dialog dialog;

    /**
     * The system recreates a restored dialog with this one. It has no product, so it shows no
     * barcode and closes on the next product update.
     */
    public BarcodeDialog() {
        this(null, null);
    }

    private BarcodeDialog(BoughtProduct product, JSONObject barcodeData) {
        this.product = product;
        this.barcodeData = barcodeData;
    }

    /**
     * commitAllowingStateLoss lets the add go through even after the activity saved its state. Any
     * exception from the transaction is only logged, and the instance is still returned.
     */
    public static BarcodeDialog show(FragmentActivity activity, FragmentManager fragmentManager, BoughtProduct product, JSONObject barcodeData, DialogInterface.OnClickListener negativeListener) {
        BarcodeDialog dlg = new BarcodeDialog(product, barcodeData);
        dlg.activity = activity;
        dlg.negativeListener = negativeListener;
        try {
            fragmentManager.beginTransaction()
                    .add(dlg, "BarcodeDialog")
                    .commitAllowingStateLoss();
        } catch(Exception ex) {
            Log.e("BarcodeDialog", "Exception", ex);
        }
        return dlg;
    }

    /**
     * The name is parsed as legacy-mode HTML, so markup in it shows as styled text. The barcode is
     * then redrawn with a fixed consume count of 99, which only enters the cache id.
     */
    private void updateTitle() {
        if (product == null) return;

        titleView.setText(HtmlCompat.fromHtml(product.getName(), Html.FROM_HTML_MODE_LEGACY), TextView.BufferType.SPANNABLE);
        renderBarcode(barcodeData, product, 99);
    }

    /**
     * The argument is ignored. Any exception from the refresh is logged, so a bad update cannot
     * break the observer.
     */
    private void onStateChanged(ApiResponse apiResponse) {
        try {
            refreshProducts();
        } catch(Exception ex) {
            Log.e("BarcodeDialog", "Exception in updating Products", ex);
        }
    }
    private void onBackClicked(View v) {
        dismiss();
    }

    private void refreshProducts() {
        // Reads the latest value held by the LiveData, not the one passed to the observer.
        ApiResponse apiResponse = viewModel.getProducts().getValue();
        if (product == null) {
            dismiss();
        }
        if (apiResponse != null) {
            PaymentOptions paymentOptions = null;

            try {
                // If the data is not a PaymentOptions, the cast fails and is logged, and
                // paymentOptions stays null, so no match is tried.
                paymentOptions = (PaymentOptions) apiResponse.getData();
            } catch (Exception ex) {
                Log.e("BarcodeDialog", " " + ex);
            }
            if (apiResponse.isAccepted()) {
                String cacheId = product != null ? product.getCacheKey() : "";
                if (paymentOptions != null) {
                    // The first listed product whose cache key matches replaces the current one.
                    // If none matches, the old object is kept.
                    for (BoughtProduct p : paymentOptions.getProducts()) {
                        if (p.getCacheKey().equals(cacheId)) {
                            product = p;
                            break;
                        }
                    }
                }
            }
            // A null product takes the else branch, where updateTitle returns at once.
            if (product != null && !product.isValidAt(TimeProvider.getInstance().getCurrentTime())) {
                dismiss();
            } else {
                updateTitle();
            }

        }
    }
    /**
     * Needs dialog, barcodeImage and barcodeRenderer, so it only works after onCreateDialog.
     * optString gives "" for a missing key, so a missing field falls back to the product's own
     * barcode. The cache id joins cache key, consume count, auth code and value: key "k1", count
     * 99, auth "A" and no value give "k1_99_A_".
     */
    public void renderBarcode(JSONObject object, BoughtProduct product, int consumeCount) {

        LinearLayout backgroundView = (LinearLayout) dialog.findViewById(R.id.backgroundView);
        QrCodeView qr = new QrCodeView(activity, barcodeImage, backgroundView, null);

        String value = object.optString("value");
        String contentType = object.optString("content-type");

        String cacheId = product.getCacheKey() + "_" + consumeCount + "_" + product.getAuthCode() + "_" + value;
        if (value.isEmpty() || contentType.isEmpty()) {
            barcodeRenderer.showBarcode(qr,
                    product.getProductGroup().getId(),
                    product.getProductGroup().getCode(),
                    product.getBarcodeTypeName(product.getBarcodeType()),
                    product.getBarcodeValue(),
                    cacheId);
        } else {
            barcodeRenderer.showBarcode(qr,
                    product.getProductGroup().getId(),
                    product.getProductGroup().getCode(),
                    contentType,
                    value,
                    cacheId);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The retained dialog outlives its activity: each new dialog uses the current one.
        activity = requireActivity();
        // Touches outside the window do not close it; the back button dismisses it.
        Dialog alertDialog = new Dialog(activity, R.style.FullScreenDialogStyle);
        dialog = alertDialog;
        alertDialog.setCanceledOnTouchOutside(false);

        // Window setup failures are ignored, and the dialog continues with its default window.
        // The window features are requested before the content view is set, as the platform
        // requires.
        try {
            Window window = alertDialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawableResource(android.R.color.transparent);
                window.requestFeature(Window.FEATURE_NO_TITLE);
                DialogWindowHelper.configureDialogWindow(alertDialog);
                window.setGravity(Gravity.START);
                DialogWindowHelper.hideStatusBar(alertDialog);
            }
            } catch(Exception ex){
                //nop
            }
        alertDialog.setContentView(R.layout.dialog_barcode);
        // A new generator is built for each created dialog, because a retained instance may get a
        // new activity.
        barcodeRenderer = new BarcodeGenerator(getActivity());
        barcodeImage = (ImageView) alertDialog.findViewById(R.id.displayBarcodeImage);
        titleView = (TextView) alertDialog.findViewById(R.id.title);
        Button backButton = (Button) alertDialog.findViewById(R.id.back_button);

        // Scoped to the activity, so the view model and its product list are shared with the
        // activity's other users. Observing with this fragment as owner ties the subscription to
        // the fragment's lifecycle.
        ViewModelProvider viewModelProvider = new ViewModelProvider(activity);

        viewModel = viewModelProvider.get(TransactionViewModel.class);

        viewModel.setErrorSignal(false);
        viewModel.getProducts().observe(this, (apiResponse -> onStateChanged(apiResponse)));
        BrightnessHelper.getInstance().adjustBrightness(getActivity());

        backButton.setOnClickListener((v)->onBackClicked(v));

        // Draws the barcode from the constructor's product before any update arrives.
        updateTitle();
        return alertDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, with its product, barcode data and listener, across configuration
        // changes, so onCreateDialog runs again with the same fields.
        setRetainInstance(true);
    }


    @Override
    public void onDismiss(final DialogInterface dialog) {
        try {
            super.onDismiss(dialog);
            activity = null;
            if (dismissListener != null) {
                dismissListener.onDismiss(dialog);
                dismissListener = null;
            }

            // The listener is cleared before dismiss() runs, so it cannot be called twice.
            // Exceptions anywhere here are logged and not passed on.
            if (negativeListener != null) {
                negativeListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                negativeListener = null;
                dismiss();
            }
        } catch(Exception ex) {
            Log.e("BarcodeDialog", "Exception in dismiss", ex);
        }
    }

}
