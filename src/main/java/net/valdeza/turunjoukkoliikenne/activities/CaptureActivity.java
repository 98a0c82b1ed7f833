/*
 * Scans a QR code with the camera and asks the backend to stamp the bought ticket passed in as the
 * "product" extra. onCreate and onResume check the camera permission and open
 * PermissionsCameraActivity when it is missing; a denied runtime request leads to the app settings
 * screen. A scan goes through handleBarcode, which extracts the milafen parameter and calls
 * WalletSdk.stampConsumer. validationCallback broadcasts a ticket refresh, shows an accept or
 * invalid dialog, and finishes after a delay with RESULT_OK or RESULT_CANCELED. barcodeHandled
 * lets only the first scan per instance count, and finishing makes Back wait for a pending delayed
 * finish.
 */
package net.valdeza.turunjoukkoliikenne.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;

import app.api.ApiCallback;
import app.callback.ConnectionListener;

import app.account.WalletSdk;
import app.account.AppInfo;

import app.dialogs.MessageDialog;
import app.dialogs.ProgressDialog;
import app.dialogs.TicketAcceptDialog;
import app.dialogs.TicketInvalidDialog;
import app.dialogs.TicketInvalidWithTicketDialog;

import app.util.BrightnessHelper;
import app.util.LocaleHelper;
import app.util.StatusBarHelper;

import app.model.ApiResponse;
import app.model.BoughtProduct;

import app.startup.PermissionLabelMap;

import errors.ErrorUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;

import net.valdeza.turunjoukkoliikenne.R;
import net.valdeza.turunjoukkoliikenne.utils.barcode.iQBarcodeView;

public class CaptureActivity extends AppCompatActivity implements ConnectionListener {
    /**
     * Decoding is started in onResume or after a granted permission, paused in onPause and stopped
     * in onStop.
     */
    public iQBarcodeView barcodeScanner;
    /**
     * Read from the intent in onCreate. The stamp call and every result dialog take their ticket
     * data from it.
     */
    private BoughtProduct product;
    /**
     * Set by the first scanned code and not cleared, so later codes are ignored.
     */
    private boolean barcodeHandled = false;
    // the flow was paused... onResume fires on startup, so keep track of this
    private boolean wasPaused;
    /**
     * True from the moment a delayed finish is scheduled until it runs; while it is set,
     * onBackPressed does nothing.
     */
    private boolean finishing = false;

    /**
     * At most one progress dialog; null when none is showing.
     */
    private androidx.fragment.app.DialogFragment loadingDialog;

    // set while the permission screen or dialog is being shown
    private boolean permissionRequested = false;
    /**
     * From the "STAMP_ACTION" extra. "start" makes the accept dialog show 0 as the end time.
     */
    private String stampAction = "stamp";

    private int permissionRetries = 0;

    /**
     * The permission screen's result arrives in onPermissionScreenResult.
     */
    private final ActivityResultLauncher<Intent> permissionLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onPermissionScreenResult);

    private void finishWithCancel() {
        Intent resultData = new Intent();
        // The empty Intent is what the caller receives as result data.
        setResult(RESULT_CANCELED, resultData);
        finishing = false;
        finish();
    }

    private void dismissLoading() {
        if(loadingDialog != null)
            loadingDialog.dismiss();
        loadingDialog = null;
    }

    private void launchPermissionScreen() {
        final Intent intent = new Intent(this, PermissionsCameraActivity.class);
        permissionLauncher.launch(intent);
    }

    /**
     * A cancelled permission screen ends the scan. Any other result leaves onResume to check the
     * permission again.
     */
    private void onPermissionScreenResult(ActivityResult result) {
        if(result.getResultCode() == RESULT_CANCELED) {
            finish();
        }
    }

    // Opens the app's settings when the permission dialog is dismissed
    private void openAppSettings(DialogInterface dialog) {
        // The request flag is reset and this screen finished before settings opens in a new task,
        // so the scanner does not stay underneath. The package: URI points settings at this app.
        permissionRequested = false;
        finish();
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + getPackageName()));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void showLoading() {
        if(loadingDialog == null) {
            loadingDialog = ProgressDialog.showProgress(getSupportFragmentManager());
        }
    }

    private void showValidationError(String error) {
        final TicketInvalidDialog dialog = new TicketInvalidDialog();
        dialog.setMessage(error);
        // commitAllowingStateLoss lets the dialog be added even after the state has been saved,
        // such as when a callback arrives while paused. The screen then closes with
        // RESULT_CANCELED after 4000 ms.
        getSupportFragmentManager().beginTransaction().add(dialog, "validationComplete").commitAllowingStateLoss();
        cancelAfterDelay();
    }

    /**
     * Looks for a query parameter containing "milafen=" and URL-decodes its value. The value is cut
     * at any further '='. For "x?a=1&milafen=A%2B1" the stamp data is "self_A+1". The invalid-ticket
     * dialog shows when nothing was sent: no query, no such parameter, or no product.
     */
    private void handleBarcode(String data) {
        // The scanner may still deliver results after pausing; this guard keeps a second code from
        // starting another stamp.
        if(barcodeHandled)
            return;

        barcodeHandled = true;
        new StringBuilder().append("Barcode : ").append(data);
        boolean isErrorMessage = true;
        if(data.contains("milafen=")) {
            new HashMap<String, String>();
            // Only the text between the first and second '?' is treated as the query string.
            String[] urlParts = data.split("\\?");
            if (urlParts.length > 1) {
                String query = urlParts[1];

                String[] temps = query.split("&");
                for ( String temp : temps )
                {
                    if(temp.contains("milafen=")) {
                        String[] pair = temp.split("=");
                        if(pair.length > 1) {
                            String decodedQR = null;
                            try {
                                // A malformed escape such as "%zz" leaves decodedQR null, so the
                                // code counts as invalid.
                                decodedQR = URLDecoder.decode(pair[1], "UTF-8");
                            }
                            catch (UnsupportedEncodingException | IllegalArgumentException ex) {
                            }
                            if(decodedQR != null) {
                                new StringBuilder().append("Data from QR: ").append(decodedQR);
                                String customData = "self_" + decodedQR;
                                // Without a product nothing is sent and the invalid-ticket dialog
                                // follows.
                                if(product != null) {
                                    isErrorMessage = false;
                                    showLoading();
                                    // The stamp uses the product group id, the "self_"-prefixed
                                    // code data and stampAction; the result arrives in
                                    // validationCallback.
                                    WalletSdk.getInstance().stampConsumer(validationCallback, product.getProductGroup().getId(), customData, stampAction, null, null);
                                }
                            }
                        }
                    }
                }
            }
        }
        // Still true unless a stamp request was actually sent.
        if(isErrorMessage) {
            showValidationError(getString(R.string.dialog_validation_denied_invalid_ticket_message));
        }
    }

    // Scanned barcode handler
    private final BarcodeCallback scanCallback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult barcodeResult) {
            if (barcodeResult.getText() != null) {
                // The scanner is paused before handling so it stops decoding while the request and
                // dialogs are active.
                barcodeScanner.pause();
                Log.i("CaptureActivity", "barcode: " + barcodeResult.getText());
                handleBarcode(barcodeResult.getText());
            }
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> list) {

        }
    };

    // Validation result handler
    private final ApiCallback validationCallback = new ApiCallback() {
        @Override
        public boolean onSuccess(ApiResponse response) {
            dismissLoading();
            // Ask the product list to refresh its tickets
            Intent postIntent = new Intent("ProductsListFragment.ACTION_ON_REFRESH_TICKET");
            // The refresh broadcast is sent before the result is checked, so the product list
            // reloads whether or not the ticket was accepted.
            postIntent.putExtra("ProductsListFragment.CACHE_POLICY_ID", "force_skip_cache");
            final LocalBroadcastManager broadcastSender = LocalBroadcastManager.getInstance(WalletSdk.getInstance().getContext());
            broadcastSender.sendBroadcast(postIntent);

            if(response.isAccepted()) {
                TicketAcceptDialog acceptDialog;
                // With "start" the end time is passed as 0; with any other action it is the
                // product's own end time.
                if (stampAction.equals("start")) {
                    acceptDialog = new TicketAcceptDialog();
                    acceptDialog.setTicketInfo(product.getName(), product.getPurchaseTimeMillis(), 0L, ErrorUtils.fromResponse(response).getCode());
                } else {
                    acceptDialog = new TicketAcceptDialog();
                    acceptDialog.setTicketInfo(product.getName(), product.getPurchaseTimeMillis(), product.getEndTimeMillis(), ErrorUtils.fromResponse(response).getCode());
                }
                getSupportFragmentManager().beginTransaction().add(acceptDialog, "validationComplete").commitAllowingStateLoss();
                // Closes with RESULT_OK 4000 ms later, leaving time to read the dialog.
                finishAfterDelay();
            }
            else {
                // Uses the server's reason when present, otherwise the generic invalid-ticket
                // text.
                String reason = ErrorUtils.fromResponse(response).getMessage();
                if(reason == null || reason.isEmpty())
                    reason = getString(R.string.dialog_validation_denied_invalid_ticket_message);
                TicketInvalidWithTicketDialog invalidDialog = new TicketInvalidWithTicketDialog();
                invalidDialog.setTicketInfo(product.getName(), product.getPurchaseTimeMillis(), product.getEndTimeMillis(), reason);
                getSupportFragmentManager().beginTransaction().add(invalidDialog, "validationComplete").commitAllowingStateLoss();
                cancelAfterDelay();
            }
            return true;
        }

        @Override
        public boolean onError(ApiResponse response) {
            // Ask the product list to refresh its tickets
            Intent postIntent = new Intent("ProductsListFragment.ACTION_ON_REFRESH_TICKET");
            postIntent.putExtra("ProductsListFragment.CACHE_POLICY_ID", "force_skip_cache");
            final LocalBroadcastManager broadcastSender = LocalBroadcastManager.getInstance(WalletSdk.getInstance().getContext());
            broadcastSender.sendBroadcast(postIntent);

            dismissLoading();
            // Code 1 shows the no-network text. Code 27 shows the description only when it is
            // non-empty, and otherwise schedules no finish. Every other code closes the screen at
            // once with RESULT_CANCELED.
            switch(response.getResultCode()) {
                case 1:
                    String reason = getResources().getString(R.string.startup_no_network_no_user_msg);
                    showValidationError(reason);
                    break;
                case 27:
                    if(response.getDescription() != null && !"".equals(response.getDescription()))
                        showValidationError(response.getDescription());
                    break;
                default:
                    finishWithCancel();
                    break;
            }
            return true;
        }
    };

    @Override
    public void onOnline() {
        // Do nothing for now
    }

    @Override
    public boolean onOffline(ApiResponse response) {
        // Only result code 1 is handled, with the same no-network dialog and a delayed cancel; any
        // other code returns false.
        if(response.getResultCode() == 1) {
            // Show a dialog asking the user to check the network connection
            String reason = getResources().getString(R.string.startup_no_network_no_user_msg);
            showValidationError(reason);
            return true;
        }
        return false;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.wrap(base));
    }

    /**
     * Checks if an app has access to a specific permission
     *
     * @param permission the permission name
     * @return whether or not the app has these permissions
     */
    public boolean hasPermission(String permission) {
            // checkCallingOrSelfPermission also matches the app's own process, so this reflects
            // whether the camera permission is granted to the app.
            return checkCallingOrSelfPermission(permission) ==
                    PackageManager.PERMISSION_GRANTED;
    }


    @Override
    public void onBackPressed() {
        // While a delayed finish is pending, Back is ignored so the scheduled result is the one
        // delivered.
        if(!finishing) {
            // Just in case we do not have any result to send
            Intent resultData = new Intent();
            setResult(RESULT_CANCELED, resultData);
            finish();
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        StatusBarHelper.setStatusBarColor(this, R.color.statusBarColor);
        barcodeScanner = findViewById(R.id.barcode_scanner);
        // getExtras() is used without a null check; the launching intent must carry "product" as a
        // BoughtProduct.
        product = (BoughtProduct) getIntent().getExtras().getSerializable("product");
        stampAction = getIntent().getExtras().getString("STAMP_ACTION", "stamp");

        // The flag set here keeps the following onResume from launching the same screen again.
        if (!hasPermission(Manifest.permission.CAMERA)) {
            permissionRequested = true;
            launchPermissionScreen();
        }

        wasPaused = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // pause the barcode scanner
        barcodeScanner.pauseAndWait();
        wasPaused = true;
        BrightnessHelper.getInstance().restoreBrightness(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is turned back into a permission name through AppInfo.permissionNames;
        // this local shadows the field of the same name.
        String permissionRequested = (String) AppInfo.permissionNames.get(requestCode);

        if (Manifest.permission.CAMERA.equals(permissionRequested)) {
            // check to see if we have any data
            if (grantResults.length > 0) {
                switch (grantResults[0]) {
                    case PackageManager.PERMISSION_GRANTED:
                        // we are resuming
                        // the user has enabled the permission
                        // pick up where we left off
                        if (wasPaused) {
                            this.permissionRequested = false;
                            wasPaused = false;
                            barcodeScanner.resume();
                        } else {
                            barcodeScanner.decodeContinuous(scanCallback);
                        }

                        break;
                    case PackageManager.PERMISSION_DENIED:
                        // the user has not granted the permission
                        MessageDialog dialog = new MessageDialog();
                        int label = (Integer) PermissionLabelMap.getPermissionLabels().get(Manifest.permission.CAMERA);
                        String isRequired = getResources().getString(label);
                        String alertText = getString(R.string.dlg_message_permission_request);
                        final String TAG = "permission_tag";
                        // Closing the explanation dialog goes to openAppSettings, which finishes
                        // this screen.
                        dialog.showTagged("" + isRequired, alertText, TAG, getSupportFragmentManager()).setOnDismissListener(this::openAppSettings);
                        break;
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // With the permission granted, the callback is attached and the camera resumed on every
        // resume. Without it, the permission screen opens only if no request is already pending.
        if (hasPermission(Manifest.permission.CAMERA)) {
            barcodeScanner.decodeContinuous(scanCallback);
            barcodeScanner.resume();
        } else {
            if (permissionRetries <= 0 && !permissionRequested) {
                permissionRequested = true;
                launchPermissionScreen();
            }
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void onStart() {
        super.onStart();
        // Keeps the screen on and raises brightness while scanning; onPause and onStop restore the
        // brightness.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        BrightnessHelper.getInstance().adjustBrightness(this);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) actionBar.hide();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Decoding is stopped completely here, and wasPaused is set as in onPause.
        barcodeScanner.stopDecoding();
        System.gc();

        wasPaused=true;
        BrightnessHelper.getInstance().restoreBrightness(this);
    }

    /**
     * Marks the screen as finishing now and closes it with RESULT_CANCELED after 4000 ms on the
     * main thread.
     */
    public void cancelAfterDelay() {
        finishing = true;
        new Handler(Looper.getMainLooper()).postDelayed(this::finishWithCancel, 4000L);
    }

    public void finishAfterDelay() {
        finishing = true;
        new Handler(Looper.getMainLooper()).postDelayed(this::finishWithOk, 4000L);
    }

    /**
     * Clears finishing before finishing, mirroring finishWithCancel but with RESULT_OK.
     */
    private void finishWithOk() {
        Intent resultData = new Intent();
        setResult(RESULT_OK, resultData);
        finishing = false;
        finish();
    }

}
